package com.quatetix.bookscanner.common.util;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quatetix.bookscanner.TestImages;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyzeImageQualityTaskTest {
    /**
     * Page corners as x,y pairs in pixels of the 800 by 600 picture.
     */
    static final float[] PAGE = {120, 60, 680, 90, 650, 560, 150, 530};

    /** Results of one analysis, as the listener received them. */
    static class Quality implements AnalyzeImageQualityTask.AnalyzeImageQualityListener {
        /**
         * Volatile so the polling loop sees a write made on the listener's thread.
         */
        volatile boolean done;
        double blur, noise;

        @Override
        public void onAnalysisFinished(double blur, double noise, double darkArea, double surfaceWear, double overBright) {
            this.blur = blur;
            this.noise = noise;
            done = true;
        }
    }

    private static Quality analyze(Bitmap picture) throws InterruptedException {
        // Corners become fractions of the picture: x over width, y over height; for example
        // 120/800 is 0.15 and 60/600 is 0.1.
        Double[] quad = new Double[8];
        for (int i = 0; i < 8; i++)
            quad[i] = (double) PAGE[i] / (i % 2 == 0 ? picture.getWidth() : picture.getHeight());
        Quality quality = new Quality();
        // The picture goes in as JPEG bytes, so the analysis also sees compression artifacts.
        new AnalyzeImageQualityTask(TestImages.jpeg(picture), quad, quality).execute();
        AsyncTasks.await(() -> quality.done);
        return quality;
    }

    /** Grain: gray noise of standard deviation 12. */
    static Bitmap noisy(Bitmap bitmap) {
        Bitmap noisy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Seed 1 gives the same grain on every run.
        Random random = new Random(1);
        for (int y = 0; y < noisy.getHeight(); y++) {
            for (int x = 0; x < noisy.getWidth(); x++) {
                // The same offset on all three channels keeps the grain gray; each channel is
                // clamped to 0 to 255.
                int p = noisy.getPixel(x, y), n = (int) (random.nextGaussian() * 12);
                noisy.setPixel(x, y, Color.rgb(clamp(Color.red(p) + n), clamp(Color.green(p) + n), clamp(Color.blue(p) + n)));
            }
        }
        return noisy;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    @Test
    public void reportsBlurForABlurredPictureAndNotForASharpOneAndNoiseForAGrainyOne() throws Exception {
        Bitmap page = LsdNativeTest.pageOnDesk(800, 600, PAGE);

        Quality sharp = analyze(page);
        Quality blurred = analyze(TestImages.blurred(page));
        Quality grainy = analyze(noisy(page));

        // Blur below 5 counts as sharp, and noise of 100 or more as grainy; grain alone must not
        // read as blur.
        assertTrue(sharp.blur + " is blurred", sharp.blur < 5);
        assertTrue(sharp.noise + " is noisy", sharp.noise < 100);
        assertTrue(blurred.blur + " is sharp", blurred.blur >= 5);
        assertTrue(grainy.blur < 5);
        assertTrue(grainy.noise + " is clean", grainy.noise >= 100);
    }
}
