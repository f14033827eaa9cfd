// Stand-in for Google Mobile Ads (com.google.android.gms.ads.formats), written for this app:
// a loaded native ad. This stand-in never loads one, so no instance is ever made by it.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract void destroy();

    public interface OnUnifiedNativeAdLoadedListener {

        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);

    }

}
