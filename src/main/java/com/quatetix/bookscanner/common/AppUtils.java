package com.quatetix.bookscanner.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quatetix.bookscanner.common.util.Purchase;
import com.quatetix.bookscanner.controller.DocumentListActivity;
import com.quatetix.bookscanner.controller.MyApplication;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quatetix.bookscanner.R;

import com.quatetix.bookscanner.common.util.InstalledOcrLanguages;
import com.quatetix.bookscanner.common.util.OcrResults;
import com.quatetix.bookscanner.common.util.TesseractPool;
import com.quatetix.bookscanner.controller.DocumentListViewFragment;
import com.quatetix.bookscanner.controller.PageDownloadAndInstallOcrLanguageActivity;

import com.quatetix.TargetConfig;
import com.quatetix.bookscanner.controller.BuyNowActivity;
import com.quatetix.bookscanner.controller.ImportPageDialogFragment;
import com.quatetix.bookscanner.controller.PageGridActivity;
import com.quatetix.bookscanner.controller.ProgressTaskDialogFragment;
import com.quatetix.bookscanner.model.PageProperties;
import com.quatetix.config.BuildSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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
		// Log helpers are given null too; without this check getClass would throw.
		if (obj == null)
			return "null";
		// The identity hash is used, not hashCode, so equal objects still log apart; a Bundle logs
		// as "Bundle@" followed by that hash in hex.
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

	/** Camera focus areas (Camera.Area) exist from Ice Cream Sandwich (API 14). */
	public static boolean isFocusAreaUnsupported() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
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
		// Both limits are 20 seconds, one for connecting and one for each read, so a stalled
		// server ends in an IOException instead of a hang.
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		// writeStream closes the connection's stream even when copying fails.
		writeStream(connection.getInputStream(), file);
	}

	/** Writes the stream to the file and closes it. */
	private static void writeStream(InputStream in, File file) throws IOException {
		try {
			// copyStream closes the file stream, so both streams end closed whatever happens.
			copyStream(in, new FileOutputStream(file));
		} finally {
			in.close();
		}
	}

	/** Copies the stream into out and closes out (in stays open). */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			// 64 KiB per read. read returns -1 at the end and never 0 for a non-empty buffer, so
			// "> 0" stops only at the end of the stream.
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	/** A task on documents waits while one of them is being cropped in the background. */
	public static boolean isDocumentTaskBlocked(Activity activity, long[] docIds) {
		// Only the app's own Application tracks cropping; under any other, nothing is blocked.
		if (activity.getApplication() instanceof MyApplication) {
			MyApplication app = (MyApplication) activity.getApplication();
			for (long docId : docIds) {
				// The first busy document ends the check, so the toast is shown once.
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
		// Without a billing manager the user counts as not paid. Either purchase lifts the quota.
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
		// Unlike the export quota, paying for no ads does not unlock the feature.
		if (billing != null && billing.isPremium()) {
			return false;
		}
		startUpgrade(activity, billing);
		return true;
	}

	private static void startUpgrade(Activity activity, BillingManager billing) {
		Intent intent = new Intent(activity, BuyNowActivity.class);
		// The price text is added only when billing is available; otherwise the extra is left out.
		if (billing != null) {
			intent.putExtra("UPGRADE_PRICE_TEXT", billing.getCurrentPrice());
		}
		// 4 is the upgrade request whose result DocumentListActivity turns into a purchase
		activity.startActivityForResult(intent, 4);
	}

	/**
	 * Adds image files as new pages at the end of a document (a new one when it has no id yet),
	 * through ImportPageDialogFragment, which shows the progress and hands the new pages to the
	 * activity (tag "PAGE_IMPORT"). The files are copied. The dialog tells of a failure whatever
	 * notify says.
	 */
	public static void importImages(Activity activity, DocumentInfo document, String[] paths, boolean notify) {
		addPages(activity, document, paths, true);
	}

	private static void addPages(Activity activity, DocumentInfo document, String[] paths, boolean copy) {
		Bundle args = new Bundle();
		document.saveToBundle(args);
		args.putStringArray("IMAGE_IMPORT_FILES", paths);
		args.putBoolean("COPY_FLAG", copy);
		ImportPageDialogFragment dialog = new ImportPageDialogFragment();
		dialog.setArguments(args);
		dialog.show(activity.getFragmentManager(), "PAGE_IMPORT");
	}

	/** Adds images given by content Uris (no file path) as new pages: each is copied first. */
	public static void importReferencedImages(Activity activity, DocumentInfo document, String[] uris, boolean notify) {
		// One slot per uri, in the same order.
		String[] paths = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			try {
				File copy = createTempImageFile(activity);
				// A content Uri has no path the import can read, so its content is copied into a
				// file in the cache folder first.
				writeStream(activity.getContentResolver().openInputStream(Uri.parse(uris[i])), copy);
				paths[i] = copy.getPath();
			} catch (IOException e) {
			}
		}
		// Copying is turned off because these files are already copies made here.
		addPages(activity, document, paths, false);
	}

	/**
	 * Shows a task dialog for pages of a document: its arguments hold the document under
	 * "DOCUMENTS" and the pages under "PAGES".
	 */
	public static void startPageTask(Activity activity, long docId, long[] pageIds, ProgressTaskDialogFragment dialog,
			String tag, boolean verifyPath) {
		// Checked only with verifyPath. docId is wrapped as the one-element array the check takes.
		if (verifyPath && isDocumentTaskBlocked(activity, new long[] { docId })) {
			return;
		}
		Bundle args = new Bundle();
		// Task dialogs take an array of documents; this one always holds only docId.
		args.putLongArray("DOCUMENTS", new long[] { docId });
		args.putLongArray("PAGES", pageIds);
		dialog.setArguments(args);
		dialog.show(activity.getFragmentManager(), tag);
	}

	/**
	 * The page view after a page was cropped. The app has no screen for one page: it is the
	 * document's pages (PageGridActivity).
	 */
	public static Intent createPageIntent(Context context, PageProperties page) {
		Intent intent = new Intent(context, PageGridActivity.class);
		// Only the document id is passed, so the grid opens on the page's document, not on the
		// page.
		intent.putExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", page.getDocument().getId());
		return intent;
	}

	/** Whether the promotion settings (tag manager "show_rating") ask for the rating prompt. */
	public static boolean isRateEnabled(Context context) {
		// Any positive value enables the prompt; a missing value or 0 leaves it off.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("SHOW_RATING_DIALOG", 0) > 0;
	}

	/** How often the rating prompt was shown. */
	public static int getRateShownCount(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("RATE_SHOWN_COUNT", 0);
	}

	/** The quality of a scan is judged only for the rating prompt, while that may be shown. */
	public static boolean isQualityCheckEnabled(Context context) {
		return isRateEnabled(context);
	}

	private static final AtomicInteger actionIds = new AtomicInteger();

	/** A new id for a long native action, by which it can be cancelled. */
	public static int getActionId() {
		// The first id is 1, and incrementAndGet keeps ids distinct across threads. After
		// Integer.MAX_VALUE the ids wrap to negative values.
		return actionIds.incrementAndGet();
	}

	/**
	 * Whether a crop transform is usable on a width x height picture: it can be inverted and maps
	 * each of the picture's corners to a finite point.
	 */
	public static boolean canCrop(Matrix transform, int width, int height) {
		// A singular transform (a scale of 0, for one) cannot be inverted. The target matrix is
		// thrown away; only the result counts.
		if (!transform.invert(new Matrix())) {
			return false;
		}
		// Corners as x,y pairs: top-left, top-right, bottom-right, bottom-left. For 100 x 50 this
		// is {0,0, 100,0, 100,50, 0,50}.
		float[] corners = { 0, 0, width, 0, width, height, 0, height };
		// mapPoints works in place, so corners holds the mapped points afterwards.
		transform.mapPoints(corners);
		for (float v : corners) {
			// A perspective part can send a corner to infinity or NaN even when the matrix can be
			// inverted.
			if (Float.isNaN(v) || Float.isInfinite(v)) {
				return false;
			}
		}
		return true;
	}

	/** Shows what a button does (its content description) near the bottom of the screen. */
	public static void showToolTip(Activity activity, View view) {
		CharSequence hint = view.getContentDescription();
		// A view without a description shows nothing.
		if (hint != null && hint.length() > 0) {
			Toast.makeText(activity, hint, Toast.LENGTH_SHORT).show();
		}
	}

	/** A bundle's keys and values for log lines; "null" for none. */
	public static String bundleToString(Bundle bundle) {
		if (bundle == null) {
			return "null";
		}
		StringBuilder text = new StringBuilder("{");
		for (String key : bundle.keySet()) {
			// A separator goes before every entry but the first, since text is just "{" until
			// then. The result reads like {a=1, b=x}.
			text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
		}
		return text.append('}').toString();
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
		// isDirectory comes first because mkdirs returns false for a folder that already exists.
		// mkdirs also creates missing parents. A file of that name makes this throw.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Can not create " + dir);
		}
		return dir;
	}

	/** Removes the empty folders under dir (dir itself stays). Files are kept. */
	public static void cleanDirectory(File dir) {
		// listFiles gives null when dir is not a folder or cannot be read.
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory()) {
				// Children are cleaned first, so a chain of empty folders goes from the bottom up
				// in one pass.
				cleanDirectory(child);
				String[] left = child.list();
				// A folder that cannot be listed (null) is kept.
				if (left != null && left.length == 0) {
					child.delete();
				}
			}
		}
	}

	public static void copyFile(File from, File to) throws IOException {
		// writeStream closes both the input and the output.
		writeStream(new FileInputStream(from), to);
	}

	/** Renames the file, or copies it and deletes the original where renaming is not possible. */
	public static void moveFile(File from, File to) throws IOException {
		// renameTo can fail, for one between file systems; then a copy is made. If copying throws,
		// from is kept.
		if (!from.renameTo(to)) {
			copyFile(from, to);
			// The copy at to stays when deleting the original fails.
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
		// Below Marshmallow, permissions are granted at install and cannot be requested at run
		// time, so false is returned even with some missing.
		if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;
		// Both fields are set before requestPermissions, so they already hold when the answer
		// arrives.
		waitingForPermission = true;
		permissionRequestTime = System.currentTimeMillis();
		// Only the missing permissions are asked for.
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
		// The key is the feature name plus "_USED", the same key that markFeatureUsed sets.
		if (prefs.getBoolean(feature + "_USED", false))
			return false;
		// Cancel only closes the dialog. The feature is not marked used, so the dialog comes again
		// next time.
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
		// Inflated without a parent; the dialog gives the view its place.
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_never_ask_again, null);
		CheckBox box = (CheckBox) view.findViewById(R.id.checkBoxNeverAskAgain);
		// The box is set before the listener is attached, so onChecked is not called for the
		// initial state.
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
		// No connectivity service means no network. Only an active, connected network counts.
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
			// At most one result is asked for. The floats are widened to the geocoder's doubles.
			List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address a = addresses.get(0);
				// The bound is inclusive. It is -1 when there are no lines, and then nothing is
				// added.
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

	/** The in-app product that unlocks the full version on Google Play. */
	public static final String DEFAULT_LIFETIME_GPLAY_SKU = "mobiscanner.lifetime";

	private static String lastActivityName;

	/**
	 * A purchase the store reported (its signature already checked by BillingHelper) is
	 * authentic when it carries the developer payload the app sends with its purchases (none).
	 */
	public static boolean isAuthentic(Purchase purchase) {
		String payload = purchase.getDeveloperPayload();
		return payload == null || payload.length() == 0;
	}

	/** PDF import needs the Storage Access Framework (KitKat). */
	public static boolean shouldHidePdfImport() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
	}

	/** Enables or disables one of the app's components (activity, alias, receiver...). */
	public static void setComponentEnabled(String className, boolean enabled) {
		Context context = MyApplication.getAppContext();
		// DONT_KILL_APP keeps the process running across the change.
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, className),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/** Crashes are reported through the error screen (CrashHandler). */
	public static boolean isErrorReportingEnabled() {
		return true;
	}

	/** Where the error report is written. */
	public static File getErrorReportFile(Context context) {
		return new File(context.getFilesDir(), "error_report.txt");
	}

	/** Remembers the activity a screen fragment was attached to, for error reports. */
	public static void attachActivity(Activity activity) {
		// Only the class name is kept, so no activity is held here after it is gone.
		lastActivityName = activity.getClass().getName();
	}

	/** The last activity given to attachActivity, or null. */
	public static String getLastActivityName() {
		return lastActivityName;
	}

	/** AbsListView.smoothScrollToPositionFromTop exists from Honeycomb (API 11). */
	public static boolean canSmoothScrollFromTop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** AbsListView.setSelectionFromTop exists from Lollipop (API 21). */
	public static boolean canSetSelectionFromTop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/** Date and time of a moment (milliseconds), in the user's format. */
	public static String formatDate(Context context, long millis) {
		return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
	}

	/** The first view of the given type under group (depth first), or null. */
	public static <T> T findChildOfType(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child)) {
				// A match is returned before its children are searched, so an outer match wins
				// over one inside it.
				return type.cast(child);
			}
			if (child instanceof ViewGroup) {
				T found = findChildOfType((ViewGroup) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Touches on the delegate's whole area go to target (a larger hit area for a small button). */
	public static void setTouchDelegate(final View delegate, final View target) {
		// Posted to run after layout, when the delegate's width and height are known; before that
		// they are 0.
		delegate.post(new Runnable() {
			@Override
			public void run() {
				// The rect is in the delegate's own coordinates, so it covers its whole area.
				delegate.setTouchDelegate(new TouchDelegate(new Rect(0, 0, delegate.getWidth(), delegate.getHeight()), target));
			}
		});
	}

	/**
	 * Copies a document with its pages (the title page too) as a new document, then reloads the
	 * lists; a failed copy is removed again. With notify, the result is shown.
	 */
	public static void copyDocument(DocumentListActivity activity, long docId, boolean notify) {
		DocumentModel model = new DocumentModel();
		DocumentInfo doc = model.getDocument(docId);
		// -1 means no copy, both when the document is missing and when adding it fails.
		long copyId = doc != null ? model.addDocument(doc) : -1;
		boolean copied = copyId >= 0;
		long titlePageId = -1;
		// copied is true only when doc was found, so doc is not null in the loop below.
		Cursor pages = copied ? model.getPageList(docId) : null;
		if (pages != null) {
			// The loop stops at the first page that fails to copy.
			while (copied && pages.moveToNext()) {
				long pageId = pages.getLong(pages.getColumnIndex("_id"));
				long newPageId = model.copyPage(pageId, copyId, 0);
				copied = newPageId >= 0;
				// The copy of the title page becomes the new document's title page; this stays -1
				// if the title page is not among the pages.
				if (pageId == doc.getTitlePageId()) {
					titlePageId = newPageId;
				}
			}
			pages.close();
		}
		if (copied) {
			// A title page that cannot be set also counts as a failed copy for the message.
			copied = model.setDocumentTitlePage(copyId, titlePageId);
		} else if (copyId >= 0) {
			// A partly copied document is removed, so no half copy is left.
			model.deleteDocument(copyId);
		}
		if (notify) {
			Toast.makeText(activity, copied ? OperationStatus.DOCUMENT_COPY_SUCCEEDED.getResId()
					: OperationStatus.ERROR_COPYING_DOCUMENT.getResId(), Toast.LENGTH_SHORT).show();
		}
		// The lists are reloaded even when nothing was copied.
		activity.reloadLists();
	}

	/** Ids of the document's pages in page order. */
	public static long[] getDocumentPageIds(long docId) {
		Cursor c = new DocumentModel().getPageList(docId);
		// Without a cursor, the result is an empty array.
		if (c == null)
			return new long[0];
		long[] ids = new long[c.getCount()];
		// moveToPosition returns false past the last row, which ends the loop.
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
			// One page in recognition makes the whole answer null, since its results are not
			// settled yet.
			if (TesseractPool.isProcessing(pageId))
				return null;
			OcrResults results = new OcrResults();
			results.setIsTitle(false);
			results.setPageID(pageId);
			// A page counts as recognised when its results have a file path. For pages 5, 7 and 9
			// with only 7 recognised, true gives {7} and false gives {5, 9}.
			if ((results.getFilePath() != null) == recognized)
				found[count++] = pageId;
		}
		// Trimmed to the pages that matched, in page order.
		return Arrays.copyOf(found, count);
	}

	/**
	 * Lets the user choose the language to recognise the document's pages in. An installed
	 * language starts recognition through the list; any other opens its download, after which the
	 * recognition starts.
	 */
	public static void showChooseOcrLanguage(final Activity activity, final DocumentListViewFragment list,
			final DocumentInfo docInfo, final LogHelper log, final long[] pages) {
		final InstalledOcrLanguages installed = new InstalledOcrLanguages();
		// There is one entry per language except UNDEFINED, so list position i is fromIndex(i).
		String[] names = new String[CommonPreferences.OCRLanguage.values().length - 1];
		for (int i = 0; i < names.length; i++) {
			CommonPreferences.OCRLanguage language = CommonPreferences.OCRLanguage.fromIndex(i);
			// CHINESE_SIMPLIFIED shows as "Chinese simplified".
			String name = language.name().charAt(0) + language.name().substring(1).toLowerCase().replace('_', ' ');
			names[i] = installed.hasLanguage(language.getValue()) ? name : activity.getString(R.string.ocr_language_to_download, name);
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.choose_ocr_language)
				.setSingleChoiceItems(names, docInfo.getRecognizedContentLang().getIndex(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes on the first choice; there is no confirm button.
						dialog.dismiss();
						// which is a list position, turned into the persistent id: position 0
						// gives ENGLISH, id 1.
						int langId = CommonPreferences.OCRLanguage.fromIndex(which).getValue();
						log.d("OCR language chosen: " + langId);
						if (installed.hasLanguage(langId)) {
							list.startOcrForDocument(docInfo, langId, pages);
						} else {
							Intent intent = new Intent(activity, PageDownloadAndInstallOcrLanguageActivity.class);
							intent.putExtra("OCR_LANGUAGE_PERSISTENT", langId);
							list.startOcrAfterDownload(intent, docInfo, langId, pages);
						}
					}
				})
				.show();
	}
}
