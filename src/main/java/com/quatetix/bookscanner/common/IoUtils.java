/*
 * Routes image picking and document export/save requests through an optional external file manager
 * app, the platform image chooser, or the app's own export dialogs. Picking starts with
 * browseWithFileCommander or createImagePickIntent, and the result comes back through
 * onImagePicked, which turns content, file and web URIs into paths with resolveImagePath. Exports
 * enter at export, pass feature and usage gates, may stop at an OCR prompt in runPendingExport,
 * then reach exportDocuments, which picks between install/use prompts, the external saver and
 * showExportDialog. Static fields carry the pending export and the pending saver request between
 * these calls and onActivityResult.
 */
package com.quatetix.bookscanner.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.quatetix.TargetConfig;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.controller.DocumentExportDialogFragment;
import com.quatetix.bookscanner.controller.ProgressTaskDialogFragment;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.config.BuildSettings;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.Random;

public class IoUtils {

    private static final LogHelper log = new LogHelper("IoUtils");

    /**
     * SAVE types count as saves in exportDocuments, which may route them to the external saver;
     * SHARE types always end in the in-app share dialog. EPUB_SAVE is exported through the
     * DOC-style bundle path with its own flag.
     */
    public enum ExportType {
        PDF_SHARE,
        PDF_SAVE,
        DOC_SHARE,
        DOC_SAVE,
        EPUB_SAVE
    }

    /**
     * Uses the same pick intent as the chooser but pins it to an explicit component of the
     * external file manager, so the result arrives under the caller's requestCode like any other
     * pick.
     */
    private static void launchFileBrowser(final Activity activity,
            int requestCode) {
        Intent intent = createImagePickIntent();
        // With an explicit class name the system does not resolve alternatives, so if that app is
        // missing startActivityForResult throws ActivityNotFoundException.
        intent.setClassName("com.fenlerel.fileman",
                "com.fenlerel.files.FileBrowser");
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, OperationStatus.APP_NOT_AVAILABLE.getResId(),
                    Toast.LENGTH_SHORT).show();
            // Falls back to the generic chooser after the toast, so the user still gets a picker
            // when the external browser cannot start.
            launchImageChooser(activity, requestCode);
        }
    }

    /**
     * Last-resort picker: wraps the pick intent in a system chooser titled with the select-picture
     * string; if no app can handle it, only a toast is shown and no result will arrive.
     */
    private static void launchImageChooser(final Activity activity,
            int requestCode) {
        Intent intent = createImagePickIntent();
        try {
            activity.startActivityForResult(Intent.createChooser(intent,
                    activity.getResources().getText(R.string.title_select_picture)), requestCode);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, OperationStatus.APP_NOT_AVAILABLE.getResId(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // Cooldown states: 1 uses File Commander without asking, 2 skips the File Commander prompt
    private static void exportDocuments(final Activity activity, final long[] ids,
            final ExportType type) {
        // Stays true unless one of the single-document save branches below has already opened a
        // prompt, the saver or the export dialog, so the final check opens the in-app dialog
        // exactly once.
        boolean launchDefaultBehavior = true;
        // A failed permission or state check from AppUtils ends the export here without any prompt
        // or dialog.
        if (!AppUtils.canExportDocuments(activity)) {
            return;
        }

        // Only save types can be redirected to the external saver; share types always fall through
        // to showExportDialog.
        boolean isSave = (type == ExportType.PDF_SAVE || type == ExportType.DOC_SAVE
                || type == ExportType.EPUB_SAVE);

        PackageManager pm = activity.getPackageManager();
        PackageInfo packageInfo = null;
        // The package lookup runs only for saves; NameNotFoundException leaves packageInfo null,
        // which marks the app as not installed.
        if (isSave) {
            try {
                packageInfo = pm.getPackageInfo("com.fenlerel.fileman", PackageManager.GET_RECEIVERS);
            } catch (PackageManager.NameNotFoundException ex) { }
        }

        // Install prompt branch: one document, a save, app missing, and AppUtils allows install
        // prompts. With several documents or prompts disallowed, control reaches the default
        // dialog at the end.
        if (isSave && (ids.length == 1) && packageInfo == null && AppUtils.canPromptAppInstall(activity)) {
            // The last argument is 15 * 24 * 60 * 60 * 1000 = 1,296,000,000 ms, i.e. 15 days; it
            // still fits in an int. The same key string is used by browseWithFileCommander, so
            // both flows share this install cooldown.
            final PromptCooldown cooldown = new PromptCooldown(
                    "FILE_COMMANDER_INSTALL", 2, 15 * 24 * 60 * 60 * 1000);
            // Starting at 2 means the AD_FREE flavor never reads the cooldown and always skips
            // this prompt.
            int cooldownState = 2;
            if (BuildSettings.flavor != TargetConfig.Flavor.AD_FREE) {
                cooldownState = cooldown.getState(activity);
            }

            // Any state other than 2 shows the install prompt; state 2 goes straight to the in-app
            // export dialog.
            if (cooldownState != 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.title_save_with_file_commander)
                        .setMessage(R.string.msg_install_file_commander_for_save)
                        .setNegativeButton(R.string.button_not_now,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // "Not now" continues the export through the app's own
                                        // dialog, so declining the install still saves the
                                        // document.
                                        showExportDialog(activity, ids,
                                                type);
                                    }
                                })
                        .setPositiveButton(R.string.button_install,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The install button only opens the market page; the
                                        // export itself is not carried out in this case, and a
                                        // missing market handler just shows a toast.
                                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                                .setData(Uri.parse(AppUtils
                                                        .getMarketUrl("com.fenlerel.fileman")));
                                        try {
                                            activity.startActivity(intent);
                                        } catch (ActivityNotFoundException ex) {
                                            Toast.makeText(activity, OperationStatus.APP_NOT_AVAILABLE.getResId(),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                AlertDialog dialog = builder.create();
                dialog.show();
                launchDefaultBehavior = false;

                // Recorded after show so the cooldown counts this appearance whichever button the
                // user later taps.
                cooldown.recordAsked(activity);
            } else {
                showExportDialog(activity, ids, type);
                launchDefaultBehavior = false;
            }
        }

        // Used-app branch, taken only when the app is installed; it cannot overlap the branch
        // above because that one needs packageInfo to be null.
        if (isSave && (ids.length == 1) && packageInfo != null) {
            final PromptCooldown cooldown = new PromptCooldown(
                    "FILE_COMMANDER_SAVE", 2, 15 * 24 * 60 * 60 * 1000);
            int cooldownState = 2;
            if (BuildSettings.flavor != TargetConfig.Flavor.AD_FREE) {
                cooldownState = cooldown.getState(activity);
            }

            // State 1 skips the prompt and goes directly to the external saver at the else below;
            // state 2 skips it and uses the in-app dialog.
            if (cooldownState != 1) {
                if (cooldownState != 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(R.string.title_save_with_file_commander)
                            .setMessage(R.string.msg_use_file_commander_for_save)
                            .setNegativeButton(R.string.button_just_once,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                                              public void onClick(
                                                                      DialogInterface dialog,
                                                                      int which) {
                                                                  // Clears the ask counter before launching so a
                                                                  // one-off use restarts the cooldown count.
                                                                  cooldown.resetTimesAsked(activity);
                                                                  IoUtils.saveWithFileSaver(activity, ids,
                                                                          type);
                                                              }
                                                          })
                            .setPositiveButton(R.string.button_always,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                                              public void onClick(
                                                                      DialogInterface dialog,
                                                                      int which) {
                                                                  // Stores the "always" choice and clears the counter,
                                                                  // then saves through the external app just as "just
                                                                  // once" does.
                                                                  cooldown.setAlways(activity, true);
                                                                  cooldown.resetTimesAsked(activity);
                                                                  IoUtils.saveWithFileSaver(activity, ids,
                                                                          type);
                                                              }
                                                          })
                            .setNeutralButton(R.string.button_not_now,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                                              public void onClick(
                                                                      DialogInterface dialog,
                                                                      int which) {
                                                                  // Neutral "not now" keeps the in-app export path
                                                                  // without touching the cooldown beyond the
                                                                  // recordAsked below.
                                                                  showExportDialog(activity, ids,
                                                                          type);
                                                              }
                                                          });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // Counts this prompt toward the cooldown right after showing it.
                    cooldown.recordAsked(activity);
                } else {
                    showExportDialog(activity, ids, type);
                }
            } else {
                saveWithFileSaver(activity, ids, type);
            }

            // Every path in this block has already started some UI, so the default dialog must not
            // open too.
            launchDefaultBehavior = false;
        }

        if (launchDefaultBehavior) {
            showExportDialog(activity, ids, type);
        }
    }

    /**
     * Picks images for requestCode through one of three routes: an install prompt for the external
     * file manager, its browser directly, or the system chooser. It mirrors the save logic in
     * exportDocuments, with launchImageChooser as the fallback in every declined or missing case.
     */
    public static void browseWithFileCommander(final Activity activity, final int requestCode) {
        PackageManager pm = activity.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo("com.fenlerel.fileman", PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException ex) { }
        // Not installed and prompts allowed gives the install prompt; installed gives the use
        // prompt; not installed with prompts disallowed drops to the plain chooser in the last
        // else.
        if (packageInfo == null && AppUtils.canPromptAppInstall(activity)) {
            final PromptCooldown cooldown = new PromptCooldown(
                    "FILE_COMMANDER_INSTALL", 2, 15 * 24 * 60 * 60 * 1000);
            // AD_FREE keeps state 2, so that flavor never sees the install prompt and goes to the
            // chooser.
            int cooldownState = 2;
            if (BuildSettings.flavor != TargetConfig.Flavor.AD_FREE) {
                cooldownState = cooldown.getState(activity);
            }

            if (cooldownState != 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.title_browse_with_file_commander)
                        .setMessage(R.string.msg_install_file_commander)
                        .setNegativeButton(R.string.button_not_now,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        launchImageChooser(activity, requestCode);
                                    }
                                })
                        .setPositiveButton(R.string.button_install,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Tries the market app first; on ActivityNotFoundException
                                        // it retries with the market web URL, and a second failure
                                        // is only printed. No picker is opened after this button.
                                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                                .setData(Uri.parse(AppUtils
                                                        .getMarketUrl("com.fenlerel.fileman")));

                                        try {
                                            activity.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            intent = new Intent(
                                                    Intent.ACTION_VIEW)
                                                    .setData(Uri
                                                            .parse(AppUtils
                                                                    .getMarketWebUrl("com.fenlerel.fileman")));
                                            try {
                                                activity.startActivity(intent);
                                            } catch (ActivityNotFoundException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                });

                AlertDialog dialog = builder.create();
                dialog.show();

                cooldown.recordAsked(activity);
            } else {
                launchImageChooser(activity, requestCode);
            }
        } else if (packageInfo != null) {
            // Uses a separate browse cooldown key, so choices here do not affect the save prompt.
            final PromptCooldown cooldown = new PromptCooldown(
                    "FILE_COMMANDER_BROWSE", 2, 15 * 24 * 60 * 60 * 1000);
            int cooldownState = 2;
            if (BuildSettings.flavor != TargetConfig.Flavor.AD_FREE) {
                cooldownState = cooldown.getState(activity);
            }

            // State 1 opens the external browser without asking, state 2 uses the system chooser,
            // and any other state shows the three-button prompt.
            if (cooldownState != 1) {
                if (cooldownState != 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(R.string.title_browse_with_file_commander)
                            .setMessage(R.string.msg_use_file_commander)
                            .setNegativeButton(R.string.button_just_once,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                                              public void onClick(
                                                                      DialogInterface dialog,
                                                                      int which) {
                                                                  // Resets the ask count, then opens the external
                                                                  // browser, which itself falls back to the chooser if
                                                                  // it cannot start.
                                                                  cooldown.resetTimesAsked(activity);
                                                                  launchFileBrowser(activity, requestCode);
                                                              }
                                                          })
                            .setPositiveButton(R.string.button_always,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                                              public void onClick(
                                                                      DialogInterface dialog,
                                                                      int which) {
                                                                  // Records "always" before launching, then behaves
                                                                  // like "just once".
                                                                  cooldown.setAlways(activity, true);
                                                                  cooldown.resetTimesAsked(activity);
                                                                  launchFileBrowser(activity, requestCode);
                                                              }
                                                          })
                            .setNeutralButton(R.string.button_not_now,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                                              public void onClick(
                                                                      DialogInterface dialog,
                                                                      int which) {
                                                                  // "Not now" keeps the user in the standard chooser.
                                                                  launchImageChooser(activity, requestCode);
                                                              }
                                                          });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // Counted after showing, independent of which button is tapped.
                    cooldown.recordAsked(activity);
                } else {
                    launchImageChooser(activity, requestCode);
                }
            } else {
                launchFileBrowser(activity, requestCode);
            }
        } else {
            launchImageChooser(activity, requestCode);
        }
    }

    /**
     * EXTRA_ALLOW_MULTIPLE is an API 18 extra, hence the annotation; on older systems the flag is
     * simply not set and the picker returns a single item.
     */
    @TargetApi(18)
    public static Intent createImagePickIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        if (AppUtils.supportsMultiplePick()) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        return intent;
    }

    /**
     * Handles a pick result: on RESULT_OK it resolves the picked items to paths and starts an
     * import into documentInfo, returning true only when an import was started. Cancellation is
     * silent; any other result code gets an error toast.
     */
    public static boolean onImagePicked(Activity activity,
            DocumentInfo documentInfo, int resultCode, Intent result) {
        boolean startedProgress = false;
        if (resultCode == Activity.RESULT_OK) {
            // May return null, or an array with null entries when some items could not be
            // resolved; only a null or empty array is treated as a failure here.
            String[] filenames = extractPickedPaths(activity, result);
            if (filenames != null && filenames.length > 0) {
                boolean notify = true;
                boolean referenced = false;
                // Only the first entry decides between referenced and copied import, so a mixed
                // selection is imported entirely in the mode of its first item.
                Uri uri = Uri.parse(filenames[0]);
                // A content string here means resolveImagePath found no usable path; querying
                // _data again tells whether the provider exposes a non-file location.
                if ((uri.getScheme() != null) && uri.getScheme().equals("content")) {
                    String path = queryDataColumn(activity, uri);
                    if (!TextUtils.isEmpty(path)) {
                        // A _data value with a scheme other than none, file, ftp, http or https
                        // (for example another content URI) marks the selection as referenced.
                        if (!isSupportedScheme(path)) {
                            referenced = true;
                        }
                    }
                }
                // Empty or missing _data leaves referenced false, so the content URI strings go to
                // importImages.
                if (referenced) {
                    AppUtils.importReferencedImages(activity, documentInfo, filenames, notify);
                } else {
                    AppUtils.importImages(activity, documentInfo, filenames, notify);
                }
                startedProgress = true;
            } else {
                Toast.makeText(activity, OperationStatus.ERROR_EXTRACTING_IMAGE.getResId(),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            Toast.makeText(activity,
                    OperationStatus.ERROR_STARTING_EXTERNAL_ACTIVITY.getResId(),
                    Toast.LENGTH_SHORT).show();
        }

        return startedProgress;
    }

    /**
     * Request code of the outstanding external-saver launch; -1 means none is pending.
     * onActivityResult compares against it and resets it after a match, so a result is handled
     * only once.
     */
    private static int pendingRequestCode = -1;

    /**
     * Documents to export once the saver returns. Starting another save before the result arrives
     * overwrites these fields and the earlier result no longer matches.
     */
    private static long[] pendingDocumentIds;

    /**
     * Export type for the pending saver request; onActivityResult reads it to set the DOC or EPUB
     * flag. It is not cleared after use.
     */
    private static ExportType pendingExportType;

    /**
     * Opens the external file manager's save activity so the user picks a destination; the real
     * export starts only later in onActivityResult, using the static pending fields set here.
     */
    private static void saveWithFileSaver(final Activity activity, final long[] ids,
            final ExportType exportType) {
        // Stops before any launch when AppUtils reports the documents cannot be processed now.
        if (AppUtils.isDocumentTaskBlocked(activity, ids)) {
            return;
        }

        // The suggested file name comes from the document only for a single selection; several
        // documents, or an id with no stored document, keep the literal default.
        String preferredName = "Untitled";
        if (ids.length == 1) {
            DocumentInfo documentInfo = new DocumentModel().getDocument(ids[0]);
            if (documentInfo != null) {
                preferredName = documentInfo.getName();
            }
        }

        Intent intent = new Intent();
        // Extras are read by the external saver: a starting location, an integer mode and, below,
        // the suggested name and extension.
        intent.setComponent(new ComponentName("com.fenlerel.fileman", "com.fenlerel.office.FileSaver"));
        intent.putExtra("path", "root://");
        intent.putExtra("mode", 1);
        // nextInt(1000) gives 0 to 999 and 4 * 1024 adds 4096, so the code falls in 4096 to 5095.
        // Callers must pass results with other codes to onActivityResult unchanged so this one can
        // be matched.
        pendingRequestCode = (new Random()).nextInt(1000) + 4 * 1024;

        pendingDocumentIds = ids;
        pendingExportType = exportType;

        // DOC_SAVE maps to doc and EPUB_SAVE overrides to epub; every other type, including the
        // share types, gets pdf.
        String extension = (exportType == ExportType.DOC_SAVE) ? "doc" : "pdf";
        if (exportType == ExportType.EPUB_SAVE)
            extension = "epub";
        intent.putExtra("name", preferredName);
        intent.putExtra("extension", extension);

        try {
            activity.startActivityForResult(intent, pendingRequestCode);
        } catch (Throwable ex) {
            Toast.makeText(activity, "Error while trying to find activity", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Opens the in-app DocumentExportDialogFragment for the given documents, passing the output
     * format through the argument bundle. The path check inside the start helpers runs again here.
     */
    private static void showExportDialog(final Activity activity, final long[] ids,
            final ExportType type) {
        String dialogTag = null;
        // The fragment tag separates save from share: all SAVE types use the export tag and both
        // SHARE types the share tag.
        switch (type) {
            case PDF_SAVE:
                dialogTag = "DOCUMENT_EXPORT";
                break;
            case PDF_SHARE:
                dialogTag = "DOCUMENT_SHARE";
                break;
            case DOC_SAVE:
            case EPUB_SAVE:
                dialogTag = "DOCUMENT_EXPORT";
                break;
            case DOC_SHARE:
                dialogTag = "DOCUMENT_SHARE";
                break;
        }

        // PDF is the default format, so PDF types need no extra flags and go through
        // startDocumentTask.
        if ((type == ExportType.PDF_SAVE) || (type == ExportType.PDF_SHARE)) {
            startDocumentTask(activity, ids, new DocumentExportDialogFragment(), dialogTag, true);
        } else {
            // Non-PDF exports add a format flag; DOC_SHARE gets no flag at all, so only DOC_SAVE
            // and EPUB_SAVE are marked here.
            Bundle bundle = new Bundle();
            if (type == ExportType.DOC_SAVE) {
                bundle.putBoolean("SAVE_AS_DOC", true);
            }
            if (type == ExportType.EPUB_SAVE) {
                bundle.putBoolean("SAVE_AS_EPUB", true);
            }
            startDocumentTaskWithBundle(activity, ids, new DocumentExportDialogFragment(),
                    dialogTag, true, bundle);
        }
    }

    /**
     * Turns a picked image URI into a local file path, a downloaded temp file path, or the URI
     * string itself. It returns null for a null URI or an unhandled scheme, and throws
     * SecurityException when the resulting file exists but cannot be read.
     */
    public static String resolveImagePath(Context context, Uri uri) {
        String fileName = null;

        if (uri != null) {
            // A URI without a scheme is tried as a full URL string. A plain path makes new URL
            // throw MalformedURLException, which is logged while fileName keeps the raw path.
            if (uri.getScheme() == null) {
                fileName = uri.getPath();
                try {
                    // java.net.URL needs a known protocol, so only strings such as file:, ftp: or
                    // http(s): get past this line.
                    URL url = new URL(fileName);
                    String scheme = url.getProtocol();
                    if ("file".equals(scheme)) {
                        fileName = url.getPath();
                    } else if ("ftp".equals(scheme) || "http".equals(scheme) || "https".equals(scheme)) {
                        // Web and FTP images are downloaded into a temp file so callers always get
                        // a local path; on a download failure the catch blocks below log it and
                        // fileName keeps the URL string.
                        File tmp = AppUtils.createTempImageFile(context);
                        AppUtils.downloadToFile(url, tmp);
                        fileName = tmp.getAbsolutePath();
                    }
                } catch (MalformedURLException ex) {
                    // Each catch only logs, so a failure never propagates and fileName keeps
                    // whatever value it had before the failing step.
                    log.e("Error parsing image URL", ex);
                } catch (SocketTimeoutException ex) {
                    log.e("Timeout while downloading an image");
                } catch (IOException ex) {
                    log.e("IO exception while downloading an image", ex);
                }
            } else if (uri.getScheme().equals("content")) {
                // Content URIs are resolved through the provider's _data column; an empty result
                // or a non-file scheme returns the URI string right away and skips the readability
                // check below.
                fileName = queryDataColumn(context, uri);
                if (TextUtils.isEmpty(fileName) || !isSupportedScheme(fileName)) {
                    // No usable file path, keep the content Uri itself
                    return uri.toString();
                }
            } else if (uri.getScheme().equals("file")) {
                // File URIs map straight to their path. Schemes other than none, content and file
                // leave fileName null.
                fileName = uri.getPath();
            }
        }

        // The check applies only when AppUtils enables it, and only to a path that names an
        // existing regular file; missing files and directories pass through unchanged.
        if (AppUtils.shouldCheckReadable()) {
            if (fileName != null) {
                File file = new File(fileName);
                if (file.isFile() && !file.canRead()) {
                    throw new SecurityException("Image " + fileName +
                            " is not readable (probably insufficient permissions)");
                }
            }
        }

        return fileName;
    }

    /**
     * Reads the _data column of the first row for uri and returns it, unwrapping file URIs to
     * plain paths. It returns null when there is no cursor, the provider throws, the column is
     * absent or the value is null.
     */
    private static String queryDataColumn(Context context, Uri uri) {
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            // Projection, selection and sort are minimal; every exception type listed below is
            // printed and mapped to a null result.
            Cursor cursor = context.getContentResolver().query(uri, projection,
                    null, null, null);
            if (cursor != null) {
                String path = null;
                // Only the first row is read; an empty cursor leaves path null.
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(projection[0]);
                    if (index >= 0) {
                        path = cursor.getString(index);
                    }
                }
                // The cursor is closed before the string is post-processed, so path no longer
                // depends on it.
                cursor.close();

                if ((path != null) && !path.isEmpty() && (path.indexOf(':') >= 0)) {
                    Uri uriData = Uri.parse(path);
                    if ("file".equalsIgnoreCase(uriData.getScheme())) {
                        path = uriData.getPath();
                    }
                }

                return path;
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (UnsupportedOperationException ex) {
            ex.printStackTrace();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private static boolean isSupportedScheme(String fileName) {
        Uri path = Uri.parse(fileName);
        String scheme = path.getScheme();
        if (scheme == null
                || "file".equals(scheme)
                || "ftp".equals(scheme)
                || "http".equals(scheme)
                || "https".equals(scheme)
                ) {
            return true;
        }

        return false;
    }

    /**
     * Export request held between export and runPendingExport, so the deferred Runnable given to
     * handleLockedFeature can run it later. Only one export can be pending; a new export call
     * replaces these fields.
     */
    private static Activity pendingActivity;

    private static long[] pendingSelection;

    private static ExportType pendingType;

    private static FrameCallback pendingListener;

    /**
     * Runs the stored export once: a null activity means nothing is pending and the call returns.
     * It either exports directly or first decides whether to run OCR, based on the stored OCR
     * dialog mode.
     */
    private static void runPendingExport() {
        Activity activity = pendingActivity;
        if (activity == null) return;

        final long[] ids = pendingSelection;
        ExportType type = pendingType;
        FrameCallback listener = pendingListener;

        // Clearing the activity makes a repeated call return at the null check, so the export runs
        // at most once per export call. The type field is left as is.
        pendingActivity = null;
        pendingSelection = null;
        pendingListener = null;

        // The OCR step applies only to a single PDF export that has a listener; several documents,
        // a missing listener and all DOC or EPUB types export without recognition.
        if ((ids.length > 1) || (listener == null)
                || type == ExportType.EPUB_SAVE
                || type == ExportType.DOC_SAVE
                || type == ExportType.DOC_SHARE
                ) {
            exportDocuments(activity, ids, type);
        } else {
            // OCR dialog modes: 1 and 2 ask, 3 always recognizes,
            // 4 skips asking until two weeks after "not now"
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // A missing preference counts as mode 2, so a first export asks about OCR.
            int ocrState = prefs.getInt("ASK_FOR_OCR_DIALOG_MODE", 2);
            if (ocrState == 4) {
                long dateTime = prefs
                        .getLong("ASK_FOR_OCR_DIALOG_LAST_NOT_NOW_DATE", 0);
                // A stored date of 0 skips the expiry check, so mode 4 stays in place and the
                // final else exports without asking.
                if (dateTime != 0) {
                    Date laterDate = new Date();
                    long dateDiff = laterDate.getTime() - dateTime;
                    // 1000 * 60 * 60 * 24 * 14 = 1,209,600,000 ms, still within int range. A "not
                    // now" more than 14 days old drops the mode back to 2 and the dialog is shown
                    // again.
                    if (dateDiff > (1000 * 60 * 60 * 24 * 14)) {
                        // 2 weeks
                        ocrState = 2;
                    }
                }
            }

            if (ocrState == 3) {
                runRecognitionExport(activity, listener, ids, type);
            } else if (ocrState == 2 || ocrState == 1) {
                // A non-null empty array means no page needs recognition, so the export goes
                // ahead; null or a non-empty array leads to the dialog, and null is reported later
                // by runRecognitionExport.
                long[] recognizedPages = AppUtils.getPagesToRecognize(ids[0]);
                if ((recognizedPages != null) && (recognizedPages.length <= 0)) {
                    exportDocuments(activity, ids, type);
                } else {
                    // The mode at dialog time decides what "not now" writes; copied into a final
                    // local for the listener.
                    final int initialMode = ocrState;
                    DialogInterface.OnClickListener onClickListener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences prefs = PreferenceManager
                                            .getDefaultSharedPreferences(activity);

                                    // "Not now" exports without OCR and steps the mode: 2 becomes
                                    // 1, and 1 becomes 4 with the current time, so the second
                                    // refusal in a row silences the dialog for 14 days.
                                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                                        exportDocuments(activity, ids, type);
                                        if (initialMode == 1) {
                                            prefs.edit()
                                                    .putInt(
                                                            "ASK_FOR_OCR_DIALOG_MODE",
                                                            4)
                                                    .putLong(
                                                            "ASK_FOR_OCR_DIALOG_LAST_NOT_NOW_DATE",
                                                            new Date().getTime())
                                                    .commit();
                                        } else {
                                            prefs.edit()
                                                    .putInt(
                                                            "ASK_FOR_OCR_DIALOG_MODE",
                                                            1)
                                                    .commit();
                                        }
                                        dialog.dismiss();
                                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        // "Just once" runs recognition and resets the mode to 2,
                                        // so the next export asks again.
                                        runRecognitionExport(activity, listener, ids, type);
                                        prefs.edit()
                                                .putInt("ASK_FOR_OCR_DIALOG_MODE",
                                                        2)
                                                .commit();
                                        dialog.dismiss();
                                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // "Always" runs recognition and stores mode 3, so later
                                        // exports recognize without asking.
                                        runRecognitionExport(activity, listener, ids, type);
                                        prefs.edit()
                                                .putInt("ASK_FOR_OCR_DIALOG_MODE",
                                                        3)
                                                .commit();
                                        dialog.dismiss();
                                    }
                                }
                            };
                    showOcrDialog(activity, onClickListener);
                }
            } else {
                // Mode 4 still within its 14 days, or any unknown value, exports directly.
                exportDocuments(activity, ids, type);
            }

        }
    }

    /**
     * For PDF types, reports the first document to the listener for recognition when pages need
     * it, exports directly when none do, and shows a toast when the page list is null. Other types
     * do nothing, but runPendingExport never sends them here.
     */
    private static void runRecognitionExport(Activity activity, FrameCallback listener, long[] ids,
            ExportType type) {
        long[] recognizedPages = AppUtils.getPagesToRecognize(ids[0]);
        if ((type == ExportType.PDF_SAVE) || (type == ExportType.PDF_SHARE)) {
            boolean isSave = (type == ExportType.PDF_SAVE);
            if (recognizedPages != null) {
                if (recognizedPages.length > 0) {
                    // Passes 2 for a save and 3 for a share; the export then continues through the
                    // listener instead of exportDocuments.
                    listener.onFrame(ids[0], isSave ? 2 : 3);
                } else {
                    exportDocuments(activity, ids, type);
                }
            } else {
                // A null page list leads only to a toast, so neither recognition nor the export
                // runs.
                if (isSave) {
                    Toast.makeText(activity, R.string.cannot_save_pdf_document_in_recognition,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.cannot_share_pdf_document_in_recognition,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * getClipData is an API 16 method, hence the annotation. Returns the resolved paths of all
     * picked items, or null when nothing resolvable came back.
     */
    @TargetApi(16)
    public static String[] extractPickedPaths(Context context, Intent data) {
        String[] filenames = null;
        boolean multiple = false;
        if (AppUtils.supportsMultiplePick()) {
            // Multiple selections arrive as ClipData; when it is present the single data URI is
            // ignored.
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                multiple = true;
                int count = clipData.getItemCount();
                filenames = new String[count];
                for (int i = 0; i < count; i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    // Unresolvable items stay as null entries, so the array length always equals
                    // the ClipData item count.
                    String filename = resolveImagePath(context, uri);
                    filenames[i] = filename;
                }
            }
        }

        // Single pick: a null path from resolveImagePath leaves the whole result null, which
        // onImagePicked reports as an extraction error.
        if (!multiple) {
            Uri uri = data.getData();
            String filename = resolveImagePath(context, uri);
            if (filename != null) {
                filenames = new String[1];
                filenames[0] = filename;
            }
        }
        return filenames;
    }

    /**
     * Shows task as a dialog fragment with the selected ids under the DOCUMENTS argument key,
     * tagged with action. Null or empty selections, and blocked documents when verifyPath is set,
     * return without showing anything.
     */
    public static void startDocumentTask(Activity activity, long[] selected,
            ProgressTaskDialogFragment task, String action, boolean verifyPath) {
        if (selected == null || selected.length <= 0)
            return;
        if (verifyPath && AppUtils.isDocumentTaskBlocked(activity, selected)) {
            return;
        }
        int N = selected.length;
        log.d("startDocumentProgressTask: action=" + action + ", number of selected positions=" + N);
        Bundle bundle = new Bundle();
        bundle.putLongArray("DOCUMENTS", selected);
        task.setArguments(bundle);
        // show throws IllegalStateException once the activity has saved its state; the exception
        // is swallowed and the task is not shown.
        try {
            task.show(activity.getFragmentManager(), action);
        } catch (IllegalStateException ex) {
        }
    }

    /**
     * Same as startDocumentTask but adds the ids to the caller's bundle, so extra flags such as
     * the DOC or EPUB format travel with them. Here an IllegalStateException from show reaches the
     * caller.
     */
    private static void startDocumentTaskWithBundle(Activity activity, long[] selected,
            ProgressTaskDialogFragment task, String action, boolean verifyPath, Bundle bundle) {
        if (selected == null || selected.length <= 0)
            return;
        if (verifyPath && AppUtils.isDocumentTaskBlocked(activity, selected)) {
            return;
        }
        int N = selected.length;
        log.d("startDocumentProgressTask: action=" + action + ", number of selected positions=" + N);
        bundle.putLongArray("DOCUMENTS", selected);
        task.setArguments(bundle);
        task.show(activity.getFragmentManager(), action);
    }

    /**
     * Must be called from the host activity's result handler; returns true only when requestCode
     * matches the pending external-saver request. On a successful result with a usable destination
     * it starts the export dialog with the saved name, path and format.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {
        boolean processed = false;

        if (requestCode == pendingRequestCode) {
            processed = true;
            // Pending code and ids are cleared before the result is checked, so a cancelled or
            // failed save also ends the pending request.
            pendingRequestCode = -1;
            long[] ids = pendingDocumentIds;
            pendingDocumentIds = null;

            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uriResult = data.getData();
                String mime = data.getType();
                String name = data.getStringExtra("name");
                String ext = data.getStringExtra("extension");
                String path = data.getStringExtra("path");
                log.d("Got Uri: " + (uriResult == null ? "(null)" : uriResult) + " path:" +
                        (path == null ? "(null)" : path)
                        + " mime:" + (mime == null ? "(null)" : mime) +
                        " name:" + (name == null ? "(null)" : name)
                        + " ext:" + (ext == null ? "(null)" : ext));
                if (path == null && uriResult != null) {
                    String uri = uriResult.toString();
                    if (name != null && uri.endsWith(name)) {
                        uri = uri.substring(0, uri.length() - name.length());
                    }
                    if (uri.endsWith("/")) {
                        uri = uri.substring(0, uri.length() - 1);
                    }
                    path = uri;
                }
                // An empty path, or ids missing after a reset, ends handling with no export,
                // though the result still counts as processed.
                if (path != null && !path.isEmpty()) {
                    if (ids != null && ids.length > 0) {
                        DocumentExportDialogFragment task = new DocumentExportDialogFragment();
                        String action = "DOCUMENT_EXPORT";
                        log.d("startDocumentProgressTask: action=" + action
                                + ", number of selected positions=" + ids.length);
                        Bundle bundle = new Bundle();
                        bundle.putLongArray("DOCUMENTS", ids);
                        bundle.putString("SAVE_AS_NAME", name);

                        // The format comes from the type stored at launch; PDF needs no flag.
                        if (pendingExportType == ExportType.DOC_SAVE) {
                            bundle.putBoolean("SAVE_AS_DOC", true);
                        }
                        if (pendingExportType == ExportType.EPUB_SAVE) {
                            bundle.putBoolean("SAVE_AS_EPUB", true);
                        }

                        // Plain file locations are passed as a filesystem path; any other form
                        // keeps the raw string and sets the external-save flag, so the fragment
                        // writes through the external app.
                        Uri pathUri = Uri.parse(path);
                        if (uriResult != null && "file".equals(uriResult.getScheme()) &&
                                pathUri != null && "file".equals(pathUri.getScheme())) {
                            bundle.putString(
                                    "SAVE_AS_PATH", pathUri.getPath());
                        } else {
                            bundle.putBoolean(
                                    "SAVE_WITH_FILE_COMMANDER",
                                    true);
                            bundle.putString("SAVE_AS_PATH", path);
                        }
                        task.setArguments(bundle);
                        task.show(activity.getFragmentManager(), action);
                    }
                }
            }
        }

        // False lets the caller route other request codes to its own handling.
        return processed;
    }

    /**
     * Stores an OCR dialog mode chosen elsewhere. Mode 4 also zeroes the not-now date, and
     * runPendingExport then never expires it back to 2, so the dialog stays off.
     */
    public static void saveOcrDialogMode(SharedPreferences prefs, int which) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("ASK_FOR_OCR_DIALOG_MODE", which);
        if (which == 4) {
            edit.putLong("ASK_FOR_OCR_DIALOG_LAST_NOT_NOW_DATE", 0);
        }
        edit.commit();
    }

    /**
     * Entry point for all exports. It stores the request in the pending fields, applies the DOC
     * page-usage limit or the locked-feature check, then runs runPendingExport at once or lets the
     * locked-feature handler run it later. A null activity is ignored.
     */
    public static void export(ExportType exportType, Activity activity, long[] ids, FrameCallback listener) {
        if (activity == null)
            return;

        boolean limitsFeature = false;
        int usagePages = 0;
        String featureClass = null;
        // EPUB_SAVE shares the DOC save feature key, and both DOC types and EPUB are the only ones
        // counted toward the page limit.
        switch (exportType) {
            case PDF_SAVE:
                featureClass = "FEATURE_PDF_SAVE";
                break;
            case PDF_SHARE:
                featureClass = "FEATURE_PDF_SHARE";
                break;
            case DOC_SAVE:
            case EPUB_SAVE:
                featureClass = "FEATURE_DOC_SAVE";
                limitsFeature = true;
                break;
            case DOC_SHARE:
                featureClass = "FEATURE_DOC_SHARE";
                limitsFeature = true;
                break;
        }

        // Stored before any gate so the Runnable below and a later runPendingExport see this
        // request.
        pendingActivity = activity;
        pendingSelection = ids;
        pendingType = exportType;
        pendingListener = listener;

        // Limited types only go through the usage check; PDF types only go through
        // handleLockedFeature, which may keep the Runnable and run it later. A true return from
        // either handler stops this call.
        if (limitsFeature) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(pendingActivity);
            // The stored usage plus the page counts of the selected documents. For example a
            // stored 10 and documents of 3 and 4 pages give 17. The sum is only compared here, not
            // written back.
            usagePages = prefs.getInt("DOC_EXPORT_PAGE_USAGE_KEY", 0);
            DocumentModel documentModel = new DocumentModel();
            for (int i = 0; i < ids.length; ++i) {
                usagePages += documentModel.getNumPages(ids[i]);
            }

            if ((usagePages > 9999993) && AppUtils.handleExportLimit(activity)) {
                return;
            }
        }

        else if (AppUtils.handleLockedFeature(activity, featureClass, new Runnable() {
            @Override
            public void run() {
                // Runs the stored request when the locked-feature handler decides to continue.
                runPendingExport();
            }
        })) {
            return;
        }

        // Reached when no gate stopped the export; the pending request runs now.
        runPendingExport();
    }

    /**
     * Shows the OCR question with three buttons sharing one listener, which tells them apart by
     * the which argument: negative is "just once", neutral "not now", positive "always".
     */
    private static boolean showOcrDialog(Activity activity,
            DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder askForOcrDialogBuilder = new AlertDialog.Builder(activity);
        askForOcrDialogBuilder.setTitle(R.string.title_add_text_layer);
        askForOcrDialogBuilder.setMessage(R.string.ocr_to_add_text_layer);
        askForOcrDialogBuilder.setNegativeButton(R.string.button_just_once, onClickListener);
        askForOcrDialogBuilder.setNeutralButton(R.string.button_not_now, onClickListener);
        askForOcrDialogBuilder.setPositiveButton(R.string.button_always, onClickListener);

        AlertDialog dialog = askForOcrDialogBuilder.create();
        dialog.show();
        // Always returns false, and the caller ignores the result.
        return false;
    }
}
