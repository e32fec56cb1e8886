package com.fenlerel.photoimageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TouchImageView laidOutView(int width, int height) {
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication());
        // Laying out without a parent gives the view its 200 by 100 size, which fitting and edge
        // checks need.
        view.layout(0, 0, width, height);
        return view;
    }

    /** A picture with a red left half and a blue right half. */
    private static Bitmap halves(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits the fill to the right half, so the left half keeps the red erase color.
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.BLUE);
        return bitmap;
    }

    private static void drag(TouchImageView view, float fromX, float toX, float y) {
        // All three events share down time t, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void loadsAFileIntoTheViewAtItsFullSizeAndTellsTheListener() throws Exception {
        File file = folder.newFile("page.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            halves(800, 400).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        TouchImageView view = laidOutView(200, 100);
        final List<PhotoLoader> loaded = new ArrayList<>();

        // Runnable::run executes the handed work at once on the test thread; idling the main
        // looper then delivers what was posted back.
        PhotoLoader loader = PhotoLoader.load(view, file.getPath(), null, loaded::add, Runnable::run, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, loaded.size());
        assertSame(loader, loaded.get(0));
        assertSame(loader, view.getDrawable());
        assertEquals(800, view.getDrawableIntrinsicWidth());
        assertEquals(400, view.getDrawableIntrinsicHeight());
        // No matrix means the picture is fitted: 800 by 400 at a quarter is 200 by 100. Red then
        // covers x 0 to 99 and blue 100 to 199, which the samples at 40 and 160 check.
        assertNull(view.getImageMatrix());
        Bitmap screen = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        assertTrue(Color.red(screen.getPixel(40, 50)) > 200 && Color.blue(screen.getPixel(40, 50)) < 50);
        assertTrue(Color.blue(screen.getPixel(160, 50)) > 200 && Color.red(screen.getPixel(160, 50)) < 50);
    }

    @Test
    public void dragPansAZoomedPictureWithinItsEdgesAndThePagerTakesOverAtAnEdge() {
        TouchImageView view = laidOutView(200, 100);
        view.setImageBitmap(halves(400, 200));
        // A fitted picture has nowhere to scroll either way.
        assertFalse(view.canScrollHorizontally(-1));
        assertFalse(view.canScrollHorizontally(1));

        // At 1:1 the 400-wide picture overhangs the 200-wide view by 200 on the right.
        view.setImageMatrix(new Matrix()); // 1:1, left edge at the view's left
        assertFalse(view.canScrollHorizontally(-1));
        assertTrue(view.canScrollHorizontally(1));

        // A 100-pixel drag to the left moves the picture by the same amount.
        drag(view, 150, 50, 50);
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        assertEquals(-100f, values[Matrix.MTRANS_X], 0.5f);
        assertTrue(view.canScrollHorizontally(-1));

        // This asks for a further 150, but translation stops at 200 minus 400, which is -200.
        drag(view, 150, 0, 50); // stops where the right edges meet
        view.getImageMatrix().getValues(values);
        assertEquals(-200f, values[Matrix.MTRANS_X], 0.5f);
        assertFalse(view.canScrollHorizontally(1));

        GalleryViewPager pager = new GalleryViewPager(RuntimeEnvironment.getApplication());
        // A drag to the right moves the picture; one to the left goes to the pager.
        assertTrue(pager.canScroll(view, true, 30, 100, 50));
        assertFalse(pager.canScroll(view, true, -30, 100, 50));
    }

    @Test
    public void aNewPictureResetsTheViewToFitAndTellsTheResetListener() {
        TouchImageView view = laidOutView(200, 100);
        view.setImageBitmap(halves(400, 200));
        view.setImageMatrix(new Matrix());
        final List<String> calls = new ArrayList<>();
        view.setResetListener(new TouchImageView.ResetListener() {
            @Override
            public void onReset() {
                calls.add("reset");
            }

            @Override
            public void onResetStarted() {
                calls.add("started");
            }
        });

        // A new bitmap drops the matrix and reports onResetStarted before onReset.
        view.setImageBitmap(halves(100, 50));

        assertNull(view.getImageMatrix());
        assertEquals(java.util.Arrays.asList("started", "reset"), calls);
    }
}
