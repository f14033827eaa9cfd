// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written for this app: a banner
// view for layouts that stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows nothing: no ad is ever filled, and the app registers no listener to tell.
     */
    public void loadAd(AdRequest adRequest) {
    }

}
