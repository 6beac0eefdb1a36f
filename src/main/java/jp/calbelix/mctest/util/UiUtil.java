/*
 * Shows a one-button alert with a title and a message; the OK button has no listener, so tapping
 * it only dismisses the dialog.
 */
package jp.calbelix.mctest.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 *  画面表示のユーティリティメソッド群です.
 */
public class UiUtil {

	/**
	 * タイトルとメッセージ、OK ボタンのダイアログを表示します.
	 */
	public static void showAlert(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create()
				.show();
	}
}
