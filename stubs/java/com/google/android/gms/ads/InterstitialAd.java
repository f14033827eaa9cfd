// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written for this app: a
// full-screen ad that never loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /**
     * Kept by the real service to choose the ad; unused here.
     */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Loads nothing: no ad is ever filled, and the app registers no listener to tell.
     */
    public void loadAd(AdRequest adRequest) {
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
