package com.fenlerel.office.pdfExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.fenlerel.remote.FontUtilsRemote;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** Writes PDFs the way PdfExporter does and reads them back with PDFBox. */
@RunWith(RobolectricTestRunner.class)
public class PdfWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void useRobolectricFonts() {
        // The host has no /system/fonts; the fonts Robolectric ships stand in for them
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        FontUtilsRemote.fontDirectory = System.getProperty("robolectric.nativeruntime.fontdir");
    }

    /** A bitmap whose left half is red and right half blue. */
    private static Bitmap halves(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, w / 2f, h, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(w / 2f, 0, w, h, paint);
        return bmp;
    }

    private static byte[] jpeg(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Paint textPaint(float size) {
        Paint paint = new Paint();
        paint.setTextSize(size);
        return paint;
    }

    @Test
    public void pagesCarryTheirImageAndInvisibleSearchableText() throws Exception {
        File file = tmp.newFile("doc.pdf");
        PdfWriter out = new PdfWriter(file);
        out.startDocument();

        out.beginPage(612, 792, 72f);
        PdfGraphicsContext gc = new PdfGraphicsContext(out);
        gc.drawText("Scanned 文字", 0, 10, 72, 100, textPaint(24), "Arial", 0);
        // 468 x 312 keeps the 60 x 40 picture's 3:2 shape, 7.8 times each side.
        gc.drawJpeg(jpeg(halves(60, 40)), 72, 72, 468, 312, 60, 40, null, "1");
        out.endPage();

        out.beginPage(300, 400, 72f);
        gc = new PdfGraphicsContext(out);
        gc.drawText("Second page", 0, 11, 20, 200, textPaint(30), "Arial", 0);
        out.endPage();

        out.beginPage(200, 100, 72f);
        gc = new PdfGraphicsContext(out);
        Bitmap bmp = halves(40, 20);
        // The 40 x 20 bitmap spans the whole 200 x 100 page, so each of its pixels covers 5 x 5
        // points.
        gc.drawBitmap(bmp, 0, 0, 200, 100, 80, null, "3");
        out.endPage();
        bmp.recycle();

        out.finishDocument();
        out.close();

        try (PDDocument doc = Loader.loadPDF(file)) {
            assertEquals(3, doc.getNumberOfPages());
            assertEquals(612, doc.getPage(0).getMediaBox().getWidth(), 0.01);
            assertEquals(792, doc.getPage(0).getMediaBox().getHeight(), 0.01);
            assertEquals(300, doc.getPage(1).getMediaBox().getWidth(), 0.01);

            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(1);
            stripper.setEndPage(1);
            // trim drops the line end the stripper adds after a page's text.
            assertEquals("Scanned 文字", stripper.getText(doc).trim());
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            assertEquals("Second page", stripper.getText(doc).trim());

            // The Latin text and the CJK text come from two subsets of two font files
            PDPage first = doc.getPage(0);
            int fonts = 0;
            for (COSName name : first.getResources().getFontNames()) {
                PDFont font = first.getResources().getFont(name);
                assertTrue(font.isEmbedded());
                assertFalse(font.isDamaged());
                fonts++;
            }
            assertEquals(2, fonts);
            assertTrue(first.getResources().isImageXObject(COSName.getPDFName("Img0")));

            // Text in render mode 3 leaves the page white
            BufferedImage textOnly = new PDFRenderer(doc).renderImage(1);
            // renderImage at its default scale draws one pixel per point, here 300 x 400; the
            // 0xffffff mask ignores alpha.
            for (int y = 0; y < textOnly.getHeight(); y++)
                for (int x = 0; x < textOnly.getWidth(); x++)
                    assertEquals(0xffffff, textOnly.getRGB(x, y) & 0xffffff);

            // The re-encoded bitmap fills its page: red left, blue right
            BufferedImage bitmapPage = new PDFRenderer(doc).renderImage(2);
            // At one pixel per point, x = 50 lies in the left half of the 200-point width and x =
            // 150 in the right.
            assertColor(Color.RED, bitmapPage.getRGB(50, 50));
            assertColor(Color.BLUE, bitmapPage.getRGB(150, 50));
        }
    }

    @Test
    public void jpegIsTurnedByItsOrientation() throws Exception {
        File file = tmp.newFile("turned.pdf");
        PdfWriter out = new PdfWriter(file);
        out.startDocument();
        // a 60x40 JPEG seen a quarter turn clockwise: 40 wide, 60 high; its left half ends on top
        out.beginPage(40, 60, 72f);
        new PdfGraphicsContext(out).drawJpeg(jpeg(halves(60, 40)), 0, 0, 40, 60, 60, 40,
                PdfGraphicsContext.ImageOrientation.ROTATE_90, "1");
        out.endPage();
        out.beginPage(60, 40, 72f);
        new PdfGraphicsContext(out).drawJpeg(jpeg(halves(60, 40)), 0, 0, 60, 40, 60, 40,
                PdfGraphicsContext.ImageOrientation.ROTATE_180, "2");
        out.endPage();
        out.finishDocument();
        out.close();

        try (PDDocument doc = Loader.loadPDF(file)) {
            BufferedImage quarter = new PDFRenderer(doc).renderImage(0);
            // Page 0 is 40 x 60: y = 10 is in the top half, where the picture's red left half ends
            // up, and y = 50 is in the bottom half.
            assertColor(Color.RED, quarter.getRGB(20, 10));
            assertColor(Color.BLUE, quarter.getRGB(20, 50));
            BufferedImage half = new PDFRenderer(doc).renderImage(1);
            // Turned half round, the red half lands on the right: x = 50 of 60 is red and x = 10
            // is blue.
            assertColor(Color.BLUE, half.getRGB(10, 20));
            assertColor(Color.RED, half.getRGB(50, 20));
        }
    }

    private static void assertColor(int expected, int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        // Loose bounds leave room for JPEG compression blur at the sampled pixels.
        boolean red = r > 200 && g < 60 && b < 60, blue = b > 200 && r < 60 && g < 60;
        assertTrue(String.format("pixel %06x", rgb & 0xffffff), expected == Color.RED ? red : blue);
    }
}
