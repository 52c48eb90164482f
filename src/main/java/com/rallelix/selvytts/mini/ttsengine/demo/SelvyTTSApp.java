package com.rallelix.selvytts.mini.ttsengine.demo;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.rallelix.selvytts.mini.ttsengine.R;

import java.util.HashMap;

/**
 * The demo app's Application. Hands out one analytics tracker per name, made once from the
 * tracker config resource.
 */
public class SelvyTTSApp extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
