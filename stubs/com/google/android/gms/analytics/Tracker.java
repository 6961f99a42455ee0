// Stand-in (stubs/) for Google Analytics, an analytics service that is not rebuilt here: hits
// go to the log with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs the hit, while the real Tracker sends it to Google Analytics.
     */
    public void send(Map<String, String> hit) {
        Log.d("Tracker", screenName + " " + hit);
    }
}
