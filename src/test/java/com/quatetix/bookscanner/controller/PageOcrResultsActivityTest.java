package com.quatetix.bookscanner.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quatetix.bookscanner.Background;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.TestImages;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.CommonPreferences.OCRLanguage;
import com.quatetix.bookscanner.common.FileUtils;
import com.quatetix.bookscanner.common.util.OcrResults;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;
import com.quatetix.stubs.OcrLanguageServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageOcrResultsActivityTest {
    /**
     * The exact text the screen shows. Regions on a page are split by a blank line, and pages by
     * one more CRLF, as the text left after a region is deleted also shows. The spell-check tests
     * expect "Thsi" and "secnd" to be flagged.
     */
    private static final String TEXT = "Thsi is the first page\r\n\r\na note in the margin\r\n\r\nand the secnd one\r\n";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final DocumentModel model = new DocumentModel();
    private long doc;
    private final long[] pages = new long[2];
    private PageOcrResultsActivity activity;
    private final AtomicInteger runningTasks = new AtomicInteger();

    /** A document of two recognised pages (the first one in two regions). */
    @Before
    public void recognisedDocument() throws IOException {
        DocumentInfo info = new DocumentInfo();
        info.setName("Notes");
        doc = model.addDocument(info);
        for (int i = 0; i < pages.length; i++) {
            pages[i] = model.addPage(doc, TestImages.jpeg(tmp.getRoot(), "p" + i + ".jpg", 400, 300).getPath(),
                    false, new PageProperties(model.getDocument(doc)));
        }
        OcrResultFiles.write(pages[0], new String[] { "Thsi is the first page" }, new String[] { "a note in the margin" });
        OcrResultFiles.write(pages[1], new String[] { "and the secnd one" });
    }

    private void start() {
        Intent intent = new Intent(app, PageOcrResultsActivity.class).putExtra("OCR_RESULTS_PAGE_IDS", pages)
                .putExtra("OCR_RESULTS_PAGE_LANGUAGES", new String[] { "eng", "eng" })
                .putExtra("DOCUMENT_OR_PAGE_NAME", "Notes");
        activity = Robolectric.buildActivity(PageOcrResultsActivity.class, intent).setup().get();
    }

    private String shownText() {
        return ((TextView) activity.findViewById(R.id.editTextORCedResults)).getText().toString();
    }

    /** AsyncTasks run one after the other on a background thread, as AsyncTask.execute runs them. */
    @Before
    public void countedTasks() {
        ExecutorService serial = Executors.newSingleThreadExecutor();
        // The count goes up before the task is queued, so finishBackgroundWork cannot see zero
        // between submitting a task and its start.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            // One thread keeps the tasks in submission order.
            serial.execute(() -> {
                try {
                    task.run();
                } finally {
                    // The count drops in finally, so a task that throws does not leave the waiting
                    // tests stuck.
                    runningTasks.decrementAndGet();
                }
            });
        });
    }

    /** Waits until the AsyncTasks have run and reported back. */
    private void finishBackgroundWork() {
        // A zero task count alone is not enough: the tasks report back through the main looper, so
        // that has to be idle too.
        Background.await(() -> runningTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The one-time dialog before the first use of a feature: Continue. */
    private static void continueFeatureDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, so the feature starts before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String pageText(long pageId) {
        OcrResults results = new OcrResults();
        results.setPageID(pageId);
        // Fails the test if the page has no readable results.
        assertTrue(results.load(null));
        return String.join("|", results.getText());
    }

    @Test
    public void showsTheTextOfAllPages() {
        start();
        assertEquals(TEXT, shownText());
    }

    @Test
    public void saveAsTextWritesTheTextWithAByteOrderMark() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File documents = new File(AppUtils.getDefaultExportFolder());
        documents.mkdirs();
        start();
        shadowOf(activity).clickMenuItem(R.id.ocrResultsSave);
        continueFeatureDialog();
        // A fragment added by a pending transaction is not listed until the transaction has run.
        activity.getFragmentManager().executePendingTransactions();
        DirectoryChooserFragment chooser = null;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof DirectoryChooserFragment) {
                chooser = (DirectoryChooserFragment) f;
            }
        }
        // The file is expected in the default export folder, so confirming at once must pick that
        // folder. If no chooser opened, this throws and fails the test.
        chooser.getView().findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();

        byte[] text = TEXT.getBytes(UTF_8);
        byte[] expected = new byte[text.length + 3];
        // The UTF-8 byte order mark, so the file is 3 bytes longer than the text.
        expected[0] = (byte) 0xEF;
        expected[1] = (byte) 0xBB;
        expected[2] = (byte) 0xBF;
        System.arraycopy(text, 0, expected, 3, text.length);
        assertArrayEquals(expected, Files.readAllBytes(new File(documents, "Notes.txt").toPath()));
        assertEquals("Text saved to Documents", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAsTextAsksForStorageAccessFirst() {
        start();
        shadowOf(activity).clickMenuItem(R.id.ocrResultsSave);
        continueFeatureDialog();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The same request code is passed back to onRequestPermissionsResult below.
        assertEquals(2, request.requestCode);
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Both the read and the write permission are asked for.
        assertEquals(2, asked.length);
        PageOcrResultsFragment fragment = (PageOcrResultsFragment) activity.getFragmentManager()
                .findFragmentById(R.id.fragmentContainer);

        // refused at once (no question was shown): the user is sent to the settings
        fragment.onRequestPermissionsResult(2, asked,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        assertEquals(app.getString(R.string.permission_denied_settings), ShadowToast.getTextOfLatestToast());
        // allowed: the folder chooser opens
        fragment.onRequestPermissionsResult(2, asked,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DirectoryChooserFragment));
    }

    @Test
    public void shareSendsTheTextWithTheFirstLineAsSubject() {
        start();
        shadowOf(activity).clickMenuItem(R.id.ocrResultsShare);
        continueFeatureDialog();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Thsi is the first page", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void copyPutsTheTextOnTheClipboardAndAsksOnlyBeforeTheFirstUse() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        start();
        shadowOf(activity).clickMenuItem(R.id.ocrResultsCopy);
        // Nothing is copied until the feature dialog is continued.
        assertFalse(clipboard.hasPrimaryClip());
        continueFeatureDialog();
        assertEquals(TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.ocr_text_copied), ShadowToast.getTextOfLatestToast());

        Dialog featureDialog = ShadowDialog.getLatestDialog();
        clipboard.clearPrimaryClip();
        shadowOf(activity).clickMenuItem(R.id.ocrResultsCopy);
        // The latest dialog is still the first one, so the second copy shows no dialog and copies
        // at once.
        assertEquals(featureDialog, ShadowDialog.getLatestDialog());
        assertEquals(TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The suggestion shown as the word, among those the dialog shows. */
    private static TextView suggestion(View dialog, String word) {
        for (int id : new int[] { R.id.suggestion1, R.id.suggestion2, R.id.suggestion3, R.id.suggestion4 }) {
            TextView view = (TextView) dialog.findViewById(id);
            if (word.contentEquals(view.getText())) {
                return view;
            }
        }
        throw new AssertionError(word + " is not suggested");
    }

    @Test
    public void spellCheckWithTheDownloadedWordListShowsTheWrongWordsAndCorrectsThePage() throws IOException {
        // The word list comes from this local server. It is stopped only after the download
        // activity has finished its work.
        OcrLanguageServer server = OcrLanguageServer.start();
        Activity download = Robolectric.buildActivity(PageDownloadAndInstallOcrLanguageActivity.class,
                new Intent(app, PageDownloadAndInstallOcrLanguageActivity.class)
                        .putExtra("OCR_LANGUAGE_PERSISTENT", OCRLanguage.ENGLISH.getValue())).setup().get();
        finishBackgroundWork();
        server.stop();
        assertTrue(download.isFinishing());
        start();
        shadowOf(activity).clickMenuItem(R.id.ocrResultsSpellCheck);
        finishBackgroundWork();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View view = dialog.getCustomView();
        EditText word = (EditText) view.findViewById(R.id.editWord);
        assertEquals("Thsi", word.getText().toString());
        // The dialog shows the wrong word's part of the page image.
        assertTrue(((ImageView) view.findViewById(R.id.imageWrongWord)).getDrawable() != null);

        suggestion(view, "This").performClick();
        // Picking a suggestion writes the corrected page results at once. Its other entries stay
        // as they were.
        assertEquals("This is the first page||a note in the margin", pageText(pages[0]));
        assertTrue(shownText().startsWith("This is the first page\r\n"));
        // The modified time is in seconds. It is allowed 5 seconds of slack.
        assertTrue(model.getDocument(doc).getModifiedTime() >= System.currentTimeMillis() / 1000 - 5);

        // The next wrong word is looked for in the background.
        finishBackgroundWork();
        assertEquals("secnd", word.getText().toString());
        // Only checks that "second" is offered. It is not picked, so the positive button skips the
        // word.
        suggestion(view, "second");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // With no wrong word left, the check ends, and the skipped word stays as it was on page 1.
        assertEquals(app.getString(R.string.spell_check_finished), ShadowToast.getTextOfLatestToast());
        assertEquals("and the secnd one", pageText(pages[1]));
    }

    @Test
    public void spellCheckGoesOnPastAPageWithoutText() throws IOException {
        File words = new File(FileUtils.getDataDirectory(app), "dictionaries/eng.txt");
        words.getParentFile().mkdirs();
        // "thsi", "margin" and "secnd" are not in this list, so the check stops at exactly those
        // three.
        Files.write(words.toPath(), "a\nand\nfirst\nin\nis\nnote\none\npage\nthe\nthis\n".getBytes(UTF_8));
        // No results are written for this page, so it has no text.
        long blank = model.addPage(doc, TestImages.jpeg(tmp.getRoot(), "blank.jpg", 400, 300).getPath(),
                false, new PageProperties(model.getDocument(doc)));
        // No name extra here, unlike start().
        activity = Robolectric.buildActivity(PageOcrResultsActivity.class, new Intent(app, PageOcrResultsActivity.class)
                .putExtra("OCR_RESULTS_PAGE_IDS", new long[] { pages[0], blank, pages[1] })
                .putExtra("OCR_RESULTS_PAGE_LANGUAGES", new String[] { "eng", "eng", "eng" })).setup().get();
        shadowOf(activity).clickMenuItem(R.id.ocrResultsSpellCheck);
        finishBackgroundWork();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText word = (EditText) dialog.getCustomView().findViewById(R.id.editWord);
        assertEquals("Thsi", word.getText().toString());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        finishBackgroundWork();
        assertEquals("margin", word.getText().toString());
        // the last word of its page: the search goes on over the page without text
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        finishBackgroundWork();
        assertEquals("secnd", word.getText().toString());
    }

    @Test
    public void deletingARegionRemovesItsTextFromThePage() {
        start();
        shadowOf(activity).clickMenuItem(R.id.ocrResultsDeleteRegions);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        DeleteTextRegionsActivity regions = Robolectric.buildActivity(DeleteTextRegionsActivity.class, open)
                .setup().get();
        finishBackgroundWork();

        // the user taps the second region where the page shows it: image point (100, 100)
        ImageView image = (ImageView) regions.findViewById(R.id.deleteTetImageView);
        // The touch is in view pixels, so the image point goes through the ImageView matrix first.
        float[] point = { 100, 100 };
        image.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        regions.findViewById(R.id.deleteTextGraphicsView).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        shadowOf(regions).clickMenuItem(R.id.deleteRegionsDone);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.checkBoxNeverAskAgain)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the deletion the confirm click posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(regions.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DELETE_TEXT_NEVER_ASK", false));
        // The deleted region's entry stays, but it is empty.
        assertEquals("Thsi is the first page|", pageText(pages[0]));
        assertEquals("Thsi is the first page\r\n\r\n", model.getPage(pages[0]).getRecognizedContent());
        // The results screen refreshes its text only from this result.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(regions).getResultIntent());
        assertEquals("Thsi is the first page\r\n\r\n\r\nand the secnd one\r\n", shownText());
    }

    @Test
    public void recognizeAgainAsksTheCallerToRunTheOcrAgain() {
        start();
        shadowOf(activity).clickMenuItem(R.id.ocrResultsRerun);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("RERUN_OCR_REQUEST", false));
    }
}
