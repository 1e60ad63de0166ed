/*
 * A single shared instance from getInstance() serves all callers. display() runs on the main
 * thread and checks the LruCache under a key built from the path and the requested size; on a miss
 * it queues a decode on a two-thread pool. The worker caches the bitmap and posts it through a
 * main-looper Handler. The bitmap is set on the view only if viewKeys still maps that view to the
 * same key.
 */
package com.dorneren.photopicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads local image files into ImageViews off the main thread, decoded down to the size asked
 * for and kept in a memory cache. A view recycled for another path ignores the older result.
 */
public class ImageLoader {
	private static ImageLoader instance;
	private final LruCache<String, Bitmap> cache;
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());
	// The path each view shows now (main thread only); the views' own tags are left to the callers.
	private final Map<ImageView, String> viewKeys = new WeakHashMap<ImageView, String>();

	private ImageLoader() {
		// The cache is an eighth of the heap in KB; for example a 256 MB heap gives 262144 / 8 =
		// 32768 KB.
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Sizes are in KB to match that limit; a 300x300 ARGB_8888 bitmap counts 1200 *
				// 300 / 1024 = 351.
				return value.getRowBytes() * value.getHeight() / 1024;
			}
		};
	}

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public void display(final String path, final ImageView imageView, final int reqWidth, final int reqHeight) {
		if (path == null || imageView == null) {
			return;
		}
		// The size is part of the key, so the same file requested at two sizes is decoded and
		// cached twice.
		final String key = path + "@" + reqWidth + "x" + reqHeight;
		viewKeys.put(imageView, key);
		Bitmap cached = cache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Cleared so that a recycled view does not show its previous picture while this one loads.
		imageView.setImageDrawable(null);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = decode(path, reqWidth, reqHeight);
				if (bitmap == null) {
					return;
				}
				cache.put(key, bitmap);
				handler.post(new Runnable() {
					public void run() {
						if (key.equals(viewKeys.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap decode(String path, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sample = 1;
			if (reqWidth > 0 && reqHeight > 0) {
				// The sample doubles while both halved sides still reach the request. For example,
				// 4000x3000 requested at 300x300 stops at sample 8 (500x375), because 16 would
				// give 250.
				while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
					sample *= 2;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
