package com.quatetix.bookscanner.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LsdNativeTest {

    /** Results of one detection, as the listener received them. */
    static class Result implements LsdNative.LsdListener {
        /**
         * Volatile so the polling thread sees the flag whichever thread calls the listener.
         */
        volatile boolean done;
        int width, height;
        double[] edges, bookPoints;
        int[] quad;
        Double error;

        @Override
        public void onLsdFinished(int width, int height, double[] edges, int[] quad, Double quadError) {
            this.width = width;
            this.height = height;
            this.edges = edges;
            this.quad = quad;
            this.error = quadError;
            // The flag is set last, so every result field is stored before await returns.
            done = true;
        }

        @Override
        public void onLsdBookFinished(int width, int height, double[] edges, double[] bookPoints, double[] auxArcPoints, boolean[] auxArcPresent, Double bookError) {
            this.edges = edges;
            this.bookPoints = bookPoints;
            this.error = bookError;
            // The flag is set last here too, after the book results are stored.
            done = true;
        }

        @Override
        public void onLsdCancelled() {
        }

        @Override
        public void onLsdProgress(long progress) {
        }
    }

    /** A light page with lines of text, its corners at pts, on a dark desk with a table edge. */
    public static Bitmap pageOnDesk(int width, int height, float... pts) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(45, 40, 38));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(90, 80, 70));
        canvas.drawRect(0, height - 12, width, height, paint);
        Path page = new Path();
        page.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2)
            page.lineTo(pts[i], pts[i + 1]);
        page.close();
        paint.setColor(Color.rgb(235, 232, 225));
        canvas.drawPath(page, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        paint.setTextSize(11);
        // Text rows start 30 below the first point and stop 20 above the last point's y, so pts
        // must run from top-left round to bottom-left. For the corners {70,40,…,88,250} this gives
        // rows at y = 70, 86, …, 214.
        for (int y = (int) pts[1] + 30; y < pts[pts.length - 1] - 20; y += 16)
            canvas.drawText("Some words of a page of text in a scanned book", pts[0] + 25, y, paint);
        return picture;
    }

    private static void assertNear(double expectedX, double expectedY, double x, double y) {
        // The tolerance is a Euclidean distance under 6 pixels.
        assertTrue("(" + x + ", " + y + ") is not near (" + expectedX + ", " + expectedY + ")",
                Math.hypot(x - expectedX, y - expectedY) < 6);
    }

    @Test
    public void findsTheCornersOfAPageOnADesk() throws Exception {
        float[] corners = {70, 40, 330, 62, 312, 272, 88, 250};
        Result result = new Result();

        new LsdNative().start(pageOnDesk(400, 300, corners), null, result, false);
        AsyncTasks.await(() -> result.done);

        assertEquals(400, result.width);
        assertEquals(300, result.height);
        // Edges come as a flat array in groups of four numbers, and there are at least four
        // groups.
        assertTrue(result.edges.length >= 16 && result.edges.length % 4 == 0);
        assertNotNull(result.quad);
        for (int i = 0; i < 4; i++)
            assertNear(corners[2 * i], corners[2 * i + 1], result.quad[2 * i], result.quad[2 * i + 1]);
        assertTrue(result.error < 3);
    }

    @Test
    public void findsAnOpenBookAndItsSpine() throws Exception {
        Bitmap picture = pageOnDesk(480, 320, 40, 40, 440, 52, 428, 282, 52, 270);
        Paint gutter = new Paint(Paint.ANTI_ALIAS_FLAG);
        gutter.setColor(Color.rgb(110, 105, 100));
        gutter.setStrokeWidth(5);
        new Canvas(picture).drawLine(240, 46, 240, 276, gutter);
        Result result = new Result();

        // With true, the result comes through onLsdBookFinished, the only callback that sets
        // bookPoints.
        new LsdNative().start(picture, null, result, true);
        AsyncTasks.await(() -> result.done);

        // The six points run clockwise from top-left, with the spine's ends (the gutter drawn at x
        // = 240) between the outer corners.
        double[] expected = {40, 40, 240, 46, 440, 52, 428, 282, 240, 276, 52, 270};
        assertNotNull(result.bookPoints);
        for (int i = 0; i < 6; i++)
            assertNear(expected[2 * i], expected[2 * i + 1], result.bookPoints[2 * i], result.bookPoints[2 * i + 1]);
    }
}
