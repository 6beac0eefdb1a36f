package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' Logger. Written from this project's callers.
 */
public interface Logger {

    void setLogLevel(int level);

    class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
    }
}
