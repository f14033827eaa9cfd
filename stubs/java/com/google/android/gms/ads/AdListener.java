// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written for this app: hears
// about ad loads, which with this stand-in always fail for lack of an ad.
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * Called on the main thread with AdRequest.ERROR_CODE_NO_FILL.
     */
    public void onAdFailedToLoad(int errorCode) {
    }

}
