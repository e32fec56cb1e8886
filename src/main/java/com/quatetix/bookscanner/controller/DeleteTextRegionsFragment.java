package com.quatetix.bookscanner.controller;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.util.OcrResults;
import com.quatetix.bookscanner.common.util.TesseractPool;
import com.quatetix.bookscanner.common.util.ThresholdNative;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.ImageOrientation;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.view.OcrGraphicsView;
import com.quatetix.bookscanner.view.OcrImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that shows the OCR text regions of a page and deletes the ones
 * marked for deletion.
 */
public class DeleteTextRegionsFragment extends Fragment implements
        View.OnClickListener, View.OnLongClickListener, ThresholdNative.ThresholdListener,
        TesseractPool.OcrProgressHandler{

    private final LogHelper log = new LogHelper(this);
    private ProgressBar progressBar;
    private OcrImageView imageView;
    private Bitmap sourceBitmap;
    private Bitmap mutableBitmap;
    private double scaleFactor;
    private OcrGraphicsView graphicsView;
    private Image pageImage;
    private int previewWidth;
    private int previewHeight;
    private int bitmapWidth;
    private int bitmapHeight;
    private List<Rect> regions = new ArrayList<Rect>();
    private OcrResults ocrResults = null;
    long pageId = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            // Read the page id from the intent
            Intent intent = activity.getIntent();
            // -1 means the extra is missing, and in that case the activity is closed.
            pageId = intent.getLongExtra(
                    "OCR_RESULTS_PAGE_ID", -1);
            // Validate arguments
            if (pageId == -1) {
                activity.finish();
                return;
            }
            DocumentModel currentDocumentModel = new DocumentModel();
            currentDocumentModel.getPage(pageId);
        }
        // Launch the task.
        loadImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Create the view.
        View view = inflater.inflate(R.layout.fragment_delete_text_regions,
                container, false);
        // Retain view references.
        imageView = (OcrImageView) view.findViewById(R.id.deleteTetImageView);
        graphicsView = (OcrGraphicsView) view.findViewById(R.id.deleteTextGraphicsView);
        // Configure progress bar
        progressBar = (ProgressBar) view.findViewById(R.id.delete_text_progress);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * Starts loading the page image.
     */
    private void loadImage() {
        // The chain runs page image, then bitmap, then OCR regions, each task starting the next
        // one from its onPostExecute.
        new ImageLoadTask().execute(pageId);
    }

    /**
     * A task to load the image from the document model.
     */
    private class ImageLoadTask extends AsyncTask<Long, Void, Image> {
        /**
         * Loads the cropped image of the page on a background thread.
         * 
         * @param params The page id.
         * @return The loaded image.
         */
        @Override
        protected Image doInBackground(Long... params) {
            long pageId = params[0];
            DocumentModel model = new DocumentModel();
            pageImage = model.getCroppedImage(pageId);
            return pageImage;
        }

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         */
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs on the UI thread after {@link #doInBackground}.
         * 
         * @param result The result of the operation computed by
         *            {@link #doInBackground}.
         */
        @Override
        protected void onPostExecute(final Image result) {
            BitmapLoadTask task = new BitmapLoadTask(true);
            task.execute(result);
        }
    }

    private class RegionLoadTask extends AsyncTask<Long, Void, Boolean> {

        ArrayList<Rect> rects = new ArrayList<Rect>();

        /**
         * Loads the OCR results of the page and the rectangles of its regions
         * on a background thread.
         * 
         * @param params The page id.
         * @return True if the OCR results were loaded.
         */
        @Override
        protected Boolean doInBackground(Long... params) {
            boolean result = false;

            long pageId = params[0];
            // A fresh OcrResults is created on each load. deleteSelectedRegions works on this
            // instance, so it is not usable until this task has run.
            ocrResults = new OcrResults();
            ocrResults.setPageID(pageId);
            ocrResults.setIsTitle(false);
            if (ocrResults.load(null)) {
                List <OcrResults.OcrRegion> regions = ocrResults.getRegions();
                for (OcrResults.OcrRegion r : regions) {
                    int startRow = r.getStartRow();
                    int endRow = r.getEndRow();
                    // getRegionRect can return null for a region with no rows or no valid
                    // references, so the list may hold null entries. One entry is added per
                    // region, which keeps list positions equal to region indices.
                    Rect rect = getRegionRect(startRow, endRow);
                    rects.add(rect);
                }

                //it's possible the bitmap is immutable and can't be edited, so we need a mutable one to use
                mutableBitmap = sourceBitmap;
                if(!mutableBitmap.isMutable()) {
                    mutableBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
                    if(mutableBitmap == null) {
                        //failed to create a mutable bitmap, so use the original and hope for the best
                        mutableBitmap = sourceBitmap;
                    }
                }

                result = true;

            }

            return result;
        }

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         */
        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs on the UI thread after {@link #doInBackground}.
         * 
         * @param result The result of the operation computed by
         *            {@link #doInBackground}.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The region list is replaced only on the UI thread, after the background load has
                // filled the task's own list, so the view never sees a half-built list.
                regions = rects;
                // The view is given both the size of the loaded bitmap and the size of the bitmap
                // it draws on, so it can map region rectangles between the two.
                graphicsView.setRegions(regions,
                                         bitmapWidth,
                                         bitmapHeight,
                                         mutableBitmap.getWidth(),
                                         mutableBitmap.getHeight());
                graphicsView.invalidate();
            }
            // The progress bar is hidden whether or not the OCR results loaded.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
    * A task to load the bitmap from the document model.
    */
    private class BitmapLoadTask extends AsyncTask<Image, Void, Bitmap> {

        int rotation = 0;
        Bitmap bitmap = null;

        /**
         * A task to load a bitmap.
         * 
         * @param showIndeterminateProgress Currently ignored.
         */
        BitmapLoadTask(boolean showIndeterminateProgress) {
        }

        /**
         * Loads a scaled bitmap of the page image on a background thread.
         * 
         * @param params The image; only the first one is used.
         * @return A Bitmap that has been resized and decoded.
         */
        @Override
        protected Bitmap doInBackground(Image... params) {
            Image image = params[0];
            if (image == null) return null;

            ImageOrientation orientation = image.getSize().getOrientation();
            switch(orientation) {
                case ROTATE_90: {
                    rotation = 90;
                    break;
                }
                case ROTATE_180: {
                    rotation = 180;
                    break;
                }
                case ROTATE_270: {
                    rotation = 270;
                    break;
                }   
            }

            // Pre-calculate the image size to read
            int imgWidth = 0;
            int imgHeight = 0;
            // The size is read from the pageImage field, which ImageLoadTask set; it is the same
            // object as params[0].
            Image.ImageSize tempBounds = pageImage.getSize();
            imgWidth = tempBounds.getWidth();
            imgHeight = tempBounds.getHeight();
            // For a 90 or 270 degree orientation, width and height are swapped so the size limit
            // applies to the image as it is displayed.
            if (rotation == 90 || rotation == 270) {
                imgWidth = tempBounds.getHeight();
                imgHeight = tempBounds.getWidth();
            }

            // Limit the number of pixels to load
            final int maxDisplayMPixels = 9000000;
            // The int product is formed before it is widened to double. For example, 4000x3000
            // gives 12,000,000 pixels.
            double imgMPixels = imgWidth * imgHeight;
            double displayScaleFactor = imgMPixels / maxDisplayMPixels;
            int scaleWidth = imgWidth;
            int scaleHeight = imgHeight;
            // When the image has more than 9,000,000 pixels, both sides are divided by the square
            // root of the ratio, which keeps the aspect ratio. For example, 12,000,000/9,000,000 =
            // 1.333, whose square root is 1.155, so 4000x3000 becomes 3464x2598. Smaller images
            // keep their size, and the field scaleFactor is left unchanged.
            if (displayScaleFactor > 1.0) {
                displayScaleFactor = Math.sqrt(displayScaleFactor);
                scaleWidth = (int) ((double) scaleWidth / displayScaleFactor + 0.5);
                scaleHeight = (int) ((double) scaleHeight / displayScaleFactor + 0.5);
                scaleFactor = displayScaleFactor;
            }

            // Load the scaled bitmap
            bitmap = pageImage.getScaledBitmap(scaleWidth,
                                           scaleHeight,
                                           null,
                                           Image.RestrictMemory.NONE);

            // If the size of the returned bitmap is not the same as the 
            // destination, only attempt to scale the bitmap down once.
            if (bitmap == null) {
                return null;
            } else if (bitmap.getHeight() > scaleHeight || bitmap.getWidth() > scaleWidth) {
                Bitmap scaledBitmap = Bitmap
                        .createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
                if (scaledBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = scaledBitmap;
                }
            }

            log.d("Big bitmap" + " (source " + imgWidth + "x" + imgHeight
                  + ", requested " + scaleWidth + "x" + scaleHeight
                  + ", actual " + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");

            return bitmap;
        }

        /**
         * Runs on the UI thread after {@link #doInBackground}.
         * 
         * @param result The result of the operation computed by
         *            {@link #doInBackground}.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The task's field is checked instead of the parameter. Both hold the same bitmap,
            // because doInBackground returns the field.
            if (this.bitmap == null) {
                Activity activity = getActivity();
                // The toast is skipped if the fragment has been detached from its activity.
                if (activity == null) return;
                Toast.makeText(activity, R.string.could_not_load_page, Toast.LENGTH_LONG).show();
                return;
            }

            previewWidth = this.bitmap.getWidth();
            previewHeight = this.bitmap.getHeight();

            // Each preview side is capped at 1024 pixels and at the current size of the view. If
            // the view has not been laid out yet, its size of 0 makes the preview 0.
            int maxPreviewWidth = Math.min(1024, imageView.getWidth());
            int maxPreviewHeight = Math.min(1024, imageView.getHeight());

            if (this.bitmap.getWidth() > maxPreviewWidth || this.bitmap.getHeight() > maxPreviewHeight) {
                // The smaller of the two ratios is used so that both sides fit. For example,
                // 3464x2598 in a 1024x1024 box gives 0.2956, which is 1024x768.
                double scaleFactor = Math.min((double) maxPreviewWidth / (double) this.bitmap.getWidth(),
                                              (double) maxPreviewHeight / (double) this.bitmap.getHeight());
                previewWidth = (int) ((double) this.bitmap.getWidth() * scaleFactor + 0.5);
                previewHeight = (int) ((double) this.bitmap.getHeight() * scaleFactor + 0.5);
                log.d("Preview bitmap (scaled to " + previewWidth + "x" + previewHeight + ")");
            }

            sourceBitmap = this.bitmap;
            if (sourceBitmap == null)  return;
            bitmapHeight = sourceBitmap.getHeight();
            bitmapWidth = sourceBitmap.getWidth();
            imageView.setImageBitmap(sourceBitmap);
            // The regions are loaded only after sourceBitmap is set, because RegionLoadTask copies
            // it.
            RegionLoadTask task = new RegionLoadTask();
            task.execute(pageId);
        }
    }

    /**
     * @return if the current list of items has any items marked for deletion.
     */
    public boolean hasDeleteRegions() {
        if (graphicsView == null) {
            return false;
        }

        List<Boolean> badList = graphicsView.getDeleteRegions();
        if (badList == null) {
            return false;
        }
        // True as soon as any region is flagged.
        for (Boolean bad : badList) {
            if (bad) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the rectangle of a given region.
     * 
     * @param startRow The starting row of the text region.
     * @param endRow The end row of the text region.
     * @return The rectangle that surrounds the region.
     */
    private Rect getRegionRect(int startRow, int endRow) {
        Rect textArea = null;

        if (ocrResults == null
                || ocrResults.getReferences() == null
                || ocrResults.getSequences() == null) {
            return textArea;
        }

        List<OcrResults.OcrResultsSequence> sequences = ocrResults.getSequences();

        // Rows outside the reference table are skipped rather than rejected, so a partly
        // out-of-range region still gets the union of its valid rows.
        for (int row = startRow; row <= endRow; row++) {
            if (row < 0 || row >= ocrResults.getReferences().size()) {
                continue;
            }
            List<Integer> rowRefs = ocrResults.getReferences().get(row);
            for (int column = 0; column < rowRefs.size(); column++) {
                int index = rowRefs.get(column);
                // A negative reference marks a cell with no sequence and adds nothing to the
                // rectangle.
                if (index < 0) {
                    continue;
                }

                // Get the bounds of the sequence
                Rect mBounds = sequences.get(index).getRect();

                // The first valid sequence seeds a copy of its bounds, so union never changes the
                // sequence's own Rect.
                if (textArea == null) {
                    textArea = new Rect(mBounds);
                } else {
                    textArea.union(mBounds);
                }
            }
        }

        return textArea;
    }

    /**
     * Delete the regions marked for deletion and save.
     */
    public void deleteSelectedRegions() {
        if (graphicsView == null || ocrResults == null) {
            return;
        }

        List<Boolean> badList = graphicsView.getDeleteRegions();
        if (badList == null) {
            return;
        }

        boolean hasChanged = false;

        // Removing from the highest index down keeps the lower indices in badList pointing at the
        // same regions. Going upward would shift later regions after each removal.
        for (int i = badList.size() - 1; i >= 0; i--) {
            if (badList.get(i)) {
                hasChanged = true;
                ocrResults.removeRegion(i);
            }
        }

        if (hasChanged) {
            ocrResults.save(getActivity());

            // The recognized text is stored in the model only when a valid page id was read from
            // the intent, since -1 means no page.
            if (pageId >= 0) {
                DocumentModel sqliteDocumentModel = new DocumentModel();

                String modifiedOcrText = ocrResults.toString();
                sqliteDocumentModel.setPageRecognizedContentPair(pageId, modifiedOcrText, "");
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void onOcrProgressValue(int modeIndex, int mode, int total,
            int left, int top, int width, OcrResults ocrResults) {

    }

    @Override
    public void onThresholdFinished(boolean success, Bitmap feedbackBitmap,
            byte[] pixelData) {

    }

    @Override
    public void onThresholdCancelled() {

    }

    @Override
    public void onThresholdProgress(long mIndex) {

    }

}
