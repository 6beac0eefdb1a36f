package jp.calbelix.mctest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * デフォルトの SharedPreferences に文字列を保存・取得する.
 */
public class McPreferenceManager {

    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns "" when the key is not set.
     */
    public static String get(String key) {
        return sPrefs.getString(key, "");
    }

    public static void put(String key, String value) {
        sPrefs.edit().putString(key, value).apply();
    }

    /**
     * All stored keys, one a line.
     */
    public static String debugGetKeys() {
        return TextUtils.join("\n", sPrefs.getAll().keySet());
    }
}
