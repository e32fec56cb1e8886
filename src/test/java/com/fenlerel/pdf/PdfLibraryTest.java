package com.fenlerel.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.quatetix.config.pdf.CachedPdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDPageLabelRange;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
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
    private static final String[] PARAGRAPH = { "Scanned pages keep their words in reading order so that the",
            "reader can lay them out again for a small screen without losing any of them" };

    private final Context context = RuntimeEnvironment.getApplication();
    private final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private File file;

    @Before
    public void writePdf() throws IOException {
        file = new File(context.getCacheDir(), "book.pdf");
        try (PDDocument pdf = new PDDocument()) {
            PDPage first = new PDPage(PDRectangle.A4);
            PDPage turned = new PDPage(PDRectangle.A4);
            turned.setRotation(90);
            PDPage letter = new PDPage(PDRectangle.LETTER);
            for (PDPage page : new PDPage[] { first, turned, letter })
                pdf.addPage(page);
            write(pdf, first, 72, 700, 24, "Hello scanner world", "Second line here");
            write(pdf, turned, 72, 700, 24, "Turned page");
            write(pdf, letter, 72, 700, 12, PARAGRAPH);

            PDDocumentOutline outline = new PDDocumentOutline();
            pdf.getDocumentCatalog().setDocumentOutline(outline);
            PDOutlineItem intro = item("Introduction", first);
            outline.addLast(intro);
            intro.addLast(item("Turned", turned));
            outline.addLast(item("Letter", letter));

            PDPageLabels labels = new PDPageLabels(pdf);
            PDPageLabelRange roman = new PDPageLabelRange();
            roman.setStyle(PDPageLabelRange.STYLE_ROMAN_LOWER);
            labels.setLabelItem(0, roman);
            pdf.getDocumentCatalog().setPageLabels(labels);
            pdf.save(file);
        }
    }

    private void write(PDDocument pdf, PDPage page, float x, float y, float size, String... lines) throws IOException {
        try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
            content.beginText();
            content.setFont(font, size);
            content.setLeading(size * 1.5f);
            content.newLineAtOffset(x, y);
            for (String line : lines) {
                content.showText(line);
                content.newLine();
            }
            content.endText();
        }
    }

    private static PDOutlineItem item(String title, PDPage page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        item.setDestination(page);
        return item;
    }

    private PDFText loadText(PDFPage page, int flags) {
        PDFText text = new PDFText();
        PDFError.throwError(page.loadContent(new PDFMatrix(), null, 0, text, flags));
        PDFPoint ll = new PDFPoint(), ur = new PDFPoint();
        page.getCropBox(ll, ur);
        text.cullSequences(new PDFRect(ll, ur));
        text.reorderSequencesGeographically(new PDFMatrix());
        return text;
    }

    private static boolean dark(int argb) {
        return (argb & 0xFF) < 0x80 && ((argb >> 8) & 0xFF) < 0x80 && ((argb >> 16) & 0xFF) < 0x80;
    }

    private static int darkPixels(int[] pixels, int stride, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if (dark(pixels[y * stride + x]))
                    count++;
        return count;
    }

    @Test
    public void opensThePagesAndTheOutlineAndRefusesAFileThatIsNotAPdf() throws IOException {
        PDFDocument doc = CachedPdfDocument.open(context, file.getPath(), 0);
        assertEquals(3, doc.pageCount());
        float[][] sizes = { { 595.3f, 841.9f }, { 841.9f, 595.3f }, { 612, 792 } };
        int[] rotations = { 0, 90, 0 };
        PDFPage page = new PDFPage(doc);
        for (int i = 0; i < 3; i++) {
            page.open(i);
            PDFSize size = page.getContentSize();
            assertEquals(sizes[i][0], size.width, 0.5f);
            assertEquals(sizes[i][1], size.height, 0.5f);
            assertEquals(rotations[i], page.getRotation());
            assertEquals(1f, page.getUserUnit(), 0f);
        }
        assertEquals("ii", doc.getPageLabel(1));

        PDFOutline outline = new PDFOutline(doc);
        assertEquals(3, outline.count());
        assertEquals("Introduction", outline.getTitle(0));
        assertEquals("Turned", outline.getTitle(1));
        assertEquals(1, outline.getLevel(1));
        assertEquals(1, outline.getDestination(1).getPage());
        assertEquals(2, outline.getDestination(2).getPage());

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
    public void drawsThePageAndFindsAWordWhereTheFilePutIt() throws IOException {
        PDFDocument doc = CachedPdfDocument.open(context, file.getPath(), 0);
        PDFPage page = new PDFPage(doc);
        page.open(0);
        PDFSize size = page.getContentSize();
        int width = (int) (size.width / 2), height = (int) (size.height / 2);
        int[] pixels = new int[width * height];
        PDFMatrix m = page.makeTransformMappingContentToRect(0, 0, width, height);
        assertEquals(0, page.loadContent(m, pixels, width, null, 5));
        // "Hello" stands at x 72, its baseline at y 700 of 842: on the half-size bitmap x 36, y 71
        assertTrue(darkPixels(pixels, width, 36, 60, 66, 71) > 20);
        assertEquals(0, darkPixels(pixels, width, 150, 200, 250, 300));

        PDFText text = loadText(page, 1);
        int at = text.indexOf("scanner", 0);
        assertTrue(at > 0);
        assertEquals("scanner", text.extractText(at, at + 7));
        text.setCursor(at, false);
        text.setCursor(at + 7, true);
        assertEquals(1, text.quadrilaterals());
        PDFRect box = text.getQuadrilateral(0).getBoundingBox();
        float left = 72 + font.getStringWidth("Hello ") / 1000 * 24;
        assertEquals(left, box.left(), 1f);
        assertEquals(left + font.getStringWidth("scanner") / 1000 * 24, box.right(), 1f);
        assertTrue(box.bottom() < 700 && box.top() > 710 && box.top() < 725);
        assertEquals(-1, text.indexOf("missing", 0));
    }

    @Test
    public void reflowsAPageInMoreLinesForANarrowerWidth() {
        PDFDocument doc = CachedPdfDocument.open(context, file.getPath(), 0);
        PDFPage page = new PDFPage(doc);
        page.open(2);
        PDFText text = loadText(page, 17);
        PDFTextReflowPrint wide = new PDFTextReflowPrint(text, 1f, 1000);
        PDFTextReflowPrint narrow = new PDFTextReflowPrint(text, 1f, 200);
        assertEquals(1, wide.getLinesCount());
        assertTrue(narrow.getLinesCount() >= 4);
        assertTrue(narrow.getTotalHeight() > wide.getTotalHeight());
        // each line starts at a word and the lines follow each other down the print
        for (int line = 1; line < narrow.getLinesCount(); line++) {
            assertEquals(' ', text.extractText(narrow.getLineStart(line) - 1, narrow.getLineStart(line)).charAt(0));
            assertTrue(narrow.getLineY(line) > narrow.getLineY(line - 1));
            assertEquals(line, narrow.getLineIndexByChar(narrow.getLineStart(line)));
            assertEquals(line, narrow.getLineIndexByOffset((int) narrow.getLineY(line) + 1));
        }
    }

    @Test
    public void theDocumentLockIsHeldPerThreadAndTakenAgainByItsHolder() throws Exception {
        PDFDocument doc = CachedPdfDocument.open(context, file.getPath(), 0);
        doc.onLock(0);
        doc.onLock(0);
        assertEquals(0, doc.onTryLock(0));
        assertNotEquals(0, (int) Executors.newSingleThreadExecutor().submit(() -> doc.onTryLock(0)).get());
        // the other style is a lock of its own
        assertEquals(0, (int) Executors.newSingleThreadExecutor().submit(() -> doc.onTryLock(1)).get());
        doc.onUnlock(0);
        doc.onUnlock(0);
        assertNotEquals(0, (int) Executors.newSingleThreadExecutor().submit(() -> doc.onTryLock(0)).get());
        doc.onUnlock(0);
        assertEquals(0, (int) Executors.newSingleThreadExecutor().submit(() -> doc.onTryLock(0)).get());
    }

    @Test
    public void aMissingFileAndAPagePastTheEndRaiseTheirErrors() {
        try {
            CachedPdfDocument.open(context, new File(context.getCacheDir(), "gone.pdf").getPath(), 0);
            fail("opened a missing file");
        } catch (PDFError e) {
            assertEquals(com.quatetix.stubs.ShadowPDFDocument.ERR_FILE_NOT_FOUND, e.errorCode());
        }
        PDFPage page = new PDFPage(CachedPdfDocument.open(context, file.getPath(), 0));
        try {
            page.open(3);
            fail("opened a fourth page of three");
        } catch (PDFError e) {
            assertEquals(com.quatetix.stubs.ShadowPDFPage.ERR_PAGE_INDEX, e.errorCode());
        }
    }
}
