// Stand-in for Google Mobile Ads (com.google.android.gms.ads.formats), written for this app:
// holds the image type of native ads.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    /**
     * An image of a native ad, such as its icon.
     */
    public abstract static class Image {

        public abstract Drawable getDrawable();

    }

}
