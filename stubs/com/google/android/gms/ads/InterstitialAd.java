// Stand-in (stubs/) for Google Mobile Ads, an ad service that is not rebuilt here: it never
// loads an ad, so isLoaded() stays false, show() has nothing to show and the listener is never
// called.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Always false here, while the real one turns true once an ad has loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
