/*
 * Opens a PDF URL in one particular reader app by pinning the view intent to that app's package.
 * If no activity answers the intent, NetUtil.jumpToPlayStore sends the user to that app's store
 * page instead.
 */
package jp.calbelix.mctest.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 *  外部アプリ起動のユーティリティメソッド群です.
 */
public class MarketUtil {

	private static final String ADOBE_READER_PACKAGE = "com.adobe.reader";

	/**
	 * PDF を Adobe Reader で開きます. インストールされていなければストアページを開きます.
	 */
	public static void openPdfWithAdobe(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "application/pdf");
		intent.setPackage(ADOBE_READER_PACKAGE);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			NetUtil.jumpToPlayStore(context, ADOBE_READER_PACKAGE);
		}
	}
}
