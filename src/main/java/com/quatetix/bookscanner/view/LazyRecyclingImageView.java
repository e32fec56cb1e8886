package com.quatetix.bookscanner.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.LruCache;

import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.RecyclableDrawable;
import com.quatetix.bookscanner.model.DocumentModel;

/**
 * RecyclingImageView that shows a page's thumbnail, loaded in the background once the view has
 * a size, through a ThumbnailLoader that caches thumbnails by page and modification time.
 */
public class LazyRecyclingImageView extends RecyclingImageView {
    private long pageId = -1;
    private long modificationTime;
    private String shownKey;

    public LazyRecyclingImageView(Context context) {
        super(context);
    }

    public LazyRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the thumbnail of a page, as of the given modification time (seconds). */
    public void setPage(long pageId, long modificationTime, ThumbnailLoader loader) {
        this.pageId = pageId;
        this.modificationTime = modificationTime;
        refresh(loader);
    }

    /** Loads the thumbnail of the page set, unless it is shown already or there is no size yet. */
    public void refresh(ThumbnailLoader loader) {
        // The thumbnail is scaled to the view's size, so nothing loads before layout gives one;
        // refresh has to be called again after that.
        if (pageId < 0 || loader == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // A new modification time gives a new key, so an edited page is loaded afresh and not
        // taken from the cache.
        String key = pageId + "_" + modificationTime;
        if (key.equals(shownKey)) {
            return;
        }
        // Set before loading so a late result can tell whether the view still wants it.
        shownKey = key;
        // The old page's picture is cleared while the new one loads.
        setImageDrawable(null);
        loader.load(this, key, pageId, getWidth(), getHeight());
    }

    /**
     * Loads page thumbnails off the main thread and keeps the recent ones. The views showing a
     * page share its one drawable, which counts the cache among its holders.
     */
    public static class ThumbnailLoader {
        /**
         * Up to 8 MiB of thumbnails, counted in bitmap bytes by sizeOf.
         */
        private final LruCache<String, RecyclableDrawable> cache = new LruCache<String, RecyclableDrawable>(8 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, RecyclableDrawable value) {
                return value.getBitmap().getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, RecyclableDrawable oldValue, RecyclableDrawable newValue) {
                // LruCache calls this for evicted, removed and replaced entries alike, and each
                // call drops the cache's hold.
                oldValue.markInUse(false);
            }
        };

        void load(final LazyRecyclingImageView view, final String key, final long pageId, final int width, final int height) {
            RecyclableDrawable cached = cache.get(key);
            if (cached != null) {
                view.setImageDrawable(cached);
                return;
            }
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    Image image = new DocumentModel().getCroppedImage(pageId);
                    return image != null ? image.getScaledBitmap(width, height, null, Image.RestrictMemory.NONE) : null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap == null) {
                        return;
                    }
                    RecyclableDrawable drawable = new RecyclableDrawable(view.getResources(), bitmap);
                    // the view may show another page by now
                    if (key.equals(view.shownKey)) {
                        view.setImageDrawable(drawable);
                    }
                    // Marked before put, so if put evicts this entry at once, entryRemoved's
                    // release comes after the hold.
                    drawable.markInUse(true);
                    cache.put(key, drawable);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
