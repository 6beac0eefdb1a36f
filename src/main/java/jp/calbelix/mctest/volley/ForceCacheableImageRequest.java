/*
 * A Volley image request that ignores the server's cache headers. After a successful decode it
 * stamps the cache entry with its own soft and hard expiry. Before softTtl Volley serves the
 * cached copy alone; between softTtl and ttl it serves the copy and refetches; after ttl it
 * fetches again.
 */
package jp.calbelix.mctest.volley;

import android.graphics.Bitmap;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;

/**
 * サーバーのキャッシュヘッダーに関わらず、指定した期間レスポンスをキャッシュさせる{@code ImageRequest}.
 */
public class ForceCacheableImageRequest extends ImageRequest {

	/** キャッシュを返しつつ再取得するまでの時間(秒) */
	private final long mCacheHitButRefreshed;

	/** キャッシュが期限切れになるまでの時間(秒) */
	private final long mCacheExpired;

	/**
	 * @param url  GETするURL
	 * @param listener 取得成功時のリスナー.
	 * @param maxWidth  表示可能最大幅
	 * @param maxHeight 表示可能最大高さ
	 * @param decodeConfig 生成するビットマップのデコードコンフィグ
	 * @param errorListener    失敗時のリスナー.
	 * @param cacheHitButRefreshed キャッシュを返しつつ再取得するまでの時間(秒)
	 * @param cacheExpired キャッシュが期限切れになるまでの時間(秒)
	 */
	public ForceCacheableImageRequest(String url,
			Response.Listener<Bitmap> listener,
			int maxWidth,
			int maxHeight,
			Bitmap.Config decodeConfig,
			Response.ErrorListener errorListener,
			long cacheHitButRefreshed,
			long cacheExpired) {
		super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
		mCacheHitButRefreshed = cacheHitButRefreshed;
		mCacheExpired = cacheExpired;
	}

	@Override
	protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
		Response<Bitmap> parsed = super.parseNetworkResponse(response);
		// A failed decode keeps its error and gets no cache entry.
		if (!parsed.isSuccess()) {
			return parsed;
		}
		// no-cache / no-store の時は null が返るので、自前でエントリを作る
		Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
		if (entry == null) {
			entry = new Cache.Entry();
			entry.data = response.data;
			entry.responseHeaders = response.headers;
			entry.allResponseHeaders = response.allHeaders;
		}
		long now = System.currentTimeMillis();
		// Seconds become millisecond timestamps: with now = 1,000,000 and 60 seconds, softTtl is
		// 1,060,000.
		entry.softTtl = now + mCacheHitButRefreshed * 1000;
		entry.ttl = now + mCacheExpired * 1000;
		return Response.success(parsed.result, entry);
	}
}
