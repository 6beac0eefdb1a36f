package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker. Written from this project's callers. It sends nothing
 * over the network: each hit is logged (tag "GAv4") with its tracking id, hit type and screen name.
 */
public class Tracker {
    private static final String TAG = "GAv4";
    private final String mTrackingId;
    private final GoogleAnalytics.LogcatLogger mLogger;
    private String mScreenName;

    Tracker(String trackingId, GoogleAnalytics.LogcatLogger logger) {
        mTrackingId = trackingId;
        mLogger = logger;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "hit tid=" + mTrackingId + " t=" + params.get(HitBuilders.KEY_HIT_TYPE) + " cd=" + mScreenName);
        if (mLogger.mLogLevel == Logger.LogLevel.VERBOSE) {
            Log.v(TAG, "hit params=" + params);
        }
    }
}
