/*
 * Keeps one Google Analytics tracker per TrackerName, made from PROPERTY_ID on the first request
 * for that kind and reused on every later call.
 */
package com.syrezo.priv_fm;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application the manifest names. It hands out one Google Analytics tracker per kind.
 */
public class MainApplication extends Application {

    private static final String PROPERTY_ID = "UA-00000000-1";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    /**
     * Synchronized so that two threads asking at once for a missing kind cannot each create and
     * store a tracker.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return trackers.get(trackerId);
    }
}
