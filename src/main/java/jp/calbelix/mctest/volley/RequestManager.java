package jp.calbelix.mctest.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * アプリで共有するVolleyの{@code RequestQueue}を保持するクラス.
 */
public class RequestManager {

	/** アプリで唯一のリクエストキュー */
	private static RequestQueue mRequestQueue;

	/**
	 * リクエストキューを生成します. Application#onCreateで一度だけ呼びます.
	 *
	 * @param context コンテキスト
	 */
	public static void init(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
	}

	/**
	 * 共有のリクエストキューを返します.
	 *
	 * @return {@code RequestQueue}
	 */
	public static RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
}
