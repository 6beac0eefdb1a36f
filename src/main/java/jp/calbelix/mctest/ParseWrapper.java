/*
 * Offers static calls for push setup, analytics and saving the installation, but every method body
 * is empty, so calling any of them has no effect.
 */
package jp.calbelix.mctest;

import android.content.Context;
import android.content.Intent;

class ParseWrapper {
    private static boolean enabled = false;

    public static void enable() {
    }

    public static void setLogLevelVerbose() {
    }

    public static void initialize(Context c, String push_app_id, String push_client_id) {
    }

    public static void subscribePush(String packageName) {
    }

    public static void enableAnalytics(Intent intent) {
    }

    public static void saveInstallation() {
    }

}
