package com.fenlerel.photoimageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Drawable of an image file, decoded in the background at a power-of-two sample size and kept in
 * a memory cache shared by all loaders. Its intrinsic size is the file's full size, whatever the
 * sample size, so a view matrix keeps its meaning when the same picture is decoded finer or
 * coarser.
 */
public class PhotoLoader extends Drawable {

	public interface PhotoLoadListener {
		void onPhotoLoaded(PhotoLoader loader);
	}

	/**
	 * Decoded bitmaps by file, sample size and modification time, up to an eighth of the heap.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Counted in bytes, matching the byte limit; Math.min keeps that limit within
			// LruCache's int.
			return value.getByteCount();
		}
	};

	/**
	 * The latest loader started for each view; an older one that finishes later is not shown.
	 */
	private static final Map<ImageView, PhotoLoader> pending = new WeakHashMap<ImageView, PhotoLoader>();

	/**
	 * How many loaders hold each decoded bitmap.
	 */
	private static final Map<Bitmap, Integer> users = new WeakHashMap<Bitmap, Integer>();

	private final String path;
	private final BitmapFactory.Options options;
	private final PhotoLoadListener listener;
	private final Executor executor;
	private int sampleSize;
	private Bitmap bitmap;
	private int width;
	private int height;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * options are the decode options (null for the defaults); the executor runs the decoding
	 * (null for the shared background pool); a sample size of 0 is chosen from the view's size.
	 */
	public PhotoLoader(String path, BitmapFactory.Options options, PhotoLoadListener listener, Executor executor, int sampleSize) {
		this.path = path;
		this.options = options != null ? options : new BitmapFactory.Options();
		this.listener = listener;
		this.executor = executor != null ? executor : AsyncTask.THREAD_POOL_EXECUTOR;
		this.sampleSize = sampleSize;
	}

	/**
	 * Decodes the file in the background, then shows it in the view and tells the listener. Until
	 * then the view keeps what it showed.
	 */
	public static PhotoLoader load(final ImageView view, String path, BitmapFactory.Options options, PhotoLoadListener listener, Executor executor, int sampleSize) {
		final PhotoLoader loader = new PhotoLoader(path, options, listener, executor, sampleSize);
		int viewWidth = view.getWidth();
		int viewHeight = view.getHeight();
		// Before layout the view has no size, so the display's size is the target.
		if (viewWidth <= 0 || viewHeight <= 0) {
			DisplayMetrics metrics = view.getResources().getDisplayMetrics();
			viewWidth = metrics.widthPixels;
			viewHeight = metrics.heightPixels;
		}
		final int targetWidth = viewWidth;
		final int targetHeight = viewHeight;
		final Handler handler = new Handler(Looper.getMainLooper());
		synchronized (pending) {
			// Registered before decoding starts, so a later load for the same view supersedes it
			// at once.
			pending.put(view, loader);
		}
		loader.executor.execute(new Runnable() {
			@Override
			public void run() {
				loader.decode(targetWidth, targetHeight);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The check and the view update both run on the main thread.
						synchronized (pending) {
							if (pending.get(view) != loader)
								return;
							pending.remove(view);
						}
						// Shown even when decoding failed; the drawable then has no size and draws
						// nothing.
						view.setImageDrawable(loader);
						if (loader.listener != null)
							loader.listener.onPhotoLoaded(loader);
					}
				});
			}
		});
		return loader;
	}

	/**
	 * Drops every cached bitmap, to free memory for other work.
	 */
	public static void clearCache() {
		cache.evictAll();
	}

	private void decode(int targetWidth, int targetHeight) {
		File file = new File(path);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// This pass reads the size without allocating pixels.
		BitmapFactory.decodeFile(path, bounds);
		// A failed read leaves -1, taken as 0; nothing is decoded and the size stays 0.
		width = Math.max(bounds.outWidth, 0);
		height = Math.max(bounds.outHeight, 0);
		if (width == 0 || height == 0)
			return;
		// The largest power of two that keeps the whole picture, fitted to the target, at no less
		// than one pixel per screen pixel: a 4000x3000 file for a 1000x1000 view gives 2.
		if (sampleSize <= 0)
			sampleSize = 1 << Math.max(0, BitMath.floorLog2(Math.min((float) width / targetWidth, (float) height / targetHeight)));
		// The modification time in the key makes a changed file decode afresh.
		String key = path + ":" + sampleSize + ":" + file.lastModified();
		// Lookup and retain share the lock recycle takes, so another loader cannot free the bitmap
		// in between.
		synchronized (users) {
			bitmap = cache.get(key);
			if (bitmap != null)
				retain(bitmap);
		}
		if (bitmap == null) {
			// These settings are written into the options given to the constructor.
			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap != null) {
				synchronized (users) {
					cache.put(key, bitmap);
					retain(bitmap);
				}
			}
		}
	}

	private static void retain(Bitmap b) {
		Integer count = users.get(b);
		users.put(b, count == null ? 1 : count + 1);
	}

	/**
	 * Releases the bitmap, freeing it once no other loader holds it; the drawable then draws nothing.
	 */
	public void recycle() {
		if (bitmap == null)
			return;
		synchronized (users) {
			Integer count = users.get(bitmap);
			// A missing count is treated as the last holder.
			if (count != null && count > 1) {
				users.put(bitmap, count - 1);
			} else {
				users.remove(bitmap);
				// Every cache entry holding the bitmap goes before it is recycled, so the cache
				// never hands out a freed bitmap.
				for (Map.Entry<String, Bitmap> entry : cache.snapshot().entrySet()) {
					if (entry.getValue() == bitmap)
						cache.remove(entry.getKey());
				}
				bitmap.recycle();
			}
		}
		bitmap = null;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		// Draws nothing before decoding ends or after recycling.
		if (bitmap != null && !bitmap.isRecycled())
			canvas.drawBitmap(bitmap, null, getBounds(), paint);
	}

	@Override
	public int getIntrinsicWidth() {
		// 0 until decoding has read the file's size.
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
