package com.fenlerel.pdf;

import android.content.res.AssetManager;

import com.fenlerel.pdf.form.PDFForm;
import com.fenlerel.pdf.signatures.PDFSignatureCache;
import com.fenlerel.pdf.signatures.PDFSignatureConstants;
import com.fenlerel.pdf.ui.BitmapCache;

import java.io.File;

/**
 * An open PDF file. The engine calls back the lock hooks around its work and asks the subclass for
 * the cache folder and the assets (fonts, scripts).
 */
public abstract class PDFDocument
{
	private long _handle = 0;

	/**
	 * Per lock style (0 or 1): the thread that holds it and how many times it took it.
	 */
	private final long[] mLockOwner = new long[] { -1, -1 };
	private final int[] mLockCount = new int[2];

	private BitmapCache mBitmapCache;
	private PDFSignatureCache mSignatureCache;

	public PDFDocument()
	{
	}

	@Override protected void finalize() throws Throwable
	{
		// The native side is released when the object is collected.
		destroy();
		super.finalize();
	}

	public long getHandle()
	{
		return _handle;
	}

	/**
	 * Opens the file at path with the engine's open flags.
	 */
	public void init(String path, long flags) throws PDFError
	{
		// A nonzero result is thrown as a PDFError.
		PDFError.throwError(initNative(path, flags));
	}

	public abstract AssetManager getAssets();

	public abstract File getCacheDir();

	public abstract void onLock(int styleFlag);

	public abstract int onTryLock(int styleFlag);

	public abstract void onUnlock(int styleFlag);

	/**
	 * Takes the lock of the style for the thread: 0 when the thread now holds it (again), 1 when
	 * another thread holds it.
	 */
	protected int incrementLockCount(int styleFlag, long threadId)
	{
		// A lock with takes held by another thread is refused; a lock with no takes goes to any
		// thread, whatever owner was left.
		if (mLockCount[styleFlag] != 0 && mLockOwner[styleFlag] != threadId)
			return 1;
		mLockOwner[styleFlag] = threadId;
		// The same thread may take it again, and each take needs its own decrement.
		mLockCount[styleFlag]++;
		return 0;
	}

	/**
	 * Gives back one take of the lock; returns how many takes the thread still holds (0 = free).
	 */
	protected int decrementLockCount(int styleFlag, long threadId)
	{
		// Giving back a free lock, or one held by another thread, changes nothing and reports the
		// current count.
		if (mLockCount[styleFlag] == 0 || mLockOwner[styleFlag] != threadId)
			return mLockCount[styleFlag];
		if (--mLockCount[styleFlag] == 0)
			mLockOwner[styleFlag] = -1;
		return mLockCount[styleFlag];
	}

	/**
	 * Drops the rendered pages kept on disk.
	 */
	protected void clearCache()
	{
		if (mBitmapCache != null)
		{
			mBitmapCache.close();
			// Set to null so that getBitmapCache makes a new cache when it is next asked.
			mBitmapCache = null;
		}
	}

	/**
	 * Told the path the document is known by when it was opened from a copy; the subclass keeps it.
	 */
	protected void setOriginalPath(String originalPath)
	{
	}

	public synchronized BitmapCache getBitmapCache()
	{
		// Made on first use in the cache folder; synchronized so that two threads get the same
		// cache.
		if (mBitmapCache == null)
			mBitmapCache = new BitmapCache(getCacheDir());
		return mBitmapCache;
	}

	public synchronized PDFSignatureCache getSignatureCache()
	{
		if (mSignatureCache == null)
			mSignatureCache = new PDFSignatureCache(this);
		return mSignatureCache;
	}

	public PDFSignatureConstants.SigStatus getSignaturesStatus()
	{
		return PDFSignatureConstants.SigStatus.fromLib(getSignaturesStatusNative());
	}

	public void verifyAllSignatures(boolean onlyUnverified, PDFCancellationSignal cancel, PDFProgressListener progress)
	{
		// A handle of 0 means no cancellation and no progress reports.
		PDFError.throwError(verifyAllSignaturesNative(onlyUnverified, cancel != null ? cancel.getHandle() : 0,
				progress != null ? progress.getHandle() : 0));
	}

	// NATIVE METHODS
	private native int initNative(String path, long flags);

	private native void destroy();

	public native int pageCount();

	/** The page's label (/PageLabels), or its number (from 1) where the document gives none. */
	public native String getPageLabel(int pageIndex);

	public native PDFForm getForm();

	public native long getPrivateDataNative();

	public native boolean hasSignatures();

	private native int getSignaturesStatusNative();

	private native int verifyAllSignaturesNative(boolean onlyUnverified, long cancelHandle, long progressHandle);

	/** True for a document opened as an earlier revision of another. */
	public native boolean isDocRevision();

	/** The end offset of the revision in its file. */
	public native long getEndOffset();
}
