/*
 * Base for the app's screens: it themes the action bar from the downloaded app style, keeps the
 * title coloured, and reacts to premium changes. onCreate picks a light or dark theme from the
 * brightness of the navigation text colour before calling super.onCreate. onResume checks Google
 * Play Services, applies the bar colour, reapplies the stored title, and calls the subclass's
 * reloadMainView when the premium state differs from the last one seen. Debug builds get an
 * options menu of test actions. setTitle keeps the title in a field so later colour changes can
 * redraw it.
 */
package jp.calbelix.mctest;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

import jp.calbelix.api.Page;
import jp.calbelix.api.Style;
import jp.calbelix.billing.McBillingManager;
import jp.calbelix.billing.PurchaseActivity;
import jp.calbelix.config.MCConfigAccess;
import jp.calbelix.mctest.util.DebugUtil;
import jp.calbelix.mctest.util.DeviceUtil;
import jp.calbelix.mctest.util.NetUtil;

public abstract class McBaseActivity extends ActionBarActivity {

	/**
	 * Menu ids for the debug-only items added in onCreateOptionsMenu; subclasses must not reuse
	 * these values.
	 */
	private static final int MENU_ID_RELOAD = 11;

	private static final int MENU_ID_DEBUG = 10;
	private static final int MENU_ID_BRIGHTCOVE_TEST = 13;
	private static final int MENU_ID_CHECK_SUBSCRIPTION = 14;
    private static final int MENU_ID_TOGGLE_PREMIUM = 15;
    private static final int MENU_ID_CLEAR_CACHE = 16;
    private static final int MENU_ID_GET_CLIPPING_BACKUP = 17;
    private static final int MENU_ID_SHOW_CLIPPING = 18;
    private static final int MENU_ID_CLEAR_LOCAL_CLIPPING = 19;
    private static final int MENU_ID_ETAG = 20;

	/**
	 * Last title passed to setTitle, kept so onResume and refreshTitle can redraw it with the
	 * current colour.
	 */
	private CharSequence mTitle;
    private String mTitleColor;
	/**
	 * Premium state seen at the last resume; it starts false, so a premium user gets one
	 * reloadMainView on the first resume.
	 */
	private boolean mSubscribed = false;

	@SuppressLint("InlinedApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this comes first.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		// Apply Theme color if specified.
		Style style = ApiManager.getInstance().getAppJson().getStyle();
		if (style != null) {
			String color = style.getNavigationTextColor();
			if (color != null) {
				// Color.parseColor throws IllegalArgumentException on a string it cannot parse.
				int colorInt = Color.parseColor(color);
				float[] hsv = new float[3];
				Color.RGBToHSV(Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt), hsv);
				// The HSV value channel picks the theme: #202020 gives about 0.13, so
				// MyStyle_Light; white gives 1.0, so MyStyle_Dark.
				if (hsv[2] < 0.5) {
					setTheme(R.style.MyStyle_Light);
				}
				else {
					setTheme(R.style.MyStyle_Dark);
				}
			}
            // This is also set when the colour is null, which makes setTitle use the plain title.
            mTitleColor = style.getNavigationTextColor();
		}
		

		// setTheme has to run before super.onCreate for the chosen theme to apply.
		super.onCreate(savedInstanceState);

		DeviceUtil.setOrientation(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// check if there is GooglePlayService in the device
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			Toast.makeText(this, "Get the latest version of Google Play Services (" + result + ")" , Toast.LENGTH_LONG).show();
			NetUtil.jumpToPlayStore(this, "com.google.android.gms");
			finish();
		}

		// Apply Theme color if specified.
		Style style = ApiManager.getInstance().getAppJson().getStyle();
		if (style != null) {
			String color = style.getNavigationBarColor();
			if (color != null) {
				ColorDrawable actionBarBGColor = new ColorDrawable(Color.parseColor(color));
				getSupportActionBar().setBackgroundDrawable(actionBarBGColor);
			}
            mTitleColor = style.getNavigationTextColor();
		}
		
		setTitle(mTitle);

		// The reload runs only when the app has a premium feature and the billing state has
		// changed since the last resume.
		if (ApiManager.getInstance().getAppJson().getFeatures().getPremium() != null
				&& mSubscribed != McBillingManager.getInstance().isPremium()) {
			mSubscribed = McBillingManager.getInstance().isPremium();
			reloadMainView();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Activity が戻ってきたらこのActivity自体も終了
		if (resultCode == PurchaseActivity.PURCHASE_RESULT_CODE) {
			DebugUtil.log("return from IAB request");
			finish();
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only debug builds get these items; in other builds the menu is empty, but the method
		// still returns true.
		if (MCConfigAccess.build_mode().equals("debug")) {
			menu.add(0, MENU_ID_DEBUG	, 0, "[d]debug");
			menu.add(0, MENU_ID_RELOAD	, 0, "[d]reload");
			menu.add(0, MENU_ID_BRIGHTCOVE_TEST, 0, "[d]brightcove test");
			menu.add(0, MENU_ID_CHECK_SUBSCRIPTION, 0, "[d]check subscription");
			menu.add(0, MENU_ID_TOGGLE_PREMIUM, 0, "[d]Toggle premium");
            menu.add(0, MENU_ID_CLEAR_CACHE, 0, "[d]Clear cache");
            menu.add(0, MENU_ID_GET_CLIPPING_BACKUP, 0, "[d]Get clipping backup");
            menu.add(0, MENU_ID_SHOW_CLIPPING, 0, "[d]show clippings");
            menu.add(0, MENU_ID_CLEAR_LOCAL_CLIPPING, 0, "[d]clear local clippings");
            menu.add(0, MENU_ID_ETAG, 0, "[d]etag");
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Every item, handled or not, returns true below, so nothing is passed to the superclass.
		switch (item.getItemId()) {
		case MENU_ID_RELOAD:
			reloadMainView();
			break;

		case MENU_ID_DEBUG:
			DebugUtil.log("Preference keys = \n" + McPreferenceManager.debugGetKeys());
			break;
			
		case MENU_ID_BRIGHTCOVE_TEST:
			startBrightcoveTest();
			break;

		case MENU_ID_TOGGLE_PREMIUM:
			if (McBillingManager.getInstance().isPremium()) {
				Toast.makeText(getApplicationContext(), "Set premium false", Toast.LENGTH_SHORT).show();
				McBillingManager.getInstance().setPremium(false);
			}
			else {
				Toast.makeText(getApplicationContext(), "Set premium true", Toast.LENGTH_SHORT).show();
				McBillingManager.getInstance().setPremium(true);
			}
			break;

		case MENU_ID_CLEAR_CACHE:
			WebView webview = new WebView(this);
			// Passing true also removes disk files, and WebView caches are per application, so
			// this clears cache for every WebView in the app.
			webview.clearCache(true);
			break;

		case MENU_ID_GET_CLIPPING_BACKUP:
            String url = ApiManager.getInstance().getAppJson().getFeatures().getClipping().getUploadRestoreUrl();
            ClippingManager.getInstance().restoreFrom(url);
            break;

        case MENU_ID_SHOW_CLIPPING:
            ArrayList<Page> pages = ClippingManager.getInstance().loadClippings();
            Toast.makeText(this, pages.toString(), Toast.LENGTH_SHORT).show();
            break;

        case MENU_ID_CLEAR_LOCAL_CLIPPING:
            ClippingManager.getInstance().resetLocalClippings();
            break;

        case MENU_ID_ETAG:
            // The URL has the same form as the etag check in McMainActivity; here the result is
            // only logged.
            String urlString = MCConfigAccess.app_json_url() +
                    "?device=" + DeviceUtil.getDeviceTypeForRequest(this);
            HttpTask task = new HttpTask();
            task.getEtagTask(urlString).continueWith(
                    new Continuation<String, Task<Void>>() {
                            @Override
                            public Task<Void> then(Task<String> task) throws Exception {
                                final String newEtag = task.getResult();
                                DebugUtil.log("etag = " + newEtag);
                                return null;
                            }
                    });
            break;

		}

		return true;
	}

	@Override
	public void setTitle(CharSequence title) {
		// The title is stored even when null; a null title leaves the action bar text as it is.
		mTitle = title;
		if (mTitle != null) {
            if (mTitleColor != null) {
                // Wraps the title in a font tag, e.g. colour #FF0000 and title News give <font
                // color="#FF0000">News</font>.
                getSupportActionBar().setTitle(Html.fromHtml("<font color=\"" +mTitleColor +"\">" +mTitle +"</font>"));
            }
            else {
                getSupportActionBar().setTitle(mTitle);
            }
		}
	}

	/**
	 * Redraws the stored title, for example after mTitleColor has changed.
	 */
	void refreshTitle() {
		setTitle(mTitle);
	}

	/**
	 * Called from the debug reload item and from onResume when the premium state changes.
	 */
	protected abstract void reloadMainView();

	private void startBrightcoveTest() {
		Intent i = new Intent(this, BrightcoveTestActivity.class);
		startActivity(i);
	}

}
