/*
 * Keeps one Tracker per TrackerName for the whole process, made on first request and returned
 * unchanged afterwards; DFFApplication extends this class, which makes it the app's Application.
 */
package com.zenrovia.duplicateimagefinder;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The application's Google Analytics trackers, one a name.
 */
public class Analytics extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final Map<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized, so two threads asking for the same name at once still share a single Tracker.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, new Tracker());
        }
        return mTrackers.get(trackerId);
    }
}
