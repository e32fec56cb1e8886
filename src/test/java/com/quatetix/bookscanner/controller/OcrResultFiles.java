package com.quatetix.bookscanner.controller;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.quatetix.bookscanner.common.util.OcrResults;
import com.quatetix.bookscanner.common.util.TesseractPool;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.stubs.OcrLanguageServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: pages of large printed words, and a page's OcrResults file as the OCR saves it
 * (OcrExecutor): each region recognised by the engine, the regions appended in order.
 */
final class OcrResultFiles {
    /**
     * Static helpers only.
     */
    private OcrResultFiles() {
    }

    /** The engine's data folder in this test's app data: the pool keeps the first one it was asked for. */
    static void newAppData() {
        try {
            Field path = TesseractPool.class.getDeclaredField("mTesseractPath");
            path.setAccessible(true);
            path.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Installs Debian's English language data where the app's engine reads it. */
    static void installEnglish() {
        // Reset first, so getTessPath on the next line gives this test's folder.
        newAppData();
        File tessData = new File(TesseractPool.getTessPath(), "tessdata");
        tessData.mkdirs();
        try {
            // REPLACE_EXISTING because write and startRecognition both install, so the file may
            // already be there.
            Files.copy(Paths.get(OcrLanguageServer.TESSDATA, "eng.traineddata"), new File(tessData, "eng.traineddata").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Opens the recognition of the document's pages in English, as DocumentListViewFragment.startOcrForDocument does. */
    static Activity startRecognition(long docId, long[] pages) {
        installEnglish();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrPageActivity.class);
        new DocumentModel().getDocument(docId).writeToIntent(intent);
        intent.putExtra("RECOGNIZE_DOCUMENT", true);
        intent.putExtra("PAGES_TO_RECOGNIZE", pages);
        intent.putExtra("OCR_CONTEXT_MODE", 1);
        intent.putExtra("USE_LANGUAGE", "eng");
        return Robolectric.buildActivity(OcrPageActivity.class, intent).setup().get();
    }

    /** A white page with each region's rows printed on it, 40 pixels a row and a row apart. */
    static Bitmap page(int width, int height, String[]... regions) {
        // Row baselines lie 30 below the row's top, at x 10. Regions of 2 rows and 1 row put
        // baselines at 30, 70 and 150.
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(28);
        int y = 0;
        for (String[] rows : regions) {
            for (String row : rows) {
                canvas.drawText(row, 10, y + 30, paint);
                y += 40;
            }
            y += 40;
        }
        return page;
    }

    /** The page written as a JPEG file. */
    static File jpeg(File dir, String name, Bitmap page) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Writes the page's results: one region recognised for each array of rows printed on a 400x300 page. */
    static OcrResults write(long pageId, String[]... regions) {
        installEnglish();
        TessBaseAPI engine = new TessBaseAPI(null);
        assertTrue(engine.init(TesseractPool.getTessPath(), "eng"));
        // 300 pixels hold seven 40-pixel slots, counting the blank one after each region.
        Bitmap image = page(400, 300, regions);
        OcrResults page = new OcrResults();
        int y = 0;
        for (String[] rows : regions) {
            // Same spacing as page(): a region of n rows spans n*40 pixels, and the next starts
            // one blank row below. Regions of 2 rows and 1 row give rects 0..80 and 120..160.
            Rect rect = new Rect(0, y, image.getWidth(), y + rows.length * 40);
            // The image is set again for each region, then narrowed to that region's rows.
            engine.setImage(image);
            engine.setRectangle(rect);
            OcrResults region = new OcrResults();
            region.loadFromOcr(engine, image.getHeight(), 1.0, rect, 1);
            // Regions are appended in the order printed, top to bottom.
            page.append(region);
            y = rect.bottom + 40;
        }
        page.setUUID(UUID.randomUUID());
        page.setPageID(pageId);
        page.setIsTitle(false);
        // Saving must succeed, so a failure stops the test here.
        assertTrue(page.save(null));
        return page;
    }
}
