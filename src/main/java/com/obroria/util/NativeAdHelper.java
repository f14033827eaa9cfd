/*
 * Binds a loaded native ad to its view. The asset views are registered with the ad view, filled
 * with the ad's text and icon, and then the ad is attached.
 */
package com.obroria.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.obroria.R;

/**
 * Fills the ad_unified layout from a native ad and registers the ad with its view.
 */
public class NativeAdHelper {

    public static void populateNativeAdView(Activity activity, UnifiedNativeAd ad, UnifiedNativeAdView adView,
                                            boolean showIcon) {
        // Registering the asset views tells the ads SDK which view belongs to which asset.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) adView.getBodyView()).setText(ad.getBody());
        ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
        if (showIcon && ad.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the layout closes the space when the icon is unwanted
            // or the ad has none.
            adView.getIconView().setVisibility(View.GONE);
        }
        // Attached last, after every asset view is registered and filled.
        adView.setNativeAd(ad);
    }
}
