package com.quatetix.bookscanner.common;

import android.content.Context;

import java.io.File;

/**
 * Locations of the app's data files.
 */
public class FileUtils {

	/**
	 * Folder for downloaded data such as OCR language packs: the app's external files folder, or
	 * its internal one when there is no external storage.
	 */
	public static File getDataDirectory(Context context) {
		// getExternalFilesDir returns null when shared storage is not available.
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}
}
