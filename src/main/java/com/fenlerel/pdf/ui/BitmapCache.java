/*
 * Keeps rendered page bitmaps on disk as PNG files in a per-instance folder named "bitmaps." plus
 * a random UUID. Entries are keyed by page, width and height and kept in a list with the most
 * recently used first, capped at 50 entries. encode writes a bitmap to a new entry, set stores it,
 * and getAndLock finds it and moves it to the front. An entry locked while in use postpones
 * deletion of its file until it is unlocked.
 */
package com.fenlerel.pdf.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenlerel.pdf.UtilsSE;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.UUID;

public class BitmapCache
{

    /**
     * Once set pushes the list past this size, entries are evicted from the least recently used
     * end.
     */
    protected static final int MAX_SIZE = 50;
    /**
     * isCacheFolder also uses this prefix to recognise cache folders.
     */
    protected static final String BITMAP_FOLDER_PREFIX = "bitmaps";

    public class CacheEntry
    {
        private int mPage;
        private int mWidth;
        private int mHeight;
        private File mFile;
        /**
         * While locked, close() only records the request in mClose, and unlock() performs it
         * later.
         */
        private boolean mLocked = false;
        private boolean mClose = false;

        public CacheEntry(int page, int width, int height)
        {
            mPage = page;
            mWidth = width;
            mHeight = height;
            // Only a fresh random path is chosen here; nothing is written until encode is called.
            mFile = new File(mCacheFolder, UUID.randomUUID().toString());
        }

        public void close()
        {
            if (!mLocked)
            {
                if (mFile != null)
                {
                    mFile.delete();
                    mFile = null;
                }
            }
            else
            {
                mClose = true;
            }
        }

        public Bitmap decode()
        {
            // Returns null once the file has been deleted, or if it cannot be decoded.
            if (mFile != null)
                return BitmapFactory.decodeFile(mFile.getAbsolutePath());
            return null;
        }

        public boolean encode(Bitmap bitmap)
        {
            FileOutputStream fos = null;
            boolean result = false;
            if (mFile != null)
            {
                try
                {
                    fos = new FileOutputStream(mFile);
                    // PNG is lossless, so the quality argument is ignored.
                    result = bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (fos != null)
                    {
                        try
                        {
                            fos.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void finalize()
        {
            // Fallback that deletes the file if the entry is collected without being closed.
            if (mFile != null)
            {
                mFile.delete();
                mFile = null;
            }
        }

        public void lock()
        {
            mLocked = true;
        }

        public void unlock()
        {
            mLocked = false;
            if (mClose)
                close();
        }
    }

    public static boolean isCacheFolder(File dir)
    {
        // Matches any directory whose name starts with "bitmaps", such as those created by the
        // constructor.
        return dir.isDirectory() && dir.getName().startsWith(BITMAP_FOLDER_PREFIX);
    }

    protected LinkedList<CacheEntry> mFiles;
    protected File mCacheFolder;
    protected boolean mClose = false;

    public BitmapCache(File parent)
    {
        mFiles = new LinkedList<BitmapCache.CacheEntry>();
        // A random suffix gives each instance its own folder, so caches under the same parent
        // never share files.
        mCacheFolder = new File(parent, BITMAP_FOLDER_PREFIX + "." + UUID.randomUUID().toString());
        mCacheFolder.mkdirs();
    }

    public void clear()
    {
        ListIterator<BitmapCache.CacheEntry> it = mFiles.listIterator();
        while (it.hasNext())
        {
            CacheEntry entry = it.next();
            // Locked entries keep their file until unlocked, but they are still dropped from the
            // list.
            entry.close();
        }
        mFiles.clear();
    }

    public void close()
    {
        // After this, set discards incoming entries instead of storing them.
        mClose = true;
        clear();
        // File.delete removes only an empty directory, so the folder stays while a locked entry's
        // file remains; finalize deletes it recursively.
        mCacheFolder.delete();
    }

    public CacheEntry encode(int page, Bitmap bitmap)
    {
        // The new entry is not added to the list; the caller must pass it to set.
        CacheEntry entry = new CacheEntry(page, bitmap.getWidth(), bitmap.getHeight());
        if (!entry.encode(bitmap))
        {
            // On a failed write, the partial file is deleted and null is returned.
            entry.close();
            entry = null;
        }
        return entry;
    }

    @Override
    protected void finalize()
    {
        if (mCacheFolder.exists())
        {
            UtilsSE.deleteDir(mCacheFolder);
        }
    }

    public CacheEntry getAndLock(int page, int width, int height)
    {
        CacheEntry entry = getCacheEntry(page, width, height);
        if (entry != null)
        {
            // The caller must call unlock afterwards so that a close requested in the meantime can
            // run.
            entry.lock();
        }
        return entry;
    }

    protected CacheEntry getCacheEntry(int page, int width, int height)
    {
        CacheEntry res = null;
        ListIterator<BitmapCache.CacheEntry> it = mFiles.listIterator();
        while (it.hasNext())
        {
            CacheEntry entry = it.next();
            // Only an exact size match counts, and only the first match is used.
            if (entry.mPage == page && entry.mWidth == width && entry.mHeight == height)
            {
                // Moving a hit to the front keeps the tail as the least recently used entry.
                it.remove();
                mFiles.addFirst(entry);
                res = entry;
                break;
            }
        }
        return res;
    }

    public void set(CacheEntry entry)
    {
        if (mClose)
        {
            entry.close();
        }
        else
        {
            // Removes every entry for the same page at any size, so each page has at most one
            // entry; storing page 3 at 800x600 drops a cached page 3 at 400x300.
            clear(entry.mPage);

            mFiles.addFirst(entry);

            // With 50 entries already stored, adding one more closes and removes the last entry.
            while (mFiles.size() > MAX_SIZE)
            {
                mFiles.getLast().close();
                mFiles.removeLast();
            }
        }
    }

    public void clear(int page)
    {
        ListIterator<BitmapCache.CacheEntry> it = mFiles.listIterator();
        while (it.hasNext())
        {
            CacheEntry entry = it.next();
            if (entry.mPage == page)
            {
                // Closing before removal deletes the file, or defers deletion if the entry is
                // locked.
                entry.close();
                it.remove();
            }
        }
    }

}
