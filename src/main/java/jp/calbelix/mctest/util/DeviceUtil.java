/*
 * Device helpers. Tablet detection decides the screen-orientation lock and the device type sent in
 * requests, and a wallpaper is downloaded on a background thread and applied if it decodes.
 */
package jp.calbelix.mctest.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.calbelix.config.MCConfigAccess;

/**
 *  端末に関するユーティリティメソッド群です.
 */
public class DeviceUtil {

	/** タブレットとみなす最小画面幅 (dp) */
	private static final int TABLET_MIN_WIDTH_DP = 600;

	private static boolean isTablet(Context context) {
		// smallestScreenWidthDp does not change with rotation. For example, 600 dp or more counts
		// as a tablet and 411 dp as a phone.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
	}

	/**
	 * 画面の向きを設定します. 電話は縦固定、タブレットは自由.
	 */
	public static void setOrientation(Activity activity) {
		if (isTablet(activity)) {
			// Tablets may rotate freely. Phones are locked to portrait.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * app.json 要求の device パラメータ ("phone" または "tablet") を返します.
	 */
	public static String getDeviceTypeForRequest(Context context) {
		return isTablet(context) ? "tablet" : "phone";
	}

	/**
	 * 現在の画面の向き (Configuration.ORIENTATION_*) を返します.
	 */
	public static int getOrientation(Activity activity) {
		// The value is Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
		return activity.getResources().getConfiguration().orientation;
	}

	/**
	 * URL の画像をバックグラウンドで取得して壁紙に設定します.
	 */
	public static void setWallpaper(final Context context, final String url) {
		// A new thread is started for each call, so the network and decoding work stays off the
		// calling thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					// The request carries the app-token header, as the other app requests do.
					conn.setRequestProperty(MCConfigAccess.header_key_mc_token(), MCConfigAccess.app_token());
					InputStream in = conn.getInputStream();
					// decodeStream returns null when the data is not an image it can decode.
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap != null) {
						WallpaperManager.getInstance(context).setBitmap(bitmap);
					} else {
						DebugUtil.log("Failed to decode the wallpaper: " + url);
					}
				} catch (IOException e) {
					// Network and wallpaper errors are only logged. The caller is not told.
					DebugUtil.log("Failed to set the wallpaper: " + e.getMessage());
				} finally {
					if (conn != null) {
						// The connection is released whether or not the download succeeded.
						conn.disconnect();
					}
				}
			}
		}).start();
	}
}
