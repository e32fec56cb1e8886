package com.fenlerel.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.quatetix.config.pdf.CachedPdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;

/** The PDF library as a program uses it, on a file PDFBox writes: A4, A4 turned, Letter. */
@RunWith(RobolectricTestRunner.class)
public class PdfLibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File file;

    @Before
    public void writePdf() throws IOException {
        file = new File(context.getCacheDir(), "book.pdf");
        try (PDDocument pdf = new PDDocument()) {
            PDPage turned = new PDPage(PDRectangle.A4);
            // The box stays A4 upright; only the rotation is set, so the library should report
            // this page with width and height swapped and a rotation of 90.
            turned.setRotation(90);
            for (PDPage page : new PDPage[] { new PDPage(PDRectangle.A4), turned, new PDPage(PDRectangle.LETTER) })
                pdf.addPage(page);
            pdf.save(file);
        }
    }

    @Test
    public void opensThePagesAndRefusesAFileThatIsNotAPdf() throws IOException {
        PDFDocument doc = CachedPdfDocument.open(context, file.getPath(), 0);
        assertEquals(3, doc.pageCount());
        // A4 is 595.3 by 841.9 points and Letter 612 by 792; the 0.5 tolerance covers the rounding
        // of A4.
        float[][] sizes = { { 595.3f, 841.9f }, { 841.9f, 595.3f }, { 612, 792 } };
        int[] rotations = { 0, 90, 0 };
        // One PDFPage object is reopened on each index in turn.
        PDFPage page = new PDFPage(doc);
        for (int i = 0; i < 3; i++) {
            page.open(i);
            PDFSize size = page.getContentSize();
            assertEquals(sizes[i][0], size.width, 0.5f);
            assertEquals(sizes[i][1], size.height, 0.5f);
            assertEquals(rotations[i], page.getRotation());
        }

        // The name ends in .pdf but the bytes are plain text, so the refusal has to come from the
        // contents.
        File notPdf = new File(context.getCacheDir(), "notes.pdf");
        try (FileOutputStream out = new FileOutputStream(notPdf)) {
            out.write("just some notes".getBytes("UTF-8"));
        }
        try {
            CachedPdfDocument.open(context, notPdf.getPath(), 0);
            fail("opened a file that is not a PDF");
        } catch (PDFError e) {
            assertEquals(com.quatetix.stubs.ShadowPDFDocument.ERR_NOT_PDF, e.errorCode());
        }
    }

    @Test
    public void theDocumentLockIsHeldPerThreadAndTakenAgainByItsHolder() throws Exception {
        PDFDocument doc = CachedPdfDocument.open(context, file.getPath(), 0);
        // Taken twice on one thread: the lock is reentrant, and a try by its holder also succeeds
        // (0).
        doc.onLock(0);
        doc.onLock(0);
        assertEquals(0, doc.onTryLock(0));
        // Each try runs on a new executor thread that holds nothing, so a nonzero result means the
        // lock is held elsewhere.
        assertNotEquals(0, (int) Executors.newSingleThreadExecutor().submit(() -> doc.onTryLock(0)).get());
        // the other style is a lock of its own
        assertEquals(0, (int) Executors.newSingleThreadExecutor().submit(() -> doc.onTryLock(1)).get());
        // Three holds were taken (two locks, one try); two unlocks still leave one, so another
        // thread still fails.
        doc.onUnlock(0);
        doc.onUnlock(0);
        assertNotEquals(0, (int) Executors.newSingleThreadExecutor().submit(() -> doc.onTryLock(0)).get());
        doc.onUnlock(0);
        assertEquals(0, (int) Executors.newSingleThreadExecutor().submit(() -> doc.onTryLock(0)).get());
    }
}
