/*
 * A process-wide holder that builds a disk-backed bitmap cache and an ExtendedImageLoader over the
 * shared Volley queue, then serves image requests through them. init must come after
 * RequestManager.init, because it reads the queue once. DiskImageCache stores each bitmap
 * compressed in a DiskLruCache folder under the app's cache directory, keyed by the MD5 hex of the
 * loader's cache key.
 */
package jp.calbelix.mctest.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 画像キャッシュと{@link ExtendedImageLoader}を保持し、画像を取得するシングルトン.
 */
public class ImageCacheManager {

	/** キャッシュの種類 */
	public enum CacheType {
		/** アプリのキャッシュフォルダにファイルとして保存 */
		DISK
	}

	/**
	 * Created eagerly, so getInstance needs no locking.
	 */
	private static final ImageCacheManager mInstance = new ImageCacheManager();

	/** 画像ローダー */
	private ImageLoader mImageLoader;

	private ImageCacheManager() {
	}

	/**
	 * @return 唯一のインスタンス
	 */
	public static ImageCacheManager getInstance() {
		return mInstance;
	}

	/**
	 * キャッシュと画像ローダーを生成します. {@link RequestManager#init}の後に呼びます.
	 *
	 * @param context コンテキスト
	 * @param uniqueName キャッシュフォルダ名の元になる文字列
	 * @param cacheSize キャッシュの最大サイズ(バイト)
	 * @param format 保存する画像の形式
	 * @param quality 保存する画像の品質
	 * @param type キャッシュの種類
	 * @param factory 画像リクエストの生成元
	 */
	public void init(Context context, String uniqueName, int cacheSize, Bitmap.CompressFormat format,
			int quality, CacheType type, ImageRequestFactory factory) {
		ImageLoader.ImageCache cache = null;
		switch (type) {
			case DISK:
				// uniqueName はパスのこともあるので、ファイル名に使えない文字を置き換える
				File dir = new File(context.getCacheDir(), uniqueName.replaceAll("[^A-Za-z0-9._-]", "_"));
				cache = new DiskImageCache(dir, cacheSize, format, quality);
				break;
		}
		mImageLoader = new ExtendedImageLoader(RequestManager.getRequestQueue(), cache, factory);
	}

	/**
	 * 画像を取得します. キャッシュにあればそれを、なければネットワークから取得してリスナーに渡します.
	 *
	 * @param url 画像のURL
	 * @param listener 結果を受け取るリスナー
	 */
	public void getImage(String url, ExtendedImageLoader.ImageListener listener) {
		// Volley's ImageLoader.get must run on the main thread. The listener may be called at once
		// with a cached bitmap, and again when the network answers.
		mImageLoader.get(url, listener);
	}

	/**
	 * デコード済みの画像を{@code DiskLruCache}でファイルに保存するキャッシュ.
	 */
	private static class DiskImageCache implements ImageLoader.ImageCache {

		/**
		 * DiskLruCache clears the folder when the stored app version differs; one value per key
		 * means each entry is a single file at index 0.
		 */
		private static final int APP_VERSION = 1;
		private static final int VALUE_COUNT = 1;

		private DiskLruCache mDiskCache;
		private final Bitmap.CompressFormat mFormat;
		private final int mQuality;

		DiskImageCache(File dir, int cacheSize, Bitmap.CompressFormat format, int quality) {
			mFormat = format;
			mQuality = quality;
			try {
				mDiskCache = DiskLruCache.open(dir, APP_VERSION, VALUE_COUNT, cacheSize);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public Bitmap getBitmap(String url) {
			try {
				// A miss returns null, which sends the ImageLoader to the network.
				DiskLruCache.Snapshot snapshot = mDiskCache.get(toDiskKey(url));
				if (snapshot == null) {
					return null;
				}
				try {
					return BitmapFactory.decodeStream(snapshot.getInputStream(0));
				} finally {
					snapshot.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			try {
				// 同じキーを編集中なら null が返るので保存しない
				DiskLruCache.Editor editor = mDiskCache.edit(toDiskKey(url));
				if (editor == null) {
					return;
				}
				OutputStream out = new BufferedOutputStream(editor.newOutputStream(0));
				boolean written;
				try {
					// If compress returns false, the edit is aborted, so no empty or partial file
					// is committed under the key.
					written = bitmap.compress(mFormat, mQuality, out);
				} finally {
					out.close();
				}
				if (written) {
					editor.commit();
				} else {
					editor.abort();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * DiskLruCache のキーに使える文字([a-z0-9_-])だけにするため、MD5の16進表記にします.
		 */
		private static String toDiskKey(String key) {
			try {
				byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
				// BigInteger with signum 1 reads the digest as unsigned, and %032x pads to 32 hex
				// digits so leading zero bytes are kept.
				return String.format("%032x", new BigInteger(1, digest));
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
