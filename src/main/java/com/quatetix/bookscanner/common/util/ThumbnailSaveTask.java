/*
 * Finds a likely title line near the top of a page bitmap, reads it with English Tesseract and
 * stores the text as the page's title, all on a background thread. recognizeTitle gets packed
 * component boxes from OcrPageFragment.getPageRegions, findTitleRegion picks the topmost box that
 * passes the shape tests, and Tesseract reads only that rectangle. Any failure returns without
 * storing a title.
 */
package com.quatetix.bookscanner.common.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.controller.OcrPageFragment;
import com.quatetix.bookscanner.model.DocumentModel;

public class ThumbnailSaveTask extends AsyncTask<Void, Void, Void> {

    private long pageId = -1;
    private Bitmap image = null;

    private final LogHelper log = new LogHelper(this);

    public ThumbnailSaveTask(Bitmap image, long pageId) {
        this.image = image;
        this.pageId = pageId;
    }

    /**
     * Coordinates come in groups of five ints, the first unused here, then x, y, width and height.
     * A box qualifies when taller than 10, starting in the top quarter, smaller than a quarter of
     * the image and less than half as tall as wide. E.g. on 1000×1600, a 400×40 box at y=100
     * passes (40<200, 100<400, 16000<400000); among passing boxes the smallest y wins, and on a
     * tie the earlier box stays.
     */
    private Rect findTitleRegion(int[] region_coords) {
        if (region_coords == null || region_coords.length < 5) return null;
        Rect bestTitleRegion = null;
        int mImgWidth = image.getWidth();
        int mImgHeight = image.getHeight();
        for(int k = 0; k < region_coords.length;k+=5)
        {
            int x = region_coords[k+1];
            int y = region_coords[k+2];
            int width = region_coords[k+3];
            int height = region_coords[k+4];
            if( height > 10 && y < mImgHeight / 4 && (width*height) < (mImgWidth*mImgHeight)/4 && height < width/2)
            {
                if (bestTitleRegion == null) {
                    bestTitleRegion = new Rect(x, y, x + width, y + height);
                } else
                {
                    if (y < bestTitleRegion.top)
                        bestTitleRegion.set(x, y, x + width, y + height);
                }
            }
        }
        return bestTitleRegion;
    }


    private void recognizeTitle() {
        Rect bestTitleRegion;
        try {
            // Region detection failure, including errors, ends the task without a title.
            int[] components = OcrPageFragment.getPageRegions(this.image);
            bestTitleRegion = findTitleRegion(components);
        } catch (Throwable t) {
            log.e("OcrTitleTask::recognizeTitleRegion: " + t.getMessage());
            return;
        }
        if ( bestTitleRegion == null )
            return;
        TessBaseAPI api = new TessBaseAPI( null );
        // The finally block calls end on every path once the API object exists, including the
        // early returns after init or setImage fail.
        try {
        try {
            if (!api.init(TesseractPool.getTessPath(), "eng")) {
                return;
            }
        } catch (RuntimeException ignored) {
            return;
        }
        try {
            api.setImage(this.image);
        } catch (Throwable t) {
            return;
        }
        // Limits recognition to the chosen box so only the title line is read.
        api.setRectangle(bestTitleRegion);
        api.getHOCRText(0);
        String title = api.getUTF8Text();
        // A null text leaves the page's title unchanged.
        if (title == null) return;

        log.d("Found title text '" + title + "'");
        DocumentModel dm = new DocumentModel();
        dm.setTitleText(this.pageId, title);
        } finally {
            api.end();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The elapsed time is logged in milliseconds by dividing nanoseconds by 1,000,000.
        long startTime = 0;
        startTime = System.nanoTime();
        recognizeTitle();
        long endTime = System.nanoTime();
        log.d("Recognize title region CPU time " + (endTime - startTime) / 1000000L);

        return null;
    }


}
