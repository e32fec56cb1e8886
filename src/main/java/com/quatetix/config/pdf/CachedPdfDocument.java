/*
 * Extends the PDF library's document with what it asks of its host: assets from the Context, a
 * per-document cache directory, and two monitor-based locks selected by styleFlag. The cache
 * directory is built lazily from path and reset whenever the path changes or the cache is cleared.
 * Lock counting happens in the base class through incrementLockCount and decrementLockCount; this
 * class only blocks and wakes threads around those calls.
 */
package com.quatetix.config.pdf;

import android.content.Context;
import android.content.res.AssetManager;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;

import java.io.File;

public class CachedPdfDocument extends PDFDocument {
	protected Context context;
	protected String path;
	File cacheDir = null;
	protected Object[] locks = new Object[2];

	public CachedPdfDocument(Context context, String path) {
		for (int i = 0; i < 2; i++) {
			locks[i] = new Object();
		}
		setContext(context);
		this.path = path;
	}

	public static CachedPdfDocument open(Context context, String path, long init) throws PDFError {
		CachedPdfDocument doc = new CachedPdfDocument(context, path);
		try {
			// If init fails, clearCache runs and cacheDir is reset before the PDFError is rethrown
			// to the caller.
			doc.init(path, init);
		} catch (PDFError ex) {
			doc.clearCache();
			throw ex;
		}
		return doc;
	}

	@Override
	protected void clearCache() {
		super.clearCache();
		cacheDir = null;
	}

	@Override
	public AssetManager getAssets() {
		return context.getAssets();
	}

	@Override
	public File getCacheDir() {
		// Built on first use; e.g. path "/sdcard/scan.pdf" maps to a ".scan.pdf" folder under the
		// app cache directory. Only the file name is used, so same-named files in different
		// folders map to the same folder.
		if (cacheDir == null) {
			File file = new File(path);
			cacheDir = new File(context.getCacheDir(), "." + file.getName());
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	@Override
	public void onLock(int styleFlag) {
		// styleFlag must be 0 or 1, the indices of locks. The thread waits until
		// incrementLockCount returns 0 for it, rechecking after each notifyAll from onUnlock; an
		// interrupt is printed and the wait resumes.
		synchronized (locks[styleFlag]) {
			while (incrementLockCount(styleFlag, Thread.currentThread().getId()) != 0) {
				try {
					locks[styleFlag].wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public int onTryLock(int styleFlag) {
		synchronized (locks[styleFlag]) {
			return incrementLockCount(styleFlag, Thread.currentThread().getId());
		}
	}

	@Override
	public void onUnlock(int styleFlag) {
		synchronized (locks[styleFlag]) {
			// Waiters are woken only when the count returns to 0.
			if (decrementLockCount(styleFlag, Thread.currentThread().getId()) == 0) {
				locks[styleFlag].notifyAll();
			}
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	protected void setOriginalPath(String originalPath) {
		this.path = originalPath;
		cacheDir = null;
	}
}
