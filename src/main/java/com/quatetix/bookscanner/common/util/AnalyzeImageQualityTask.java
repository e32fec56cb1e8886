package com.quatetix.bookscanner.common.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.image.Image;

import java.util.Arrays;

/**
 * Measures the quality of a page picture inside the page's quad (the inner box of its corners;
 * the whole picture without a quad), on the picture brought to WORK_SIZE pixels on its long side:
 * blur is the mean width in pixels of the strongest edges (a sharp page about 2, a blurred one 5
 * and more), noise the variance of the picture's grain in gray levels (Immerkaer's residual,
 * robust to the text's edges), darkArea the percentage of the page too dark to read, surfaceWear
 * the percentage of the page darker than its own paper (stains, creases, shadows) and overBright
 * the percentage burnt out white (flash glare).
 */
public class AnalyzeImageQualityTask extends AsyncTask<Void, Void, Void> {

    public interface AnalyzeImageQualityListener {
        void onAnalysisFinished(double blur, double noise, double darkArea, double surfaceWear, double overBright);
    }

    private static final int WORK_SIZE = 1024;
    private static final int CELLS = 16;

    private final LogHelper log = new LogHelper(this);
    private final byte[] jpeg;
    private final Double[] quad;
    private final AnalyzeImageQualityListener listener;
    private double blur, noise, darkArea, surfaceWear, overBright;

    /**
     * @param quad the page's corners, x0, y0 .. x3, y3, x divided by the picture's width and y by
     *             its height; null for the whole picture
     */
    public AnalyzeImageQualityTask(byte[] jpeg, Double[] quad, AnalyzeImageQualityListener listener) {
        this.jpeg = jpeg;
        this.quad = quad;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The decoded bitmap may still exceed WORK_SIZE. It is shrunk below, never enlarged.
            Bitmap bitmap = new Image(jpeg).getScaledBitmap(WORK_SIZE, WORK_SIZE, null, Image.RestrictMemory.NONE);
            float scale = (float) WORK_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            }
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            // Without a usable quad, a twentieth of each side is left out. For 1024 x 768 that is
            // the box 51, 38 to 973, 730.
            int[] box = {w / 20, h / 20, w - w / 20, h - h / 20};
            if (quad != null && quad.length == 8) {
                double[] xs = {quad[0], quad[2], quad[4], quad[6]}, ys = {quad[1], quad[3], quad[5], quad[7]};
                // After sorting, the second and third x and y bound a box inside the page,
                // whatever the corner order.
                Arrays.sort(xs);
                Arrays.sort(ys);
                // An inner box of 16 pixels or less on either side keeps the default box.
                if ((xs[2] - xs[1]) * w > 16 && (ys[2] - ys[1]) * h > 16) {
                    box = new int[]{(int) Math.max(0, xs[1] * w), (int) Math.max(0, ys[1] * h),
                            (int) Math.min(w, xs[2] * w), (int) Math.min(h, ys[2] * h)};
                }
            }
            int bw = box[2] - box[0], bh = box[3] - box[1];
            int[] pixels = new int[bw * bh];
            // The stride is bw because pixels holds only the box.
            bitmap.getPixels(pixels, 0, bw, box[0], box[1], bw, bh);
            int[] gray = new int[bw * bh];
            for (int i = 0; i < gray.length; i++) {
                int p = pixels[i];
                // Luma with the weights 0.299, 0.587 and 0.114, in integers: pure white gives 255.
                gray[i] = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
            }
            blur = edgeWidth(gray, bw, bh);
            noise = noiseVariance(gray, bw, bh);
            measurePaper(gray, bw, bh);
        } catch (Exception e) {
            log.e("Could not analyze the picture: " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread, after doInBackground.
        listener.onAnalysisFinished(blur, noise, darkArea, surfaceWear, overBright);
    }

    /**
     * Mean width of the edges whose gradient is at least a third of the strongest (its 99.5th
     * percentile): from each gradient peak along a row or a column, the run over which the gray
     * level keeps rising or falling.
     */
    private static double edgeWidth(int[] gray, int w, int h) {
        int[] histogram = new int[256];
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                // The gradient is halved, so at most 127 and within the histogram.
                histogram[Math.max(Math.abs(gray[i + 1] - gray[i - 1]), Math.abs(gray[i + w] - gray[i - w])) / 2]++;
            }
        }
        int strongest = 255;
        // Walks down from 255 while at most 0.5 % of the inner pixels lie at or above. For 1000 x
        // 1000, that is 4980 of 996004 pixels.
        for (int above = 0; strongest > 0 && (above + histogram[strongest]) * 200L <= (long) (w - 2) * (h - 2); strongest--) {
            above += histogram[strongest];
        }
        // At least 4, so the paper's grain does not count as edges.
        int threshold = Math.max(4, strongest / 3);
        long widths = 0, edges = 0;
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 walks the rows with step 1, pass 1 the columns with step w.
            int step = pass == 0 ? 1 : w, lines = pass == 0 ? h : w, length = pass == 0 ? w : h;
            for (int line = 0; line < lines; line++) {
                int start = pass == 0 ? line * w : line;
                // Starting at 2 and stopping 2 before the end keeps i ± 2 steps inside the line.
                for (int k = 2; k < length - 2; k++) {
                    int i = start + k * step;
                    int g = (gray[i + step] - gray[i - step]) / 2;
                    int before = (gray[i] - gray[i - 2 * step]) / 2, after = (gray[i + 2 * step] - gray[i]) / 2;
                    // A peak must be at least as strong as the one before and stronger than the
                    // one after, so a plateau of equal gradients counts once.
                    if (Math.abs(g) < threshold || Math.abs(g) < Math.abs(before) || Math.abs(g) <= Math.abs(after)) {
                        continue;
                    }
                    int sign = g > 0 ? 1 : -1, lo = k, hi = k;
                    // The edge widens while the gray level keeps moving in the edge's direction.
                    // hi - lo is its width in pixels.
                    while (lo > 0 && sign * (gray[start + lo * step] - gray[start + (lo - 1) * step]) > 0) {
                        lo--;
                    }
                    while (hi < length - 1 && sign * (gray[start + (hi + 1) * step] - gray[start + hi * step]) > 0) {
                        hi++;
                    }
                    widths += hi - lo;
                    edges++;
                }
            }
        }
        return edges == 0 ? 0 : (double) widths / edges;
    }

    /**
     * Variance of the grain: the residual of the mask (1 -2 1, -2 4 -2, 1 -2 1) has a standard
     * deviation of 6 sigma for noise of sigma; its median absolute value leaves the edges out.
     */
    private static double noiseVariance(int[] gray, int w, int h) {
        // The mask's weights add up to 16 in absolute value, so |r| is at most 16 x 255 = 4080.
        int[] histogram = new int[16 * 256 + 1];
        long n = 0;
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                int r = gray[i - w - 1] - 2 * gray[i - w] + gray[i - w + 1]
                        - 2 * gray[i - 1] + 4 * gray[i] - 2 * gray[i + 1]
                        + gray[i + w - 1] - 2 * gray[i + w] + gray[i + w + 1];
                histogram[Math.abs(r)]++;
                n++;
            }
        }
        int median = 0;
        // The median is the first value at which half of the residuals lie at or below.
        for (long below = histogram[0]; below * 2 < n; below += histogram[++median]) {
        }
        // The median absolute value of normal noise is 0.6745 sigma. A median of 8 gives sigma
        // 1.98 and a variance of 3.9.
        double sigma = median / (0.6745 * 6);
        return sigma * sigma;
    }

    /**
     * The paper's level of each of CELLS x CELLS cells (its 90th percentile, above the ink):
     * darkArea counts cells under 80, surfaceWear the others under 80 % of the median cell;
     * overBright counts the pixels at 250 and above.
     */
    private void measurePaper(int[] gray, int w, int h) {
        int[] levels = new int[CELLS * CELLS];
        long burnt = 0;
        for (int cy = 0; cy < CELLS; cy++) {
            for (int cx = 0; cx < CELLS; cx++) {
                int[] histogram = new int[256];
                int count = 0;
                // Integer bounds tile the box without gaps. For h = 1000, rows 0..61 then 62..124.
                for (int y = cy * h / CELLS; y < (cy + 1) * h / CELLS; y++) {
                    for (int x = cx * w / CELLS; x < (cx + 1) * w / CELLS; x++, count++) {
                        histogram[gray[y * w + x]]++;
                    }
                }
                int level = 255;
                // Stops at the highest level that a tenth or more of the cell's pixels reach or
                // exceed, its 90th percentile.
                for (int above = 0; level > 0 && (above + histogram[level]) * 10 <= count; level--) {
                    above += histogram[level];
                }
                levels[cy * CELLS + cx] = level;
                for (int v = 250; v < 256; v++) {
                    burnt += histogram[v];
                }
            }
        }
        int[] sorted = levels.clone();
        Arrays.sort(sorted);
        // Of the 256 cells, the median is the upper middle one, index 128.
        int median = sorted[sorted.length / 2], dark = 0, worn = 0;
        for (int level : levels) {
            if (level < 80) {
                dark++;
            } else if (level < median * 0.8) {
                worn++;
            }
        }
        darkArea = 100.0 * dark / levels.length;
        surfaceWear = 100.0 * worn / levels.length;
        // overBright is a share of all pixels of the box, not of the cells.
        overBright = 100.0 * burnt / ((long) w * h);
    }
}
