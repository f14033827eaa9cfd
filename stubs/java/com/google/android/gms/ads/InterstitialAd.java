// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written for this app: a
// full-screen ad that never loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /**
     * Kept by the real service to choose the ad; unused here.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads nothing; the listener, if set, hears on the main thread that no ad was filled.
     */
    public void loadAd(AdRequest adRequest) {
        AdListener listener = adListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    /**
     * Always false: no ad ever loads.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Does nothing, as there is never an ad to show.
     */
    public void show() {
    }

}
