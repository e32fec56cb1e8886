package com.quatetix.bookscanner.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetix.bookscanner.Background;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.TestImages;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.CommonPreferences.OCRLanguage;
import com.quatetix.bookscanner.common.FileUtils;
import com.quatetix.bookscanner.common.util.InstalledOcrLanguages;
import com.quatetix.bookscanner.common.util.OcrResults;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.quatetix.stubs.OcrLanguageServer;

/**
 * Each test runs against a local stub language server, started before it and stopped after.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrLanguageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final DocumentModel model = new DocumentModel();
    private OcrLanguageServer server;

    @Before
    public void startServer() throws IOException {
        server = OcrLanguageServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Opens the download screen for one language, passed by its value.
     */
    private Activity download(OCRLanguage language) {
        Intent intent = new Intent(app, PageDownloadAndInstallOcrLanguageActivity.class);
        intent.putExtra("OCR_LANGUAGE_PERSISTENT", language.getValue());
        return Robolectric.buildActivity(PageDownloadAndInstallOcrLanguageActivity.class, intent).setup().get();
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.download_ocr_language_status_line)).getText().toString();
    }

    private long document(int pages) throws IOException {
        DocumentInfo info = new DocumentInfo();
        info.setName("Notes");
        long docId = model.addDocument(info);
        for (int i = 0; i < pages; i++)
            model.addPage(docId, TestImages.jpeg(tmp.getRoot(), "p" + i + ".jpg", 40, 60).getPath(), false,
                    new PageProperties(model.getDocument(docId)));
        return docId;
    }

    /**
     * Saves an OCR result for the page, which from then on counts as recognised and is left out of
     * getPagesToRecognize.
     */
    private void recognised(long pageId) {
        OcrResults results = new OcrResults();
        results.setIsTitle(false);
        results.setPageID(pageId);
        results.setUUID(UUID.randomUUID());
        results.setInited(true);
        results.save(app);
    }

    /**
     * Accepts the licence first so the activity shows the list, then returns the All tab's
     * fragment.
     */
    private DocumentListViewFragment documentList() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EULA_ACCEPTED", true).commit();
        Activity activity = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
        return (DocumentListViewFragment) activity.getFragmentManager().findFragmentByTag(DocumentListActivity.ProcType.ALL.name());
    }

    @Test
    public void downloadsAndInstallsTheLanguageAndItsWordListFromTheServer() throws IOException {
        // Nothing is installed at the start.
        assertFalse(new InstalledOcrLanguages().hasLanguage(OCRLanguage.ENGLISH.getValue()));

        Activity activity = download(OCRLanguage.ENGLISH);

        Background.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("INSTALLING_LANGUAGE_SUCCESSFUL", false));
        // The installed trained data must match the server's file byte for byte, and the word list
        // is unpacked too. Other languages stay uninstalled.
        assertArrayEquals(Files.readAllBytes(Paths.get(OcrLanguageServer.TESSDATA, "eng.traineddata")),
                Files.readAllBytes(new File(FileUtils.getDataDirectory(app), "tesseract-ocr/tessdata/eng.traineddata").toPath()));
        assertTrue(Files.readAllLines(new File(FileUtils.getDataDirectory(app), "dictionaries/eng.txt").toPath()).contains("scanner"));
        assertTrue(new InstalledOcrLanguages().hasLanguage(OCRLanguage.ENGLISH.getValue()));
        assertFalse(new InstalledOcrLanguages().hasLanguage(OCRLanguage.FRENCH.getValue()));
    }

    @Test
    public void aLanguageTheServerDoesNotHaveIsNotInstalled() {
        // A language the server lacks ends on the same status as an unreachable server.
        Activity activity = download(OCRLanguage.GERMAN);

        Background.await(() -> status(activity).equals(app.getString(R.string.server_not_responding)));
        assertFalse(new InstalledOcrLanguages().hasLanguage(OCRLanguage.GERMAN.getValue()));
    }

    @Test
    public void aServerThatDoesNotAnswerIsReportedAndTheScreenCloses() {
        // Points the download at a local port where no server listens.
        System.setProperty("ocr.language.server", "http://127.0.0.1:1");
        Activity activity = download(OCRLanguage.ENGLISH);

        Background.await(() -> status(activity).equals(app.getString(R.string.server_not_responding)));
        assertFalse(activity.isFinishing());
        // The screen stays open showing the error, then closes within four seconds of main-looper
        // time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(activity.isFinishing());
        assertFalse(new InstalledOcrLanguages().hasLanguage(OCRLanguage.ENGLISH.getValue()));
    }

    @Test
    public void aFullDiskIsReportedAsNotEnoughSpace() throws IOException {
        // Writes to this pack file go to /dev/full, which fails each write with no space left.
        File pack = new File(FileUtils.getDataDirectory(app), "tesseract-ocr-3.02.eng.tar.gz");
        Files.createSymbolicLink(pack.toPath(), Paths.get("/dev/full"));

        Activity activity = download(OCRLanguage.ENGLISH);

        Background.await(() -> status(activity).equals(app.getString(R.string.not_enough_space)));
        assertFalse(new InstalledOcrLanguages().hasLanguage(OCRLanguage.ENGLISH.getValue()));
    }

    @Test
    public void cancellingTheDownloadClosesTheScreenWithoutInstalling() {
        // Queued tasks are dropped, so the cancel is tested on its own.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the download has not run yet
        Activity activity = download(OCRLanguage.ENGLISH);

        activity.findViewById(R.id.cancelOcrButton).performClick();

        Background.await(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(new InstalledOcrLanguages().hasLanguage(OCRLanguage.ENGLISH.getValue()));
    }

    @Test
    public void anInstalledLanguageStartsRecognition() throws IOException {
        // The chooser lists installed languages plainly and the others with "(download)". Choosing
        // an installed one starts recognition at once.
        OcrResultFiles.installEnglish();
        long docId = document(1);
        DocumentListViewFragment list = documentList();

        list.onFrame(docId, 1);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView languages = chooser.getListView();
        assertEquals("English", languages.getAdapter().getItem(0));
        assertEquals("German (download)", languages.getAdapter().getItem(1));
        languages.performItemClick(null, 0, 0);
        Intent recognising = shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(OcrPageActivity.class.getName(), recognising.getComponent().getClassName());
        assertEquals("eng", recognising.getStringExtra("USE_LANGUAGE"));
        assertEquals(docId, recognising.getLongExtra("doc_id", -1));
        assertArrayEquals(AppUtils.getDocumentPageIds(docId), recognising.getLongArrayExtra("PAGES_TO_RECOGNIZE"));
        // Choosing a language also stores it as the document's recognised language.
        assertEquals(OCRLanguage.ENGLISH, model.getDocument(docId).getRecognizedContentLang());
    }

    @Test
    public void aLanguageNotInstalledIsDownloadedThenTheRecognitionRuns() throws IOException {
        DocumentInfo info = new DocumentInfo();
        info.setName("Memo");
        long docId = model.addDocument(info);
        // The page holds real text, so the recognition below has something to read.
        long page = model.addPage(docId, OcrResultFiles.jpeg(tmp.getRoot(), "memo.jpg", OcrPageActivityTest.textPage())
                .getPath(), false, new PageProperties(model.getDocument(docId)));
        OcrResultFiles.newAppData();
        DocumentListViewFragment list = documentList();

        // English is not installed here, so choosing it opens the download screen first.
        list.onFrame(docId, 1);
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("English (download)", languages.getAdapter().getItem(0));
        languages.performItemClick(null, 0, 0);
        Intent downloading = shadowOf(list.getActivity()).getNextStartedActivity();
        Activity download = Robolectric.buildActivity(PageDownloadAndInstallOcrLanguageActivity.class, downloading)
                .setup().get();
        Background.await(download::isFinishing);
        // The download's result is handed back to the list, which then starts the recognition.
        shadowOf(list.getActivity()).receiveResult(downloading, shadowOf(download).getResultCode(),
                shadowOf(download).getResultIntent());

        Intent recognising = shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals("eng", recognising.getStringExtra("USE_LANGUAGE"));
        Activity ocr = Robolectric.buildActivity(OcrPageActivity.class, recognising).setup().get();
        // Waits until the OCR screen starts its next activity. By then the page text is saved.
        Background.await(() -> shadowOf(ocr).peekNextStartedActivity() != null);
        assertTrue(model.getPage(page).getRecognizedContent().contains("quick brown fox jumps over the lazy dog"));
    }

    @Test
    public void onlyPagesWithoutResultsAreRecognisedAndARecognisedDocumentOpensItsText() throws IOException {
        long docId = document(2);
        long[] pages = AppUtils.getDocumentPageIds(docId);
        // Only the first page has a result, so only the second still needs recognising.
        recognised(pages[0]);

        assertArrayEquals(new long[] {pages[1]}, AppUtils.getPagesToRecognize(docId));
        assertArrayEquals(new long[] {pages[0]}, AppUtils.getRecognizedPages(docId));

        recognised(pages[1]);
        DocumentListViewFragment list = documentList();
        // With every page recognised, the frame opens the results screen with all page ids instead
        // of the language chooser.
        list.onFrame(docId, 1);
        Intent shown = shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(PageOcrResultsActivity.class.getName(), shown.getComponent().getClassName());
        assertArrayEquals(pages, shown.getLongArrayExtra("OCR_RESULTS_PAGE_IDS"));
    }
}
