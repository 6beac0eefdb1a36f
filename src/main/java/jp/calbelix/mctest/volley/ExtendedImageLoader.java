/*
 * An ImageLoader whose network requests come from an injected factory rather than Volley's default
 * ImageRequest, while the loader's own bookkeeping still runs. Each request the factory builds
 * reports back under the cacheKey that the loader passed in.
 */
package jp.calbelix.mctest.volley;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * 画像のリクエストを{@link ImageRequestFactory}に生成させる{@code ImageLoader}.
 */
public class ExtendedImageLoader extends ImageLoader {

	/** 画像リクエストの生成元 */
	private final ImageRequestFactory mRequestFactory;

	/**
	 * @param queue リクエストキュー
	 * @param imageCache 画像キャッシュ
	 * @param factory 画像リクエストの生成元
	 */
	public ExtendedImageLoader(RequestQueue queue, ImageCache imageCache, ImageRequestFactory factory) {
		super(queue, imageCache);
		mRequestFactory = factory;
	}

	/**
	 * Bitmaps are decoded as RGB_565, two bytes per pixel with no alpha channel, so transparent
	 * areas of an image are not kept.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
			ImageView.ScaleType scaleType, final String cacheKey) {
		// ImageLoader 本来の処理と同じく、結果を cacheKey で通知する
		return (Request<Bitmap>) mRequestFactory.getImageRequest(requestUrl,
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						// onGetImageSuccess stores the bitmap in the ImageCache under cacheKey and
						// delivers it to the listeners waiting on that key.
						onGetImageSuccess(cacheKey, response);
					}
				}, maxWidth, maxHeight, Bitmap.Config.RGB_565,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						onGetImageError(cacheKey, error);
					}
				});
	}
}
