package com.quatetix.bookscanner.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.util.InstalledOcrLanguages;
import com.quatetix.bookscanner.common.util.OcrResults;
import com.quatetix.bookscanner.common.util.TesseractPool;
import com.quatetix.bookscanner.controller.DocumentListViewFragment;
import com.quatetix.bookscanner.controller.PageDownloadAndInstallOcrLanguageActivity;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers shared by the app: platform checks, files and folders, and the small dialogs
 * and gates that several screens use.
 */
public final class AppUtils {

	private AppUtils() {
	}

	/**
	 * Short identity of an object for log lines: its class's simple name and identity hash.
	 */
	public static String identityOf(Object obj) {
		if (obj == null)
			return "null";
		return obj.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(obj));
	}

	/** Jelly Bean (API 16) or later. */
	public static boolean isJellyBeanOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/** Camera.enableShutterSound exists from Jelly Bean MR1 (API 17). */
	public static boolean canControlShutterSound() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/** Top folder of the app's scans (images, page regions, OCR results). */
	public static File getStorageDir(Context context) {
		return context.getFilesDir();
	}

	/**
	 * A folder under the storage folder, created when missing: dirName, or dirName/subDir when
	 * subDir is not null.
	 */
	public static File getDir(Context context, String dirName, String subDir) throws IOException {
		File dir = new File(getStorageDir(context), dirName);
		if (subDir != null) {
			dir = new File(dir, subDir);
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Can not create " + dir);
		}
		return dir;
	}

	/** Removes the empty folders under dir (dir itself stays). Files are kept. */
	public static void cleanDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory()) {
				cleanDirectory(child);
				String[] left = child.list();
				if (left != null && left.length == 0) {
					child.delete();
				}
			}
		}
	}

	public static void copyFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[65536];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Renames the file, or copies it and deletes the original where renaming is not possible. */
	public static void moveFile(File from, File to) throws IOException {
		if (!from.renameTo(to)) {
			copyFile(from, to);
			if (!from.delete()) {
				throw new IOException("Can not delete " + from);
			}
		}
	}

	public static void writeBytes(byte[] data, File to) throws IOException {
		OutputStream out = new FileOutputStream(to);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * The address lines of a place, joined by ", ". Empty when the geocoder finds nothing or
	 * fails.
	 */
	public static String getAddressFromLocation(Context context, float latitude, float longitude) {
		StringBuilder sb = new StringBuilder();
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address a = addresses.get(0);
				for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
					if (sb.length() > 0)
						sb.append(", ");
					sb.append(a.getAddressLine(i));
				}
			}
		} catch (IOException e) {
		}
		return sb.toString();
	}

	/** Ids of the document's pages in page order. */
	public static long[] getDocumentPageIds(long docId) {
		Cursor c = new DocumentModel().getPageList(docId);
		if (c == null)
			return new long[0];
		long[] ids = new long[c.getCount()];
		for (int i = 0; c.moveToPosition(i); i++) {
			ids[i] = c.getLong(c.getColumnIndex("_id"));
		}
		c.close();
		return ids;
	}

	/**
	 * The document's pages that have no OCR results yet; null while one of its pages is being
	 * recognised.
	 */
	public static long[] getPagesToRecognize(long docId) {
		return getPagesByOcrResults(docId, false);
	}

	/** The document's pages that have OCR results; null while one of its pages is being recognised. */
	public static long[] getRecognizedPages(long docId) {
		return getPagesByOcrResults(docId, true);
	}

	private static long[] getPagesByOcrResults(long docId, boolean recognized) {
		long[] pageIds = getDocumentPageIds(docId);
		long[] found = new long[pageIds.length];
		int count = 0;
		for (long pageId : pageIds) {
			if (TesseractPool.isProcessing(pageId))
				return null;
			OcrResults results = new OcrResults();
			results.setIsTitle(false);
			results.setPageID(pageId);
			if ((results.getFilePath() != null) == recognized)
				found[count++] = pageId;
		}
		return Arrays.copyOf(found, count);
	}

	/**
	 * Lets the user choose the language to recognise the document's pages in. An installed
	 * language starts recognition through the list; any other opens its download.
	 */
	public static void showChooseOcrLanguage(final Activity activity, final DocumentListViewFragment list,
			final DocumentInfo docInfo, final LogHelper log, final long[] pages) {
		final InstalledOcrLanguages installed = new InstalledOcrLanguages();
		String[] names = new String[CommonPreferences.OCRLanguage.values().length - 1];
		for (int i = 0; i < names.length; i++) {
			CommonPreferences.OCRLanguage language = CommonPreferences.OCRLanguage.fromIndex(i);
			String name = language.name().charAt(0) + language.name().substring(1).toLowerCase().replace('_', ' ');
			names[i] = installed.hasLanguage(language.getValue()) ? name : activity.getString(R.string.ocr_language_to_download, name);
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.choose_ocr_language)
				.setSingleChoiceItems(names, docInfo.getRecognizedContentLang().getIndex(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						int langId = CommonPreferences.OCRLanguage.fromIndex(which).getValue();
						log.d("OCR language chosen: " + langId);
						if (installed.hasLanguage(langId)) {
							list.startOcrForDocument(docInfo, langId, pages);
						} else {
							Intent intent = new Intent(activity, PageDownloadAndInstallOcrLanguageActivity.class);
							intent.putExtra("OCR_LANGUAGE_PERSISTENT", langId);
							activity.startActivity(intent);
						}
					}
				})
				.show();
	}
}
