package com.quatetix.bookscanner.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Files kept under a key in a folder of the app's cache, up to a total size. When a new file
 * does not fit, the least recently used ones are removed. A copy stops when the progress holder
 * has a value (a cancel request).
 */
public class FileCache {
	private final File dir;
	private final long maxBytes;
	/** Entries, least recently used first; null until initialized. */
	private List<File> entries;
	private boolean closed;

	private FileCache(File dir, long maxBytes) {
		this.dir = dir;
		this.maxBytes = maxBytes;
	}

	public static FileCache open(Context context, String name, int maxBytes) {
		return new FileCache(new File(context.getCacheDir(), name), maxBytes);
	}

	/** Reads the entries from the cache folder. */
	public synchronized void initialize() {
		dir.mkdirs();
		File[] files = dir.listFiles();
		// listFiles gives null when the folder cannot be read, and the list then starts empty.
		entries = new ArrayList<>(files != null ? Arrays.asList(files) : Collections.<File>emptyList());
		// Oldest modification time first, so index 0 is the next entry to evict. Since restore
		// refreshes the time, this order survives a reload.
		Collections.sort(entries, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
	}

	/** Removes every entry. */
	public synchronized void clear() {
		// The folder is read again, so files no longer in the list are deleted too.
		initialize();
		for (File f : entries) {
			f.delete();
		}
		entries.clear();
	}

	/** Drops the entry list from memory; the next use reads it again. */
	public synchronized void release() {
		entries = null;
	}

	/** The cache is not used any more. */
	public synchronized void close() {
		release();
		closed = true;
	}

	/**
	 * Copies the file stored under key to dest.
	 *
	 * @return true if there was such a file and it was copied
	 */
	public synchronized boolean restore(String key, File dest, ValueHolder<Integer> progress) {
		if (closed)
			return false;
		if (entries == null)
			initialize();
		File f = new File(dir, key);
		// Only listed files count. A file put in the folder after the last initialize is not found
		// until the list is read again.
		if (!entries.contains(f))
			return false;
		if (!copy(f, dest, progress)) {
			dest.delete();
			return false;
		}
		// The new time and the move to the end keep this entry newest, both now and after the next
		// initialize.
		f.setLastModified(System.currentTimeMillis());
		entries.remove(f);
		entries.add(f);
		return true;
	}

	/**
	 * Stores a copy of src under key, removing the least recently used entries to stay within
	 * the size limit.
	 *
	 * @return true if the file was stored
	 */
	public synchronized boolean store(String key, File src, ValueHolder<Integer> progress) {
		// A file larger than the whole limit is refused before any entry is removed.
		if (closed || src.length() > maxBytes)
			return false;
		if (entries == null)
			initialize();
		File f = new File(dir, key);
		// Taken out first so its old size is not counted and eviction cannot delete the new copy.
		// If the copy fails, no entry is left under key.
		entries.remove(f);
		if (!copy(src, f, progress)) {
			f.delete();
			return false;
		}
		long total = 0;
		for (File e : entries) {
			total += e.length();
		}
		// With a limit of 10 MB, entries of 4 and 5 MB and a new 3 MB file, 12 > 10 removes the 4
		// MB entry, leaving 8 MB.
		while (!entries.isEmpty() && total + f.length() > maxBytes) {
			File oldest = entries.remove(0);
			total -= oldest.length();
			oldest.delete();
		}
		entries.add(f);
		return true;
	}

	private static boolean copy(File from, File to, ValueHolder<Integer> progress) {
		try {
			InputStream in = new FileInputStream(from);
			try {
				OutputStream out = new FileOutputStream(to);
				try {
					byte[] buffer = new byte[65536];
					int n;
					while ((n = in.read(buffer)) > 0) {
						// A cancel is checked before each write. The copy then returns false and
						// the caller deletes the partly written file.
						if (progress != null && progress.hasValue())
							return false;
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
