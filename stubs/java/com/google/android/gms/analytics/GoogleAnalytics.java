package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics' GoogleAnalytics (no served analytics package loads beside
 * Firebase 20). Written from this project's callers: one instance, its logger and its trackers.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final LogcatLogger mLogger = new LogcatLogger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, mLogger);
    }

    /** The logger: keeps the verbosity the trackers log with */
    static class LogcatLogger implements Logger {
        int mLogLevel = LogLevel.INFO;

        @Override
        public void setLogLevel(int level) {
            mLogLevel = level;
        }
    }
}
