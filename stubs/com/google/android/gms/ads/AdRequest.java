// Stand-in (stubs/) for Google Mobile Ads, an ad service that is not rebuilt here: a request
// that no ad is ever loaded for.
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {
        /**
         * The id is ignored here, while the real builder registers it as a test device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
