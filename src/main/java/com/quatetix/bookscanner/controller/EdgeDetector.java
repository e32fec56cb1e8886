/*
 * Finds a page's line segments and outline and passes them to a PageEditListener. startCheck runs
 * CheckLsdTask, which reads the page's stored crop quad and edges in the background unless
 * skipCache is set. On a hit, the stored data goes straight to the listener. Otherwise detection
 * runs on the given bitmap, or on a downscaled copy of the image. That copy is made in
 * ScaleImageTask when preferScaled is set, or else inline on the main thread. LsdNative callbacks
 * then turn the native results into edges and a quad or book outline, sharing the bitmap and
 * sourceWidth fields with both tasks.
 */
package com.quatetix.bookscanner.controller;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.util.LineSegment;
import com.quatetix.bookscanner.common.util.LsdNative;
import com.quatetix.bookscanner.common.util.PageOutline;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Edge Detector, in general, takes bitmap or image and converts them to edges, using LSDNative
 * algorithms.
 */
public class EdgeDetector {

    private final LogHelper logHelper = new LogHelper(this, true);
    private Bitmap bitmap;
    private PageEditListener listener;
    /**
     * Reported to the listener with every edge list, from the bitmap width in detectEdges or from
     * the stored quad in CheckLsdTask.
     */
    private int sourceWidth;
    /**
     * detectEdges keeps the height in a local, so this field is assigned only from stored crop
     * data.
     */
    private int sourceHeight;
    Image image;
    private boolean skipCache;
    private boolean preferScaled;
    private long pageId = -1;

    /**
     * Constructor accepting bitmap and listener.
     *
     * @param image    Image used when no bitmap is given
     * @param bitmap   Bitmap to be parsed
     * @param listener Edit listener to return the result to
     * @param pageId   Id of the page opened
     * @param skipCache if true, cached version will be ignored, else cached data will be available
     */
    EdgeDetector(Image image, Bitmap bitmap, PageEditListener listener, long pageId,
                 boolean skipCache) {
        // With preferScaled false, a missing bitmap is downscaled inline in
        // CheckLsdTask.onPostExecute rather than in a background task.
        this(image, bitmap, listener, pageId, skipCache, false);
    }

    /**
     * Constructor accepting bitmap and listener.
     *
     * @param image    Image used when no bitmap is given
     * @param bitmap   Bitmap to be parsed
     * @param listener Edit listener to return the result to
     * @param pageId   Id of the page opened
     * @param skipCache    if true, cached version will be ignored, else cached data will be available
     * @param preferScaled if true scaling will be performed in background for non empty images
     */
    EdgeDetector(Image image, Bitmap bitmap, PageEditListener listener, long pageId,
                 boolean skipCache, boolean preferScaled) {
        this.image = image;
        this.bitmap = bitmap;
        this.listener = listener;
        this.pageId = pageId;
        this.skipCache = skipCache;
        this.preferScaled = preferScaled;


        // The bitmap is logged in preference to the image, matching CheckLsdTask, which uses the
        // bitmap first when both are given.
        if (bitmap != null) {
            logHelper.d("Bitmap attributes " + bitmap.getWidth() + "x" + bitmap.getHeight()
            );
        } else if (image != null) {
            logHelper.d("Image attributes " + image.getSize().getWidth() + "x"
                    + image.getSize().getHeight()
            );
        }
    }


    /**
     * Does nothing without a bitmap, for example when downscale returned null, so the listener
     * then receives no callback at all.
     */
    private void detectEdges() {
        if (bitmap == null) {
            return;
        }

        sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();
        logHelper.d("onBitmapLoaded LSDBitmapWidth = " + sourceWidth);
        final LsdNative lsdNative = new LsdNative();

        // skipCache is passed on to LsdNative, and LsdNative decides whether the plain quad
        // callback or the book callback fires.
        lsdNative.start(bitmap, null, new LsdNative.LsdListener() {
            @Override
            public void onLsdFinished(int srcWidth, int srcHeight,
                                      double[] resultValues, int[] intValues, Double error) {
                // Drops the reference to the analysed bitmap once native detection has finished.
                bitmap = null;

                ArrayList<LineSegment> edgeList = toEdgeList(resultValues);

                if (listener != null) {
                    // Edges are always delivered before the quad, and onQuadInfoAvailable follows
                    // even when the quad is null.
                    listener.onEdgeInfoAvailable(edgeList, sourceWidth);
                }

                QuadInfo quadInfo = null;

                // Without corner values no QuadInfo is built, so the listener receives null.
                if (intValues != null) {
                    quadInfo = new QuadInfo(srcWidth, srcHeight, intValues, 0, error);
                }

                logHelper.d(
                        "LsdNative onLsdFinished with quadInfo = " + (quadInfo != null)
                                + " and quad error " + error);
                if (listener != null) {
                    listener.onQuadInfoAvailable(quadInfo);
                }
            }

            @Override
            public void onLsdBookFinished(int srcWidth, int srcHeight,
                                          double[] resultValues,
                                          double[] cornerValues,
                                          double[] edgeFlagValues,
                                          boolean[] flags,
                                          Double error) {
                bitmap = null;

                ArrayList<LineSegment> edgeList = toEdgeList(resultValues);

                if (listener != null) {
                    listener.onEdgeInfoAvailable(edgeList, sourceWidth);
                }

                PageOutline bookQuadInfo = null;

                // All three arrays are required; if any is null the listener gets a null outline.
                if (cornerValues != null && edgeFlagValues != null && flags != null) {
                    bookQuadInfo = new PageOutline(srcWidth, srcHeight, toIntArray(cornerValues),
                            toIntArray(edgeFlagValues),
                            flags, 0, error);
                }

                logHelper.d(
                        "LsdNative onLsdFinished with bookQuadInfo = " + (bookQuadInfo != null)
                                + " and quad error " + error);
                if (listener != null) {
                    listener.onBookQuadInfoAvailable(bookQuadInfo);
                }
            }

            // Each value is cast to int, which truncates toward zero: 12.9 becomes 12 and -0.7
            // becomes 0. A null input yields null.
            int[] toIntArray(double[] resultValues) {
                if (resultValues == null) {
                    return null;
                }

                int[] ret = new int[resultValues.length];

                int i = 0;
                for (double d : resultValues) {
                    ret[i++] = (int) d;
                }
                return ret;
            }

            ArrayList<LineSegment> toEdgeList(double[] resultValues) {
                ArrayList<LineSegment> edgeList;

                if (resultValues != null) {
                    // Each segment takes four doubles in the order startX, startY, endX, endY.
                    // Integer division drops any remainder, so 10 values give 2 segments and the
                    // last 2 values are ignored.
                    int numEdges = resultValues.length / 4;
                    logHelper.d("LsdNative onLsdFinished with " + numEdges + " edges");

                    edgeList = new ArrayList<>(numEdges);

                    for (int i = 0; i < numEdges; i++) {
                        double startX = resultValues[i * 4];
                        double startY = resultValues[i * 4 + 1];
                        double endX = resultValues[i * 4 + 2];
                        double endY = resultValues[i * 4 + 3];

                        LineSegment edge = new LineSegment(startX, startY, endX, endY);
                        edgeList.add(edge);
                    }
                } else {
                    // Null results become an empty list, so onEdgeInfoAvailable never receives
                    // null from this path.
                    logHelper.d("libjpeg res is NULL ! ");
                    edgeList = new ArrayList<>();
                }
                return edgeList;
            }

            @Override
            public void onLsdProgress(long progress) {
                logHelper.d("LsdNative onProgress: " + progress);
            }

            @Override
            public void onLsdCancelled() {
                logHelper.d("LsdNative onLsdCancelled");
            }
        }, skipCache);
    }

    /**
     * AsyncTask.execute must be called on the main thread, and each call starts a fresh cache
     * check.
     */
    public void startCheck() {
        new CheckLsdTask().execute();
    }

    /**
     * Bounds the image to 2048 by 2048 under the hard memory restriction, then halves each side;
     * for example, 2048x1536 becomes 1024x768. Returns null if the image yields no bitmap.
     */
    private Bitmap downscale(Image image) {
        Bitmap bitmap =
                image.getScaledBitmap(2 * 1024, 2 * 1024, null, Image.RestrictMemory.HARD);

        if (bitmap == null) {
            return null;
        }

        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();
        // The cast truncates, so an odd width of 1537 becomes 768.
        int bitmapWidth = (int) ((float) sourceWidth / 2.0f);
        int bitmapHeight = (int) ((float) sourceHeight / 2.0f);
        try {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
        } catch (OutOfMemoryError err) {
            logHelper.d("out of memory while creating scaled bitmap !");
            err.printStackTrace();
        }

        return bitmap;
    }

    private class CheckLsdTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled in doInBackground and read in onPostExecute on the main thread.
         */
        private List<LineSegment> edges;
        private QuadInfo quadInfo;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean res;
            DocumentModel model = new DocumentModel();
            PageProperties properties = model.getPage(pageId);
            // Stored data is used only when the cache is not skipped, the page exists, its
            // crop-data count is positive and a stored quad is found.
            if (!skipCache && properties != null && properties.getHasCropData() > 0) {
                quadInfo = model.getCropQuad(pageId);

                if (quadInfo != null) {
                    sourceWidth = quadInfo.getSrcWidth();
                    sourceHeight = quadInfo.getSrcHeight();
                    logHelper.d("CheckLSDTask LSDBitmapWidth = " + sourceWidth);

                    edges = model.getCropEdges(pageId);

                    // A stored quad without stored edges still counts as a hit, with an empty edge
                    // list.
                    if (edges == null) {
                        edges = new ArrayList<>(0);
                    }

                    res = true;
                }
                else {
                    res = false;
                }
            } else {
                res = false;
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On a hit no detection runs, and the stored data arrives as a plain quad, never as a
            // book outline.
            if (result) {
                bitmap = null;
                if (listener != null) {
                    listener.onEdgeInfoAvailable(edges, sourceWidth);
                }

                if (listener != null) {
                    listener.onQuadInfoAvailable(quadInfo);
                }
            }
            else {
                // Order of choice: the given bitmap, then background scaling, then inline
                // downscaling. With neither a bitmap nor an image, nothing is reported.
                if (bitmap != null) {
                    detectEdges();
                }
                else {

                    if (preferScaled && image != null) {
                        new ScaleImageTask().execute(image);
                    }
                    else if (image != null) {
                        // Runs on the main thread, because onPostExecute does.
                        bitmap = downscale(image);
                        detectEdges();
                    }
                }
            }
        }
    }

    private class ScaleImageTask extends AsyncTask<Image, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Image... images) {
            Image image = images[0];
            return downscale(image);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The scaled bitmap may be null, in which case detectEdges returns without notifying
            // the listener.
            EdgeDetector.this.bitmap = bitmap;
            detectEdges();
        }
    }
}
