/*
 * Lazily created process-wide singleton holding one Volley ImageLoader; init builds it over the
 * shared RequestQueue with a bitmap LruCache, and getImageLoader returns null until init has run.
 */
package com.talbetec.util.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.bridatix.util.RequestManager;

/**
 * 图片加载：共享请求队列上的 ImageLoader，内存 LruCache 缓存
 */
public class ImageCacheManager {
	private static ImageCacheManager mInstance;
	private ImageLoader mImageLoader;

	/**
	 * Synchronized so two threads calling this first at the same time cannot create two instances.
	 */
	public static synchronized ImageCacheManager getInstance() {
		if (mInstance == null) {
			mInstance = new ImageCacheManager();
		}
		return mInstance;
	}

	/**
	 * 在 RequestManager.init 之后调用，缓存用应用可用内存的 1/8
	 */
	public void init(Context context) {
		int memClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// The memory class is in megabytes, so a value of 64 gives 1024*1024*64/8 = 8,388,608
		// bytes.
		int cacheSize = 1024 * 1024 * memClass / 8;
		mImageLoader = new ImageLoader(RequestManager.getRequestQueue(),
				new BitmapLruImageCache(cacheSize));
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	private static class BitmapLruImageCache extends LruCache<String, Bitmap>
			implements ImageLoader.ImageCache {

		public BitmapLruImageCache(int maxSize) {
			super(maxSize);
		}

		/**
		 * Measures entries in bytes (row bytes times rows), so they share a unit with the byte
		 * limit passed to the constructor.
		 */
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
