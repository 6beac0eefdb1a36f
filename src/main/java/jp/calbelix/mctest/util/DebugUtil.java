/*
 * Writes debug-level log lines under a fixed tag, including a trace of the calling method.
 */
package jp.calbelix.mctest.util;

import android.util.Log;

/**
 *  デバッグログ出力のユーティリティメソッド群です.
 */
public class DebugUtil {

	private static final String TAG = "mctest";

	public static void log(String message) {
		// String.valueOf turns a null message into "null" instead of failing.
		Log.d(TAG, String.valueOf(message));
	}

	/**
	 * 呼び出し元のクラス名とメソッド名をログに出力します.
	 */
	public static void trace() {
		// Entry 0 is trace itself, so entry 1 is its direct caller.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + "()");
	}
}
