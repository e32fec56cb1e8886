package com.quatetix.bookscanner.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.quatetix.bookscanner.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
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

	/** Folder the exported files are offered in first: the shared Documents folder. */
	public static String getDefaultExportFolder() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
	}

	/** The name a folder is shown by in messages. */
	public static String getFolderDisplayName(File folder) {
		return folder.getName();
	}

	/** Time of the last permission request made by requestPermissionsIfNeeded. */
	public static long permissionRequestTime;
	/** Set while a permission request made by requestPermissionsIfNeeded may be unanswered. */
	public static boolean waitingForPermission;

	public static boolean isWaitingForPermission() {
		return waitingForPermission;
	}

	/**
	 * Asks for those of the permissions the app does not hold yet; the answer comes to the
	 * fragment's onRequestPermissionsResult with requestCode.
	 *
	 * @return true when a request was made, false when all permissions are held
	 */
	public static boolean requestPermissionsIfNeeded(Fragment fragment, String[] permissions, int requestCode) {
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;
		waitingForPermission = true;
		permissionRequestTime = System.currentTimeMillis();
		fragment.requestPermissions(missing.toArray(new String[missing.size()]), requestCode);
		return true;
	}

	/** A permission was refused without asking the user: it must be allowed in the settings. */
	public static void handlePermissionDenied(Activity activity) {
		Toast.makeText(activity, R.string.permission_denied_settings, Toast.LENGTH_LONG).show();
	}

	/**
	 * Before the first use of a feature, a one-time dialog introduces it; its Continue button runs
	 * action. markFeatureUsed ends the dialogs for that feature.
	 *
	 * @return true when the dialog is shown (it runs action), false when the caller goes on
	 */
	public static boolean showFeatureDialogIfNeeded(Activity activity, String feature, final Runnable action) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (prefs.getBoolean(feature + "_USED", false))
			return false;
		new AlertDialog.Builder(activity).setTitle(R.string.feature_dialog_title)
				.setMessage(R.string.feature_dialog_message)
				.setPositiveButton(R.string.feature_dialog_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						action.run();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
		return true;
	}

	public static void markFeatureUsed(Activity activity, String feature) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(feature + "_USED", true).apply();
	}

	/**
	 * A question with a positive and a negative button and a "never ask again" box
	 * (R.id.checkBoxNeverAskAgain), ticked when checked.
	 */
	public static void showCheckboxDialog(Activity activity, int messageId, int positiveId,
			DialogInterface.OnClickListener onPositive, int negativeId, DialogInterface.OnClickListener onNegative,
			DialogInterface.OnDismissListener onDismiss, CompoundButton.OnCheckedChangeListener onChecked,
			boolean checked) {
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_never_ask_again, null);
		CheckBox box = (CheckBox) view.findViewById(R.id.checkBoxNeverAskAgain);
		box.setChecked(checked);
		box.setOnCheckedChangeListener(onChecked);
		new AlertDialog.Builder(activity).setMessage(messageId).setView(view)
				.setPositiveButton(positiveId, onPositive).setNegativeButton(negativeId, onNegative)
				.setOnDismissListener(onDismiss).show();
	}

	/** Gives the activity the app's theme. */
	public static void applyActivityTheme(Activity activity) {
		activity.setTheme(R.style.AppTheme);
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
