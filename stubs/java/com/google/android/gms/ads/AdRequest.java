// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written for this app: a request
// for an ad, which this stand-in never fills.
package com.google.android.gms.ads;

public class AdRequest {

    /** The error code every load of this stand-in reports: no ad was available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }

    }

}
