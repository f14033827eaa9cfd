// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written for this app: how video
// ads would play; kept only so that the app's ad requests read as before.
package com.google.android.gms.ads;

public class VideoOptions {

    private VideoOptions() {
    }

    public static class Builder {

        /**
         * Ignored: no video ad is ever played.
         */
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }

    }

}
