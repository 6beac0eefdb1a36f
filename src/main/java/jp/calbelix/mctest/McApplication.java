/*
 * Sets up process-wide services when the app starts and watches activity lifecycle events to show
 * an offline warning. onCreate registers this object for lifecycle callbacks, initialises
 * preferences and stores the package name in a static field, then enables Parse push only when
 * both the id and the key are configured. It then initialises the Volley request manager and a
 * disk image cache whose requests each carry the app token header. Activity pause and resume calls
 * share prevTime, so the network check runs only after a real gap rather than on every switch
 * between screens.
 */
package jp.calbelix.mctest;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import jp.calbelix.config.MCConfigAccess;
import jp.calbelix.mctest.util.DebugUtil;
import jp.calbelix.mctest.util.NetUtil;
import jp.calbelix.mctest.util.UiUtil;
import jp.calbelix.mctest.volley.ForceCacheableImageRequest;
import jp.calbelix.mctest.volley.ImageCacheManager;
import jp.calbelix.mctest.volley.ImageRequestFactory;
import jp.calbelix.mctest.volley.RequestManager;

public class McApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

	private static final String TAG = "McApplication";
	/**
	 * Written in onCreate; getPackageNameStatic returns null if it is called before that.
	 */
	private static String sPackageName;
	/**
	 * A resume within this many ms of the last pause counts as an in-app switch: paused at t,
	 * resumed at t+500 skips the check; resumed at t+5000 runs it.
	 */
	private static final int DURATION_TO_RECOGNIZE_APP_RESUME = 3000; // in msec
	/**
	 * Starts at 0, so the first resume of the process always passes the gap test and checks the
	 * network.
	 */
	long prevTime = 0;

    private static final Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    private static final int DISK_IMAGECACHE_QUALITY = 100;  // PNG is lossless so quality is ignored but must be provided

	/**
	 * Turns on verbose Analytics logging only for debug builds, then builds a new Tracker for the
	 * given id on each call.
	 */
	public Tracker setTrackingId(String trackingId) {
		
		GoogleAnalytics instance = GoogleAnalytics.getInstance(this);		
				
		if (MCConfigAccess.build_mode().equals("debug")) {
			instance.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		}
		return instance.newTracker(trackingId);
	}

	public static String getPackageNameStatic() {
		return sPackageName;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		registerActivityLifecycleCallbacks(this);
		McPreferenceManager.init(this);		
		sPackageName = getApplicationContext().getPackageName();

		//parseSetup
		String parse_application_id = MCConfigAccess.parse_application_id();
		String parse_client_key = MCConfigAccess.parse_client_key();
		// Parse is enabled only when both values are non-null; either one missing logs a message
		// and leaves push off.
		if (parse_application_id != null && parse_client_key != null) {

			ParseWrapper.enable();
			DebugUtil.log("Enable Parse Push (" + parse_application_id + ")" );			
			if (MCConfigAccess.build_mode().equals("debug")) {
				ParseWrapper.setLogLevelVerbose();
			}
			
			ParseWrapper.initialize(this, parse_application_id, parse_client_key);
			ParseWrapper.subscribePush("");
		}
		else {
			DebugUtil.log("Won't enable Parse because id or key is null" );
		}
		
		
        RequestManager.init(this);

        // Setup the image cache; image requests carry the app token header.
        final int diskCacheSize = getResources().getInteger(R.integer.cache_size);
		// Both limits come from integer resources and are passed unchanged to every image request
		// built by the factory below.
		final long cacheHitButRefreshed = getResources().getInteger(R.integer.cache_hit_but_refreshed);
		final long cacheExpired = getResources().getInteger(R.integer.cache_expired);
		// The factory given here decides how every image load is requested; the cache is disk
		// based and stores PNG.
		ImageCacheManager.getInstance().init(this,
                getPackageCodePath(),
                diskCacheSize,
                DISK_IMAGECACHE_COMPRESS_FORMAT,
                DISK_IMAGECACHE_QUALITY,
                ImageCacheManager.CacheType.DISK,
				new ImageRequestFactory() {
					@Override
					public Request<?> getImageRequest(
							String url,
							Response.Listener<Bitmap> listener,
							int maxWidth,
							int maxHeight,
							Bitmap.Config decodeConfig,
							Response.ErrorListener errorListener) {
						return new ForceCacheableImageRequest(url, listener, maxWidth, maxHeight, decodeConfig,
								errorListener, cacheHitButRefreshed, cacheExpired) {

							@Override
							public HashMap<String, String> getHeaders() {
								// A new map is built on each call, so the token is read from
								// config at request time.
								HashMap<String, String> headers = new HashMap<String,String>();
								headers.put(MCConfigAccess.header_key_mc_token(), MCConfigAccess.app_token() );
								return headers;
							}
						};
					}
				});
		    
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}
	@Override
	public void onActivityStarted(Activity activity) {
		Log.e(TAG, "onActivityStarted()");
	}
	@Override
	public void onActivityResumed(Activity activity) {
		// Paused and resumed within 3000 ms is treated as navigation inside the app, and no alert
		// is shown.
		if (System.currentTimeMillis() - prevTime > DURATION_TO_RECOGNIZE_APP_RESUME) {
			if (!NetUtil.isNetworkAvailable(activity)) {
				UiUtil.showAlert(activity, getString(R.string.offline_alert_title), getString(R.string.offline_alert_message));
			}
		}
	}
	@Override
	public void onActivityPaused(Activity activity) {
		prevTime = System.currentTimeMillis();
	}
	@Override
	public void onActivityStopped(Activity activity) {
	}
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
