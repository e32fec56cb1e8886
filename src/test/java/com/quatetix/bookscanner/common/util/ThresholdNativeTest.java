package com.quatetix.bookscanner.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThresholdNativeTest {

    /** Black English text on a page lit from the left: grey 230 fading to grey 120. */
    static Bitmap textPage(int width, int height) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        Paint paper = new Paint();
        // The gradient is horizontal only and clamped, so each column has one paper grey, from 230
        // at x = 0 to 120 at the right edge.
        paper.setShader(new LinearGradient(0, 0, width, 0, Color.rgb(230, 230, 230), Color.rgb(120, 120, 120), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paper);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(22);
        String[] lines = {"The quick brown fox jumps over the lazy dog, and the", "hunter thinks about what he should do with the", "little birds that sit on the old wall by the field.", "Think of the light that falls on the book tonight."};
        // There are 12 baselines, 34 apart, from 40 to 414, all inside the 440-pixel height.
        for (int i = 0; i < 12; i++)
            canvas.drawText(lines[i % lines.length], 20, 40 + i * 34, ink);
        return page;
    }

    /** One line of black text on white, near the top: a crop of the line, or a page that holds only it. */
    static Bitmap oneLine(int width, int height, int textSize) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setTextSize(textSize);
        // The baseline sits at y = textSize, so the line's tops touch the top edge.
        canvas.drawText("Kind regards from the old mill", 10, textSize, ink);
        return page;
    }

    static Bitmap rotated(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Turning by a quarter swaps width and height, and filtering smooths the resampled text.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @Test
    public void blackAndWhiteModeGivesTwoLevelsWithInkBlackAndTheShadedPaperWhite() throws Exception {
        Bitmap page = textPage(600, 440);
        // Each slot stays null until the callback fills it, and the wait keys on the boxed success
        // flag.
        final Object[] finished = new Object[3];

        // A 600 × 440 page is reduced to a 300 × 220 result.
        new ThresholdNative().start(page, 300, 220, true, null, 3, 0.0, null, new ThresholdNative.ThresholdListener() {
            @Override
            public void onThresholdFinished(boolean succeeded, Bitmap bitmap, byte[] thresholdState) {
                finished[0] = succeeded;
                finished[1] = bitmap;
                finished[2] = thresholdState;
            }

            @Override
            public void onThresholdProgress(long progress) {
            }

            @Override
            public void onThresholdCancelled() {
            }
        });
        AsyncTasks.await(() -> finished[0] != null);

        assertEquals(true, finished[0]);
        Bitmap out = (Bitmap) finished[1];
        assertEquals(300, out.getWidth());
        assertEquals(220, out.getHeight());
        int black = 0;
        for (int y = 0; y < out.getHeight(); y++)
            for (int x = 0; x < out.getWidth(); x++) {
                int pixel = out.getPixel(x, y);
                assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
                if (pixel == Color.BLACK)
                    black++;
            }
        // The black count must lie between 1 320 and 16 500 of the 66 000 pixels.
        assertTrue(black > 300 * 220 / 50 && black < 300 * 220 / 4); // the text, not the shade
        assertEquals(Color.WHITE, out.getPixel(290, 210)); // darkest paper, below the text
        assertNotEquals(0, ((byte[]) finished[2])[0]); // the threshold is kept for the full-size run
    }

    @Test
    public void detectsTheQuarterTurnsThatBringTheTextUpright() {
        Bitmap page = textPage(600, 440);

        // The result is the number of clockwise quarter turns that make the text upright: after a
        // 90° turn, 3 more complete the circle.
        assertEquals(0, ThresholdNative.DetectOrientation(page));
        assertEquals(3, ThresholdNative.DetectOrientation(rotated(page, 90)));
        assertEquals(2, ThresholdNative.DetectOrientation(rotated(page, 180)));
        assertEquals(1, ThresholdNative.DetectOrientation(rotated(page, 270)));
        // small print on a page cut a little wide: the desk shows down its side
        Bitmap wide = Bitmap.createBitmap(600, 440, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wide);
        canvas.drawColor(Color.WHITE);
        // At half size from (20, 20), the text fills only the upper left and leaves a wide white
        // margin, beside a 3-pixel dark stripe at x 0–2.
        canvas.drawBitmap(Bitmap.createScaledBitmap(page, 300, 220, true), 20, 20, null);
        canvas.drawRect(0, 0, 3, 440, new Paint());
        assertEquals(0, ThresholdNative.DetectOrientation(wide));
        // one line, cut tight to it or alone on a page
        for (Bitmap line : new Bitmap[] {oneLine(828, 64, 48), oneLine(1240, 1754, 80)}) {
            assertEquals(0, ThresholdNative.DetectOrientation(line));
            assertEquals(3, ThresholdNative.DetectOrientation(rotated(line, 90)));
            assertEquals(1, ThresholdNative.DetectOrientation(rotated(line, 270)));
        }
    }
}
