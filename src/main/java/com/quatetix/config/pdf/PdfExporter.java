/*
 * Exports a scanned document as a PDF file, with one page per scanned page, and keeps finished
 * exports in a file cache so a repeated export can be restored instead of rebuilt. exportPdf
 * resolves the document, tries the cache, and otherwise walks the page cursor: it sizes each page,
 * fits the cropped image centred inside the margins, draws the page's OCR text, then embeds the
 * image either as its original JPEG bytes or as a rescaled bitmap. drawPageText groups OCR
 * sequences into words and places each word at an estimated baseline, scaled to its box width.
 * Cache maintenance runs on background AsyncTasks, and status records whether the last export
 * succeeded.
 */
package com.quatetix.config.pdf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.CommonPreferences;
import com.quatetix.bookscanner.common.FileCache;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.OperationStatus;
import com.quatetix.bookscanner.common.ValueHolder;
import com.quatetix.bookscanner.common.util.OcrResults;
import com.quatetix.bookscanner.controller.MyApplication;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.ImageProcessing;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;
import com.fenlerel.office.pdfExport.PdfGraphicsContext;
import com.fenlerel.office.pdfExport.PdfWriter;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PdfExporter {

    /**
     * Filled on the first call to getNonBaselineChars and then reused; it is also the lock object
     * that guards that filling.
     */
    private static final Set<Character> nonBaselineChars = new HashSet<>();

    private final LogHelper log = new LogHelper(this);
    /**
     * exportPdf sets this to PDF_EXPORT_FAILED at its start and to PDF_EXPORT_SUCCEEDED only after
     * a successful run, so it reflects the most recent export.
     */
    private OperationStatus status = OperationStatus.UNDEFINED;
    /**
     * Can become null once a CacheTask with code 3 closes it; every use checks for null first.
     */
    private FileCache cache = null;
    private static PdfExporter instance = null;
    /**
     * Private so that instances come only from getInstance; the cache is opened here and then
     * initialized asynchronously.
     */
    private PdfExporter(Context context) {
        cache = FileCache.open(context, "pdf", 20971520);
        initCache();
    }

    /**
     * Loads the code points from the non_baseline_unicodes resource array on first use and casts
     * each one to a char. These characters are left out of every baseline estimate in
     * drawPageText. Filling happens inside the lock, so concurrent first calls populate the set
     * once.
     */
    public static Set<Character> getNonBaselineChars() {
        synchronized (nonBaselineChars) {
            if (nonBaselineChars.isEmpty()) {
                int[] ret = MyApplication.getAppContext().getResources().getIntArray(R.array.non_baseline_unicodes);
                for (int i : ret) {
                    nonBaselineChars.add((char) i);
                }
            }
            return nonBaselineChars;
        }
    }

    public OperationStatus getStatus() {
        return status;
    }

    /**
     * Runs a cache operation off the calling thread, chosen by the integer in params[0]: 0 clears,
     * 1 initializes, 2 releases, 3 closes and drops the reference. Any other code does nothing.
     */
    protected class CacheTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            int func = (Integer) (params[0]);
            switch (func) {
                case 0:
                    if (cache != null) {
                        cache.clear();
                    }
                    break;
                case 1:
                    if (cache != null) {
                        cache.initialize();
                    }
                    break;
                case 2:
                    if (cache != null) {
                        cache.release();
                    }
                    break;
                case 3:
                    // After closing, the field is set to null, so later exports skip the cache
                    // entirely.
                    if (cache != null) {
                        cache.close();
                        cache = null;
                    }
                    break;
                default:
                    break;
            }
            return null;
        }
    }

    public void initCache() {
        new CacheTask().execute(1);
    }

    /**
     * Creates the shared instance on the first call, using that call's context; the context passed
     * on later calls is ignored.
     */
    public static PdfExporter getInstance(Context context) {
        if (instance == null) {
            instance = new PdfExporter(context);
        }
        return instance;
    }

    public void releaseCache() {
        new CacheTask().execute(2);
    }

    /**
     * Draws the page's OCR text at positions mapped from image pixels to page units as xoffs + x *
     * k and yoffs + y * k. If the page ID is rejected or the results fail to load, the page simply
     * gets no text.
     */
    private void drawPageText(PdfGraphicsContext pgc, PageProperties pp, float xoffs, float yoffs, float k) {
        OcrResults res = new OcrResults();
        try {
            res.setPageID(pp.getId());
            res.setIsTitle(false);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (!res.load(MyApplication.getAppContext())) {
            return;
        }

        // Characters in this set never contribute to any baseline average.
        Set<Character> nonBaseline = getNonBaselineChars();

        List<String> ocrText = res.getText();
        List<List<Integer>> charSeqNum = res.getReferences();
        List<OcrResults.OcrResultsSequence> ocrSeq = res.getSequences();

        // Init text rendering variables
        float[] baselines = new float[4];   // for baseline approximation

        // pending holds the current word, and left/right/pendtop/pendbot hold its bounding box in
        // image pixels. A word is only drawn when the next word starts, or when the last sequence
        // is reached.
        String pending = "";
        float left = 0, pendtop = 0, pendbot = 0;
        int right = 0;
        // NEGATIVE_INFINITY means no per-word baseline could be computed.
        float baseline = Float.NEGATIVE_INFINITY;

        // Approximate baseline
        float baseavg = 0;
        int baseavgnum = 0;

        // baseavg and baseavgnum form a moving window over the bottoms of up to four most recent
        // baseline characters, with baselines[0] the newest entry.
        for (OcrResults.OcrResultsSequence osq : ocrSeq) {
            // New word in sequence
            String str = ocrText.get(osq.getRow());
            int b = osq.getStartPosition();
            Rect r = osq.getRect();

            {
                // Sequences whose start and end positions do not fit inside their row's string are
                // skipped.
                if (b < 0 || b > osq.getFinalPosition() || osq.getFinalPosition() > str.length()) {
                    continue;
                }
            }

            String spart = str.substring(b, osq.getFinalPosition());
            // True only for a sequence starting at the last character of the last row. Its piece
            // is added to pending before the flush below, so the document's final word is still
            // drawn.
            boolean lastSeq = (osq.getRow() == ocrText.size() - 1 && b == str.length() - 1);

            // A new word begins at the start of a row or right after a space. At that point the
            // pending word is flushed to the PDF.
            if (b == 0 || str.charAt(b - 1) == ' ' || lastSeq) {
                if (lastSeq) {
                    pending += spart;

                    if (str.charAt(b) != ' ') {
                        right = r.right;
                        pendtop = Math.min(r.top, pendtop);
                        pendbot = Math.max(r.bottom, pendbot);

                        // Pushes r.bottom into the window. When four values are already stored,
                        // the oldest, baselines[3], is subtracted first. For example, with 10, 12,
                        // 11 and 13 stored and 14 arriving, 10 drops out and the average becomes
                        // 50/4.
                        if (spart.length() > 0 && !nonBaseline.contains(str.charAt(b))) {
                            if (baseavgnum == 4) {
                                baseavg -= baselines[3];
                                baseavgnum--;
                            }

                            for (int k1 = 3; k1 > 0; k1--) {
                                baselines[k1] = baselines[k1 - 1];
                            }
                            baseavgnum++;
                            baseavgnum = Math.min(baseavgnum, 4);

                            baseavg += baselines[0] = r.bottom;
                        }
                    }
                }

                // Vertical position is chosen in order of preference: the moving-window average,
                // then the per-word baseline, then a point two thirds of the way down the box. For
                // example, a box with top 30 and bottom 60 gives (120 + 30) / 3 = 50.
                if (!pending.isEmpty()) {
                    float tx = xoffs + left * k;
                    float ty = yoffs + (2 * pendbot + pendtop) * k / 3;  // Approximation from top and bottom of line

                    if (baseavgnum > 0) {
                        ty = yoffs + baseavg / baseavgnum * k;
                    } else if (baseline != Float.NEGATIVE_INFINITY) {
                        ty = yoffs + baseline * k;
                    }

                    Paint textPaint = new Paint();
                    textPaint.setAntiAlias(true);
                    textPaint.setTextSize(12);
                    Typeface font = Typeface.create(Typeface.SANS_SERIF,
                            Typeface.NORMAL);
                    textPaint.setTypeface(font);
                    textPaint.setSubpixelText(true);

                    char[] charArray = pending.toCharArray();

                    // The word is measured at size 12, and the size is then rescaled so that its
                    // width matches the box width in page units. For example, a box of 100 px, a
                    // measured width of 50 and k = 0.5 give 100 * 12 / 50 * 0.5 = 12.
                    float width = textPaint.measureText(pending);

                    // Adjust horizontal expansion of text
                    float sx = (float) ((right - left + 1) * 12.0 / width) * k;
                    textPaint.setTextSize(sx);
                    // Write the text
                    if (pending.length() > 0 && sx > 1) {
                        // Sizes of 1 or less are not drawn at all.
                        pgc.drawText(pending, 0, pending.length(), tx, ty, textPaint, "Arial", 0);
                    }
                }

                // The current piece starts the new pending word, and its rectangle starts the new
                // bounding box.
                pending = spart;

                left = r.left;
                pendtop = r.top;
                pendbot = r.bottom;
                right = r.right;

                // At the start of a row, the baseline is recomputed from the letters that row
                // references, and the moving window is reset.
                if (b == 0) {
                    // First part of a word
                    List<Integer> wcs = charSeqNum.get(osq.getRow());

                    // Approximate base line from the bottoms of the word's letters
                    {
                        baseline = Float.NEGATIVE_INFINITY;
                        int cn = 0;
                        float bld = 0;
                        for (int k1 = 0; k1 < wcs.size(); ++k1) {
                            int s = wcs.get(k1);
                            // Entries in wcs are indexes into ocrSeq; negative entries, spaces and
                            // non-baseline characters are skipped. The baseline is the mean bottom
                            // of the letters that remain.
                            if (s >= 0 && str.charAt(k1) != ' ' && !nonBaseline.contains(str.charAt(k1))) {
                                bld += (float) ocrSeq.get(s).getRect().bottom;
                                cn++;
                            }
                        }
                        if (cn > 0) {
                            baseline = bld / cn; // bottom of letters
                        }
                    }
                    // Moving window of baseline
                    baseavg = 0;
                    baseavgnum = 0;
                }
            } else {
                // Continue word
                pending += spart;

                // Spaces extend the text but not the box or the baseline window.
                if (str.charAt(b) != ' ') {
                    right = r.right;
                    pendtop = Math.min(r.top, pendtop);
                    pendbot = Math.max(r.bottom, pendbot);

                    if (spart.length() > 0 && !nonBaseline.contains(str.charAt(b))) {
                        if (baseavgnum == 4) {
                            baseavg -= baselines[3];
                            baseavgnum--;
                        }

                        for (int k1 = 3; k1 > 0; k1--) {
                            baselines[k1] = baselines[k1 - 1];
                        }
                        baseavgnum++;
                        baseavgnum = Math.min(baseavgnum, 4);

                        baseavg += baselines[0] = r.bottom;
                    }
                }
            }
        }
    }

    /**
     * Returns the written file, or null on failure, cancellation or a missing document. In every
     * one of those cases, any partly written file is deleted. When maxPageToExport is 0 or more,
     * it caps the number of pages exported; a negative value exports all pages. highDPI forces an
     * image density of 300.
     */
    public File exportPdf(long docID, File saveDir, String saveAs, ValueHolder<Integer> progress,
                          boolean highDPI, int maxPageToExport) {

        log.d("exportPDF called, docId=" + docID +
                ", directory=" + (saveDir != null ? saveDir.getAbsolutePath() : "null"));

        boolean success = false;

        File saveFile = null;
        PdfWriter pdfOut = null;
        Cursor pagesCursor = null;
        status = OperationStatus.PDF_EXPORT_FAILED;
        try {
            // Whenever progress holds a value at one of these checkpoints, the export is abandoned
            // through InterruptedException.
            if (progress.hasValue()) {
                throw new InterruptedException("Cancelled");
            }

            DocumentModel model = new DocumentModel();

            DocumentInfo docInfo = model.getDocument(docID);
            if (docInfo == null) {
                throw new IOException("Could not find document ID: " + docID);
            }

            // Construct PDF file name and create file
            String fileName;
            if (saveAs != null && !saveAs.isEmpty()) {
                fileName = saveAs;
            } else {
                fileName = docInfo.getName() + ".pdf";
            }
            // The extension check ignores case, so names such as scan.PDF are kept as they are.
            if (!fileName.toLowerCase().endsWith(".pdf")) {
                fileName = fileName + ".pdf";
            }
            saveFile = new File(saveDir, fileName);
            AppUtils.check(saveFile.exists());

            long dmTimestamp;
            // Partial and high-DPI exports key the cache on the current time instead of the
            // document's modified time.
            if (maxPageToExport >= 0 || highDPI) {
                dmTimestamp = System.currentTimeMillis();
            } else {
                dmTimestamp = docInfo.getModifiedTime();
            }
            // The key has the form docId_timestamp, for example 42_1700 for document 42 with
            // timestamp 1700.
            final String cacheKey = buildCacheKey(docID, dmTimestamp);
            boolean usingCache = false;
            long startTs = 0;
            if (this.cache != null) {
                startTs = System.currentTimeMillis();
                usingCache = this.cache.restore(cacheKey, saveFile, progress);
            }
            if (usingCache) {
                // Let the function return a little bit later
                long finishTs = System.currentTimeMillis();
                // A restore that finishes quickly is padded to about one second. For example, a
                // 300 ms restore sleeps for another 700 ms, and an interrupt during that sleep is
                // ignored.
                if ((finishTs - startTs) < 1000) {
                    try {
                        Thread.sleep(1000 - (finishTs - startTs));
                    } catch (InterruptedException e) {
                        ;
                    }
                }
            }
            int imageJpgQuality = CommonPreferences.PDFImageQuality.fromValue(CommonPreferences.Keys.PDF_IMAGE_QUALITY.getValue()).getValue();
            int userUnitsPerInch = CommonPreferences.PDFImageDensity.fromValue(CommonPreferences.Keys.PDF_IMAGE_DENSITY.getValue()).getValue();
            // This value is later passed as the pixel density of the embedded images, not as the
            // page's unit scale.
            if (highDPI) {
                userUnitsPerInch = 300;
            }
            if (usingCache) {
                success = true;
            } else {
                // The writer is created only on a cache miss; if it is still non-null in finally,
                // it is closed there.
                pdfOut = new PdfWriter(saveFile);
                pdfOut.startDocument();
                //Now generate the pdf!
                pagesCursor = model.getPageList(docID);
                if (pagesCursor != null) {
                    // Generate PDF
                    AppUtils.prepare();
                    int exportedPages = 0;
                    // Each pass through the loop writes one page and then advances the cursor.
                    if (pagesCursor.moveToFirst()) {
                        while (!pagesCursor.isAfterLast()) {
                            if (progress.hasValue()) {
                                throw new InterruptedException("Cancelled");
                            }

                            // Stop once the requested number of pages has been written
                            if (maxPageToExport >= 0 && exportedPages >= maxPageToExport) {
                                break;
                            }

                            // The count is raised before the page is written, so the check above
                            // stops once exactly maxPageToExport pages have been written.
                            exportedPages++;

                            PageProperties pp = new PageProperties(docInfo, pagesCursor);
                            long pageID = pp.getId();
                            int pageNum = pp.getIdxWithinDoc();

                            // Get cropped image
                            Image croppedImage = model.getCroppedImage(pageID);
                            if (croppedImage != null) {
                                log.d("exportPDF: " + croppedImage.toString());
                            } else {
                                throw new IOException("Null image received");
                            }

                            // Add page to PDF
                            Image.ImageSize imageSize = croppedImage.getSize();
                            PageLayout pageLayout = new PageLayout(pp, imageSize);
                            log.d("exportPDF: begin page " + pageNum + ", pageWidth=" + pageLayout.width +
                                    ", pageHeight=" + pageLayout.height + ", userUnitsPerInch=" + 72.0F);
                            // Pages always use 72 user units per inch, so pageLayout sizes are in
                            // points.
                            pdfOut.beginPage(pageLayout.width, pageLayout.height, 72.0F);
                            //Draw the image on the page
                            PdfGraphicsContext pageGc = new PdfGraphicsContext(pdfOut);
                            RectF imageTargetRect = computeImageRect(imageSize, pageLayout);
                            log.d("Add image in: " + imageTargetRect.toString());
                            // Converts the target size from points to pixels at the chosen
                            // density. For example, 500 pt at 150 per inch gives round(500 / 72 *
                            // 150) = 1042 px.
                            Rect pixelRect = computePixelRect(imageTargetRect.width(),
                                    imageTargetRect.height(), 72.0F, userUnitsPerInch);

                            String assocObjKey = String.valueOf(pageID);

                            // The text scale k is the ratio of the target rectangle's height to
                            // the image's pixel height.
                            int scale = croppedImage.getScale(pixelRect.width(), pixelRect.height(),
                                    Image.RestrictMemory.NONE);

                            // Draw text if necessary
                            drawPageText(pageGc, pp, imageTargetRect.left, imageTargetRect.top,
                                    imageTargetRect.height() / imageSize.getHeight());

                            // If a scale is needed to produce an image with the target resolution, or use of original jpg
                            Bitmap bmp = null;
                            // If the image needs downscaling or is not a JPEG, it is decoded to a
                            // bitmap and re-encoded at imageJpgQuality. Otherwise the stored JPEG
                            // bytes are embedded unchanged, together with their orientation.
                            if (scale > 1 || croppedImage.getStreamType() != Image.ImageStreamType.JPEG) {
                                log.d("Scale is needed or image is not JPEG: get bitmap and store it in PDF");
                                bmp = croppedImage.getScaledBitmap(pixelRect.width(), pixelRect.height(), null, Image.RestrictMemory.NONE);
                                if (bmp != null) {
                                    pageGc.drawBitmap(bmp, imageTargetRect.left,
                                            imageTargetRect.top, imageTargetRect.width(), imageTargetRect.height(),
                                            imageJpgQuality, null, assocObjKey);
                                } else {
                                    log.e("Could not get image bitmap for page ID: " + pageID);
                                }
                            } else {
                                // Keep original JPEG
                                log.d("No scale needed and image is JPEG: store image without decompressing it");
                                PdfGraphicsContext.ImageOrientation imgOrient =
                                        imageSize.getOrientation().toPdfOrientation();
                                pageGc.drawJpeg(croppedImage.getData(), imageTargetRect.left,
                                        imageTargetRect.top, imageTargetRect.width(), imageTargetRect.height(),
                                        imageSize.getWidth(), imageSize.getHeight(),
                                        imgOrient, assocObjKey);
                            }

                            // The bitmap is recycled only after endPage, once the page is
                            // complete.
                            pdfOut.endPage();
                            if (bmp != null) {
                                bmp.recycle();
                            }
                            pagesCursor.moveToNext();
                            // Progress is integer arithmetic on the cursor position. For example,
                            // a default of 100 with 3 of 4 pages done gives 75.
                            progress.setValue(progress.getDefaultValue() * pagesCursor.getPosition() / pagesCursor.getCount());
                        }
                    }
                    if (progress.hasValue()) {
                        throw new InterruptedException("Cancelled");
                    }
                    pdfOut.finishDocument();
                    pdfOut.close();
                    // This is set to null so the finally block does not call close() a second time
                    // after a successful finish.
                    pdfOut = null;
                    success = true;
                } else {
                    throw new IOException("Could not read page list for document ID: " + docID);
                }
            }

            if (success) {
                // Only full exports are stored, so a page-limited file never ends up in the cache.
                if (this.cache != null && (maxPageToExport < 0)) {
                    this.cache.store(cacheKey, saveFile, progress);
                }
            }
        } catch (IOException e) {
            log.e("IO Exception exporting PDF", e);
        } catch (OutOfMemoryError e) {
            log.e("OutOfMemoryError exception exporting PDF", e);
        } catch (InterruptedException e) {
            log.d("Operation cancelled");
        } finally {
            // This block runs on success, failure and cancellation alike.
            if (pagesCursor != null) {
                pagesCursor.close();
            }

            if (pdfOut != null) {
                pdfOut.close();
            }

            // Failure leaves no file behind, and saveFile is set to null so that exportPdf returns
            // null.
            if (!success) {
                if (saveFile != null) {
                    saveFile.delete();
                    saveFile = null;
                }
            }
        }

        if (success) {
            status = OperationStatus.PDF_EXPORT_SUCCEEDED;
        }

        log.d("exportPDF returned: " + (saveFile != null ? saveFile.getAbsolutePath() : "null"));

        return saveFile;
    }

    /**
     * Joins the document ID and timestamp with an underscore.
     */
    private String buildCacheKey(long docId, long dmTimestamp) {
        String cacheKey = String.valueOf(docId) + "_" + String.valueOf(dmTimestamp);
        return cacheKey;
    }

    /**
     * Fits the image, after its orientation is applied, inside the page margins while keeping its
     * aspect ratio, and centres it.
     */
    private static RectF computeImageRect(Image.ImageSize imgSize, PageLayout pageLayout) {
        float availableWidth = pageLayout.width - pageLayout.marginLeft - pageLayout.marginRight;
        float availableHeight = pageLayout.height - pageLayout.marginTop - pageLayout.marginBottom;

        RectF imageRect =
                new RectF(0, 0, imgSize.getWidth(), imgSize.getHeight());

        (ImageProcessing.getOrientationMatrix(imgSize.getOrientation())).mapRect(imageRect);
        float aspectRatio = imageRect.width() / imageRect.height();

        float targetWidth, targetHeight;
        // The dimension with the tighter ratio limits the size. For example, with 500 by 700
        // available and a 1000 by 1000 image, the ratios are 0.5 and 0.7, so the width is limited:
        // the image becomes 500 by 500 and is offset (700 - 500) / 2 = 100 below the top margin.
        if (availableWidth / imageRect.width() > availableHeight / imageRect.height()) {
            targetHeight = availableHeight;
            targetWidth = aspectRatio * targetHeight;
        } else {
            targetWidth = availableWidth;
            targetHeight = targetWidth / aspectRatio;
        }

        float targetLeft = pageLayout.marginLeft + (availableWidth - targetWidth) / 2;
        float targetRight = pageLayout.marginLeft + (availableWidth + targetWidth) / 2;
        float targetTop = pageLayout.marginTop + (availableHeight - targetHeight) / 2;
        float targetBottom = pageLayout.marginTop + (availableHeight + targetHeight) / 2;

        return new RectF(targetLeft, targetTop, targetRight, targetBottom);
    }

    /**
     * Returns a rectangle anchored at 0,0 whose size is each dimension divided by
     * userUnitsPerInch, multiplied by pixelsPerInch and rounded to the nearest integer.
     */
    private static Rect computePixelRect(float targetWidth, float targetHeight,
                                         float userUnitsPerInch, int pixelsPerInch) {
        int intTargetWidth =
                Math.round(targetWidth / userUnitsPerInch * (float) pixelsPerInch);
        int intTargetHeight =
                Math.round(targetHeight / userUnitsPerInch * (float) pixelsPerInch);

        return new Rect(0, 0, intTargetWidth, intTargetHeight);
    }
}
