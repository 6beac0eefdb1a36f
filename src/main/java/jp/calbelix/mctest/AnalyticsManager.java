/*
 * Keeps one static analytics Tracker and sends a screen view through it. The Tracker comes from
 * the application when init is called. Before that, sendScreen returns without doing anything.
 */
package jp.calbelix.mctest;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * スクリーン名をアナリティクスに送信する. init の前は何もしない.
 */
public class AnalyticsManager {

    private static Tracker sTracker;

    public static void init(McApplication application, String trackingId) {
        // The tracker is whatever McApplication returns for this ID. A later init call replaces
        // it.
        sTracker = application.setTrackingId(trackingId);
    }

    public static void sendScreen(String screenName) {
        // Calls made before init are dropped rather than queued.
        if (sTracker == null) {
            return;
        }
        // The screen name is set on the tracker itself, so the screen-view hit built next carries
        // it.
        sTracker.setScreenName(screenName);
        sTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
