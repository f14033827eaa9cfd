// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written for this app: no ads are
// served, so there is nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * Does nothing: this stand-in never contacts an ad service.
     */
    public static void initialize(Context context, String applicationCode) {
    }

}
