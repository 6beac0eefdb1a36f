/*
 * Extends WebView with app-specific loading and paged horizontal swiping. The constructor
 * configures caching, JavaScript and storage once. Each loadUrl(String) adds token headers and
 * appends premium and login flags to the URL fragment. Touch input is fed to a GestureDetector
 * whose fling callback snaps the horizontal scroll to the previous or next multiple of the view
 * width, while onTouchEvent declines moves that are mostly horizontal. disableSwipe() bypasses
 * both the detector and the tracking, leaving touches to the plain WebView.
 */
package jp.calbelix.view;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;

import jp.calbelix.billing.McBillingManager;
import jp.calbelix.config.MCConfigAccess;
import jp.calbelix.mctest.McPreferenceManager;
import jp.calbelix.mctest.util.DebugUtil;

/**
 * WebViewクラスを継承し、MobileClipとしての挙動を追加したクラスです
 *
 * ＜主な挙動について＞
 * ・webView.loadUrl() にて、HTTP リクエストヘッダに独自の情報を埋め込みます。
 * ・CalbeLix のポリシーに従い、タップ・スクロールにおける独自のハンドラを追加実装します。
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class McWebView extends WebView implements GestureDetector.OnGestureListener {
	// レイアウトXMLから生成された場合に呼ばれるコンストラクタ
	public McWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// AppCache の適用。
		getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
		getSettings().setAppCacheEnabled(true);
		// Although AppCache is enabled above, this cache mode makes ordinary loads skip the HTTP
		// cache and go to the network.
		getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		// The database path is set only below KitKat; newer versions never make this call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			getSettings().setDatabasePath(context.getFilesDir().getParentFile().getPath() + "/databases/");
		}
	}

	// HTTP リクエストヘッダに独自の情報を埋め込み
	@Override
	public void loadUrl(String url) {
		// Headers are built fresh on every call: the app token is always sent, the auth token only
		// when the stored value is non-empty.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put(MCConfigAccess.header_key_mc_token(), MCConfigAccess.app_token());
		String token = McPreferenceManager.get("auth_token");
		if (!token.equals("")) {
			headers.put(MCConfigAccess.header_key_auth_token(), token);
		}

		// Records whether the URL already has a fragment, so appended flags join with '&' instead
		// of opening a second '#'.
		boolean isHashTaged = url.contains("#");

		// premium sign の追加
		if (McBillingManager.getInstance().isPremium() ||
				(MCConfigAccess.auth_as_subscribed() && !token.equals(""))) {
			url += isHashTaged ? "&premium=1" : "#premium=1";
			isHashTaged = true;
		}

		// auth sign の追加
		if (!McPreferenceManager.get("auth_token").equals("")) {
			// The login flag depends only on a stored non-empty auth token, whether or not premium
			// was added.
			if (isHashTaged) {
				// The first flag opens the fragment with '#', unless the url has one, and later
				// ones join with '&'. For example, a premium, logged-in user gets
				// url + "#premium=1&login=1".
				url += "&login=1";
			} else {
				url += "#login=1";
			}
		}


		// トークンの値はログに出さない
		DebugUtil.log("url = " + url + ", " +  headers.keySet().toString());
		super.loadUrl(url, headers);
	}

	// キャッシュを使わずに再読み込みする
	@Override
	public void reload(){
		DebugUtil.log(getUrl());
		// The cache mode is reset before every reload, so a reload never uses a mode set
		// elsewhere.
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		super.reload();
	}

	// 横方向のスワイプの検出のため直前に触った座標と移動量を保持
	private float mStartPosX;
	/**
	 * The start position is moved on every ACTION_MOVE, so each move adds only its latest step to
	 * the running distances.
	 */
	private float mStartPosY;
	private float xDistance;
	private float yDistance;

	// ViewPager の中に入れた際、各ページのスクロールを無効化するフラグ
	private boolean mSwipeDisabled = false;

	// OnGestureListener のメソッド
	private final GestureDetector mDetector = new GestureDetector(getContext(), this);
	/**
	 * Only onFling does work; these other detector callbacks return false or do nothing.
	 */
	public boolean onDown(MotionEvent e) { return false; }
	public void onShowPress(MotionEvent e) { }
	public boolean onSingleTapUp(MotionEvent e) { return false; }
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
	public void onLongPress(MotionEvent e) { }

	// ViewPagerへの配置時対策
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		DebugUtil.log("McWebView.onTouchEvent() " + event.getAction());

		// ViewPager の中に入れた場合は、スクロールを無効化。
		if (mSwipeDisabled) {
			DebugUtil.log("Ignore swipe");
			// 親クラスの処理（onFling が呼ばれない
			return super.onTouchEvent(event);
		}
		// The detector sees each event before the switch can return early, so it still receives
		// the full gesture needed to report a fling.
		mDetector.onTouchEvent(event);

		switch (event.getAction()) {
			// A new touch resets both running distances.
			case MotionEvent.ACTION_DOWN:
				// 触った瞬間
				yDistance = xDistance = 0.0f;
				mStartPosX = event.getX();
				mStartPosY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// 座標の差分を求めている
				final float curX = event.getX();
				final float curY = event.getY();
				// Example: moves of (+10,+2) and then (+8,+5) give x 18 and y 7, so the move is
				// treated as horizontal.
				xDistance += Math.abs(curX - mStartPosX);
				yDistance += Math.abs(curY - mStartPosY);
				mStartPosX = curX;
				mStartPosY = curY;
				// 横方向にスワイプしていると判定されたとき
				if (xDistance > yDistance)
					return false;
				// Returning false above skips the WebView's own handling for that move, and the
				// event is reported as unused.
				break;
			case MotionEvent.ACTION_UP:
				break;
		}
		return super.onTouchEvent(event);
	}

	// 横方向のスクロールの検出
	@SuppressLint("NewApi")
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// ObjectAnimator is unavailable before Honeycomb, so the fling is not handled there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return false;
		}

		DebugUtil.log("Flick detected " + e1.getAction() + ", " + e2.getAction() + ", " + ((int)velocityX) + ", " + ((int)velocityY) + ")");

		// 端末の幅と、実際のページの幅と、現在の表示位置
		final int deviceWidth = getWidth();
		final int wholePageWidth = this.computeHorizontalScrollRange();
		final int currentPos = this.computeHorizontalScrollOffset();

		DebugUtil.log("deviceWidth, currentPos = " + deviceWidth + ", " + currentPos);

		// ページ数と現在のページ
		final int pageCount = wholePageWidth / deviceWidth;
		// Example: a scroll range of 3000 and a width of 1000 give 3 pages; an offset of 1500
		// gives page 1, since integer division floors.
		final int currentPage = currentPos / deviceWidth;

		// The direction comes from the sign of the x change; a zero change counts as a left swipe.
		if (e2.getX() - e1.getX() > 0) {
			// 右へのスワイプ
			DebugUtil.log("Swipe to right");
			if (currentPage > 0) {

				// 表示領域を、一つ前のページへスクロールする.
				final int targetX = getWidth() * (currentPage - 1);
				DebugUtil.log("targetX = " + targetX);

				// Animates the scrollX property from its current value to the target over 500 ms;
				// from page 1 the target is 0.
				ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "scrollX", new int[] {targetX}).setDuration(500);
				objectAnimator.start();
			}
		} else {
			// 左へのスワイプ
			DebugUtil.log("Swipe to left");
			// A left swipe stops at the last whole page; from page 1 of 3 it targets 2000.
			if (currentPage < pageCount - 1) {
				// 表示領域を、一つ次のページへスクロールする.

				final int targetX = getWidth() * (currentPage + 1);
				DebugUtil.log("targetX = " + targetX);

				ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "scrollX", new int[] {targetX}).setDuration(500);
				objectAnimator.start();
			}
		}

		// Reports the fling as consumed even when no page change happened.
		return true;
	}


	/**
	 * ViewPager 配下に配置された際のスクロールを無効化します.
	 */
	public void disableSwipe() {
		// While disabled, onTouchEvent sends events straight to the WebView, so neither flings nor
		// tracking occur.
		mSwipeDisabled = true;
	}

	/**
	 * ViewPager 配下に配置された際のスクロールを有効化します.
	 */
	public void enableSwipe() {
		mSwipeDisabled = false;
	}

}
