package com.quatetix.bookscanner.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.fenlerel.remote.FontUtilsRemote;
import com.quatetix.bookscanner.Background;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.BillingManager;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;
import com.quatetix.config.pdf.PdfExporter;
import com.quatetix.stubs.ConversionServer;
import com.quatetix.stubs.ShadowPrintManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import premium.account.status.provider.PremiumStatusProvider;

/** Save, share, convert and print documents from the document list's menu. */
@RunWith(RobolectricTestRunner.class)
public class DocumentExportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final DocumentModel model = new DocumentModel();
    private final File documents = new File(AppUtils.getDefaultExportFolder());
    private DocumentListActivity activity;
    private ConversionServer server;
    private int images;

    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EULA_ACCEPTED", true).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The host has no /system/fonts; the fonts Robolectric ships stand in for them
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        FontUtilsRemote.fontDirectory = System.getProperty("robolectric.nativeruntime.fontdir");
        // The exporter is made once per process: this test's application gets its own
        Field instance = PdfExporter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Clears the URL so later tests do not reach a server that this one has stopped.
        System.clearProperty(DocumentExportTask.SERVICE_URL_PROPERTY);
        if (server != null) {
            server.stop();
        }
    }

    /** A document of pages printed with words (OcrPageActivityTest's page); the first textPages recognised. */
    private long document(String name, int pages, int textPages) throws Exception {
        DocumentInfo info = new DocumentInfo();
        info.setName(name);
        long id = model.addDocument(info);
        // Each document gets its own image file name through the counter, and all its pages share
        // that one file.
        File page = OcrResultFiles.jpeg(tmp.getRoot(), "p" + images++ + ".jpg", OcrPageActivityTest.textPage());
        long[] ids = new long[pages];
        for (int i = 0; i < pages; i++) {
            ids[i] = model.addPage(id, page.getPath(), false, new PageProperties(model.getDocument(id)));
        }
        if (textPages > 0) {
            // Only the first textPages pages are recognised, so the rest have no text.
            Activity recognition = OcrResultFiles.startRecognition(id, Arrays.copyOf(ids, textPages));
            Background.await(() -> shadowOf(recognition).peekNextStartedActivity() != null);
            // The started activity is cleared so it is not taken for one that the list starts.
            shadowOf(recognition).clearNextStartedActivities();
        }
        return id;
    }

    private void premium() {
        PremiumStatusProvider.getInstance(app).status = 2;
        if (activity != null) {
            // An open list's billing manager is told to read the new status; before the list
            // exists, setting the status is enough.
            BillingManager.getInstance(activity).updatePaidStatus2();
        }
    }

    private void conversionServer() throws Exception {
        server = ConversionServer.start();
        // Export requests go to the local stub server through this property.
        System.setProperty(DocumentExportTask.SERVICE_URL_PROPERTY, server.getUrl());
    }

    /** Opens the list and picks the item of the document's popup menu. */
    private void menu(String name, int itemId) {
        if (activity == null) {
            activity = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
        }
        DocumentListViewFragment list = (DocumentListViewFragment) activity.getFragmentManager()
                .findFragmentByTag(activity.currentProcType.name());
        // Rows appear only after the list has loaded in the background, and only laid-out children
        // are searched.
        Background.await(() -> row(list, name) != null);
        row(list, name).findViewById(R.id.documentOptionsMenu).performClick();
        list.onMenuItemClick(new RoboMenuItem(itemId));
        Background.await(() -> true);
    }

    private static View row(DocumentListViewFragment list, String name) {
        AbsListView view = (AbsListView) list.getView().findViewById(R.id.docItemView);
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView nameView = (TextView) view.getChildAt(i).findViewById(R.id.documentItemNameView);
            // getText returns a CharSequence, hence contentEquals.
            if (nameView != null && name.contentEquals(nameView.getText())) {
                return view.getChildAt(i);
            }
        }
        return null;
    }

    private DialogFragment exportDialog(String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Waits until the export has its outcome and its dialog has closed. */
    private void awaitExport(String tag, BooleanSupplier outcome) {
        // Also waiting for the dialog to close keeps the next menu call from finding the previous
        // export's dialog.
        Background.await(() -> outcome.getAsBoolean() && exportDialog(tag) == null);
    }

    private static String pdfText(File pdf, int pages) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // The page count is checked before the text is extracted, and the document is closed
            // afterwards.
            assertEquals(pages, doc.getNumberOfPages());
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    public void savesADocumentAsPdfWithItsTextLayer() throws Exception {
        premium();
        document("Report", 2, 1);
        menu("Report", R.id.menuDocSavePdf);

        // The second page has no text yet: the user exports it without recognising it first
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        File pdf = new File(documents, "Report.pdf");
        awaitExport("DOCUMENT_EXPORT", pdf::exists);

        String text = pdfText(pdf, 2);
        assertTrue(text, text.contains("quick brown fox jumps"));
        assertEquals(app.getString(R.string.pdf_export_succeeded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheDocumentsPdf() throws Exception {
        premium();
        document("Letter", 1, 1);
        menu("Letter", R.id.menuDocShare);
        awaitExport("DOCUMENT_SHARE", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(pdfText(new File(stream.getPath()), 1).contains("lazy dog"));
    }

    @Test
    public void savesADocumentAsDocAndAsEpubThroughTheConversionService() throws Exception {
        conversionServer();
        document("Thesis", 2, 2);
        menu("Thesis", R.id.menuDocSaveDoc);
        File doc = new File(documents, "Thesis.doc");
        awaitExport("DOCUMENT_EXPORT", doc::exists);

        String rtf = new String(Files.readAllBytes(doc.toPath()), StandardCharsets.US_ASCII);
        assertTrue(rtf, rtf.startsWith("{\\rtf1") && rtf.contains("quick brown fox jumps"));
        // The intermediate PDF made for conversion is removed once the DOC is written.
        assertFalse(new File(documents, "Thesis.doc.pdf").exists());
        // The converted pages count against the free page quota
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("DOC_EXPORT_PAGE_USAGE_KEY", 0));

        menu("Thesis", R.id.menuDocSaveEpub);
        awaitExport("DOCUMENT_EXPORT", () -> new File(documents, "Thesis.epub").exists());
        try (ZipFile epub = new ZipFile(new File(documents, "Thesis.epub"))) {
            assertEquals("application/epub+zip", new String(epub.getInputStream(epub.getEntry("mimetype")).readAllBytes(),
                    StandardCharsets.US_ASCII));
            String xhtml = new String(epub.getInputStream(epub.getEntry("OEBPS/text.xhtml")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(xhtml.contains("quick brown fox jumps"));
        }
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("DOC_EXPORT_PAGE_USAGE_KEY", 0));
    }

    @Test
    public void printsTheDocumentsPdf() throws Exception {
        document("Form", 3, 0);
        menu("Form", R.id.menuDocPrint);
        awaitExport("DOCUMENT_PRINT", () -> !ShadowPrintManager.getJobs().isEmpty());

        assertEquals(1, ShadowPrintManager.getJobs().size());
        ShadowPrintManager.Job job = ShadowPrintManager.getJobs().get(0);
        assertEquals("Form.pdf", job.name);
        pdfText(job.spoolFile, 3);
    }

    @Test
    public void anUnchangedDocumentComesFromTheCacheAChangedOneIsExportedAnew() throws Exception {
        premium();
        long id = document("Cached", 1, 1);
        File pdf = new File(documents, "Cached.pdf");
        menu("Cached", R.id.menuDocSavePdf);
        // The PDF still exists from earlier runs, so toast counts 1, 2 and 3 mark each export's
        // end.
        awaitExport("DOCUMENT_EXPORT", () -> ShadowToast.shownToastCount() == 1);
        byte[] first = Files.readAllBytes(pdf.toPath());

        // Without its page image the document can only come from the cache
        for (String images : new String[] {"raw_images", "proc_images"}) {
            for (File f : Files.walk(AppUtils.getDir(app, images, null).toPath()).map(java.nio.file.Path::toFile)
                    .toArray(File[]::new)) {
                if (f.isFile()) {
                    assertTrue(f.delete());
                }
            }
        }
        menu("Cached", R.id.menuDocSavePdf);
        awaitExport("DOCUMENT_EXPORT", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.pdf_export_succeeded), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(first, Files.readAllBytes(pdf.toPath()));

        // A changed document is exported anew, which fails without its image
        model.setDocTime(id, model.getDocument(id).getModifiedTime() + 10);
        menu("Cached", R.id.menuDocSavePdf);
        awaitExport("DOCUMENT_EXPORT", () -> ShadowToast.shownToastCount() == 3);
        assertEquals(app.getString(R.string.pdf_export_failed), ShadowToast.getTextOfLatestToast());
        // The failed export also removes the earlier PDF of that name.
        assertFalse(pdf.exists());
    }

    @Test
    public void aCancelledExportLeavesNoFile() throws Exception {
        conversionServer();
        document("Draft", 1, 1);
        // The PDF is uploaded (progress 3 on) and the conversion polled every 2 s: the user cancels then
        menu("Draft", R.id.menuDocSaveDoc);
        DocumentExportDialogFragment dialog = (DocumentExportDialogFragment) exportDialog("DOCUMENT_EXPORT");
        Background.await(() -> dialog.progressTask.getValue() >= 3);
        Thread.sleep(500);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitExport("DOCUMENT_EXPORT", () -> true);

        assertFalse(new File(documents, "Draft.doc").exists());
        assertFalse(new File(documents, "Draft.doc.pdf").exists());
        // A cancelled conversion adds nothing to the page usage.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("DOC_EXPORT_PAGE_USAGE_KEY", 0));
    }

    @Test
    public void anUnreachableConversionServiceFailsTheDocExport() throws Exception {
        // The port is bound and then closed, so nothing listens at that URL.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(DocumentExportTask.SERVICE_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        document("Offline", 1, 1);
        menu("Offline", R.id.menuDocSaveDoc);
        awaitExport("DOCUMENT_EXPORT", () -> app.getString(R.string.doc_export_failed).equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(new File(documents, "Offline.doc").exists());
        assertFalse(new File(documents, "Offline.doc.pdf").exists());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("DOC_EXPORT_PAGE_USAGE_KEY", 0));
    }

    @Test
    public void gatesSendUnpaidUsersToTheUpgradeAndWaitForStorageAndCropping() throws Exception {
        long id = document("Locked", 1, 1);

        // Saving a PDF is a feature of the full version
        menu("Locked", R.id.menuDocSavePdf);
        assertEquals(BuyNowActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent
                .getComponent().getClassName());
        assertNull(exportDialog("DOCUMENT_EXPORT"));

        // DOC and EPUB exports have a page quota
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("DOC_EXPORT_PAGE_USAGE_KEY", 9999993).commit();
        menu("Locked", R.id.menuDocSaveEpub);
        assertEquals(BuyNowActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent
                .getComponent().getClassName());
        assertNull(exportDialog("DOCUMENT_EXPORT"));

        premium();
        // Storage is removed after premium, so the storage check is the gate reached.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        menu("Locked", R.id.menuDocSavePdf);
        assertEquals(app.getString(R.string.storage_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(exportDialog("DOCUMENT_EXPORT"));

        // A document that is being cropped in the background is not printed yet
        ((MyApplication) app).startAutoCrop(id, 1, true);
        menu("Locked", R.id.menuDocPrint);
        assertEquals(app.getString(R.string.document_busy), ShadowToast.getTextOfLatestToast());
        assertNull(exportDialog("DOCUMENT_PRINT"));
    }
}
