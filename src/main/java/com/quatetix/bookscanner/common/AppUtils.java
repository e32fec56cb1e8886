package com.quatetix.bookscanner.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.quatetix.TargetConfig;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.controller.BuyNowActivity;
import com.quatetix.bookscanner.controller.MyApplication;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;
import com.quatetix.config.BuildSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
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

	/** EXTRA_ALLOW_MULTIPLE and ClipData results exist from Jelly Bean MR2 (API 18). */
	public static boolean supportsMultiplePick() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/** From Marshmallow (API 23) a picked file may be unreadable without the storage permission. */
	public static boolean shouldCheckReadable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * PdfExporter passes whether the export's target file exists already; it is overwritten
	 * either way, so nothing is done.
	 */
	public static void check(boolean condition) {
	}

	/** Called before a PDF's pages are drawn; nothing needs preparing. */
	public static void prepare() {
	}

	/** Exports are written to the shared storage: it must be mounted. */
	public static boolean canExportDocuments(Activity activity) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		Toast.makeText(activity, R.string.storage_not_available, Toast.LENGTH_SHORT).show();
		return false;
	}

	/** Where documents are exported unless another folder is chosen. */
	public static String getDefaultExportFolder() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
	}

	/** Other apps are offered for installation through Google Play, so only in the Play build. */
	public static boolean canPromptAppInstall(Activity activity) {
		return BuildSettings.store == TargetConfig.Store.GPLAY;
	}

	public static String getMarketUrl(String packageName) {
		return "market://details?id=" + packageName;
	}

	public static String getMarketWebUrl(String packageName) {
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}

	/** A new empty file for an image, in the app's cache folder. */
	public static File createTempImageFile(Context context) throws IOException {
		return File.createTempFile("image", ".jpg", context.getCacheDir());
	}

	public static void downloadToFile(URL url, File file) throws IOException {
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		writeStream(connection.getInputStream(), file);
	}

	/** Writes the stream to the file and closes it. */
	private static void writeStream(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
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

	/** A task on documents waits while one of them is being cropped in the background. */
	public static boolean isDocumentTaskBlocked(Activity activity, long[] docIds) {
		if (activity.getApplication() instanceof MyApplication) {
			MyApplication app = (MyApplication) activity.getApplication();
			for (long docId : docIds) {
				if (app.isDocCropping(docId)) {
					Toast.makeText(activity, R.string.document_busy, Toast.LENGTH_SHORT).show();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The DOC/EPUB page quota is used up: users who have not paid are sent to the upgrade
	 * screen (true); paid users have no quota (false).
	 */
	public static boolean handleExportLimit(Activity activity) {
		BillingManager billing = BillingManager.getInstance(activity);
		if (billing != null && (billing.isPaidForAds() || billing.isPremium())) {
			return false;
		}
		startUpgrade(activity, billing);
		return true;
	}

	/**
	 * A feature of the full version: without it the user is sent to the upgrade screen and true
	 * is returned. onUnlocked is not run: a purchase ends in the activity's result, after which the
	 * user repeats the action.
	 */
	public static boolean handleLockedFeature(Activity activity, String featureClass, Runnable onUnlocked) {
		BillingManager billing = BillingManager.getInstance(activity);
		if (billing != null && billing.isPremium()) {
			return false;
		}
		startUpgrade(activity, billing);
		return true;
	}

	private static void startUpgrade(Activity activity, BillingManager billing) {
		Intent intent = new Intent(activity, BuyNowActivity.class);
		if (billing != null) {
			intent.putExtra("UPGRADE_PRICE_TEXT", billing.getCurrentPrice());
		}
		// 4 is the upgrade request whose result DocumentListActivity turns into a purchase
		activity.startActivityForResult(intent, 4);
	}

	/** Adds image files as new pages at the end of a document. */
	public static void importImages(Activity activity, DocumentInfo document, String[] paths, boolean notify) {
		addPages(activity, document, paths, false, notify);
	}

	private static void addPages(Activity activity, DocumentInfo document, String[] paths, boolean move, boolean notify) {
		DocumentModel model = new DocumentModel();
		boolean added = true;
		for (String path : paths) {
			added &= path != null && model.addPage(document.getId(), path, move, new PageProperties(document)) >= 0;
		}
		if (notify) {
			Toast.makeText(activity, added ? OperationStatus.OPERATION_SUCCEEDED.getResId()
					: OperationStatus.ERROR_ADDING_IMAGE_TO_DOC.getResId(), Toast.LENGTH_SHORT).show();
		}
	}

	/** Adds images given by content Uris (no file path) as new pages: each is copied first. */
	public static void importReferencedImages(Activity activity, DocumentInfo document, String[] uris, boolean notify) {
		String[] paths = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			try {
				File copy = createTempImageFile(activity);
				writeStream(activity.getContentResolver().openInputStream(Uri.parse(uris[i])), copy);
				paths[i] = copy.getPath();
			} catch (IOException e) {
			}
		}
		addPages(activity, document, paths, true, notify);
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
}
