// Stand-in for Google Mobile Ads (com.google.android.gms.ads.formats), written for this app:
// options for native ads; kept only so that the app's ad requests read as before.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {

    private NativeAdOptions() {
    }

    public static class Builder {

        /**
         * Ignored: no native ad is ever loaded.
         */
        public Builder setVideoOptions(VideoOptions videoOptions) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }

    }

}
