package jp.calbelix.mctest.volley;

import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.Response;

/**
 * リクエストを生成してVolleyに実行等を依存させないためのFactoryクラス.
 */
public interface ImageRequestFactory {

	/**
	 * imageを取得する{@code Request}を返します.
	 *
	 * @param url  GETするURL
	 * @param listener 取得成功時のリスナー.
	 * @param maxWidth  表示可能最大幅
	 * @param maxHeight 表示可能最大高さ
	 * @param decodeConfig 生成するビットマップのデコードコンフィグ
	 * @param errorListener    失敗時のリスナー.
	 *
	 * @return GET {@code Request}
	 */
	Request<?> getImageRequest(String url,
			Response.Listener<Bitmap> listener,
			int maxWidth,
			int maxHeight,
			Bitmap.Config decodeConfig,
			Response.ErrorListener errorListener);
}
