/*
 * Opens a Brightcove web player inside a WebViewFragment. The player URL is built from the
 * configured account ID plus a video ID or, failing that, a playlist ID taken from the intent. The
 * fragment is added only on first creation. Reload clears the WebView cache and reloads the page.
 */
package jp.calbelix.mctest;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.calbelix.config.MCConfigAccess;
import jp.calbelix.mctest.util.DebugUtil;

/**
 * Brightcove の動画プレイヤー画面.
 * インテントの動画ID(VIDOE_ID)またはプレイリストID(PLAYLIST_ID)を Brightcove の Web プレイヤーで再生する.
 */
public class BrightcovePlayerFragmentActivity extends McBaseActivity {

	/** McSchemeMatcher が付ける動画IDのキー(綴りはそのまま) */
	public static final String EXTRAKEY_VIDEO_ID = "VIDOE_ID";
	public static final String EXTRAKEY_PLAYLIST_ID = "PLAYLIST_ID";
	/**
	 * %s is filled with MCConfigAccess.brightcove_account_id().
	 */
	private static final String PLAYER_URL_FORMAT = "https://players.brightcove.net/%s/default_default/index.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);
		DebugUtil.trace();

		// 再生成時は FragmentManager が Fragment を復元する
		if (savedInstanceState == null) {
			// For example, account "1000000000001" and video "42" give
			// …/1000000000001/default_default/index.html?videoId=42.
			String url = String.format(PLAYER_URL_FORMAT, MCConfigAccess.brightcove_account_id());
			String videoId = getIntent().getStringExtra(EXTRAKEY_VIDEO_ID);
			// A video ID takes precedence. The playlist extra is read only when no video ID is
			// present.
			if (videoId != null) {
				url += "?videoId=" + videoId;
			} else {
				url += "?playlistId=" + getIntent().getStringExtra(EXTRAKEY_PLAYLIST_ID);
			}

			Fragment f = new WebViewFragment();
			Bundle args = new Bundle();
			args.putString(WebViewFragment.ARG_URL, url);
			f.setArguments(args);
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container, f)
					.commit();
		}
	}

	@Override
	protected void reloadMainView() {
		// Acts only when the container holds a WebViewFragment. Otherwise reload does nothing.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
		if (f instanceof WebViewFragment) {
			((WebViewFragment) f).clearCache();
			((WebViewFragment) f).reload();
		}
	}
}
