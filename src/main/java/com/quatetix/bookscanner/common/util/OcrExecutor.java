/*
 * Runs OCR over one page image by splitting it into rectangles, sending one request per rectangle
 * to TesseractPool and collecting the per-region answers through its own progress callback. start
 * converts the bitmap to a Leptonica Pix, recycles the bitmap and submits requests that all share
 * the first request's group id. onOcrProgressValue forwards progress, stores finished regions by
 * index and, once every region has reported, merges them in region order, passes the merged result
 * to the caller's handler and saves it. cancel and saveResultsInBackground act on that group id,
 * so they do nothing before start has submitted a request.
 */
package com.quatetix.bookscanner.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.CommonPreferences;
import com.quatetix.bookscanner.controller.MyApplication;
import com.quatetix.bookscanner.controller.OcrPageFragment;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class OcrExecutor implements TesseractPool.OcrProgressHandler {


    /**
     * start converts this bitmap, then recycles it and clears the reference, so a second start has
     * no bitmap left to convert.
     */
    private Bitmap image = null;

    private List<Rect> regions = null;

    private OcrResults result;

    private Context context;

    private List<OcrRequest> requests;

    /**
     * One slot per region, filled with nulls in the constructor so finished regions can be stored
     * by index in whatever order they complete.
     */
    private List<OcrResults> results;

    /**
     * Read as regionIds[k] for every region in start, so it must be at least as long as regions.
     */
    private int[] regionIds = null;

    PageProperties pageProperties = null;

    /**
     * Counts region-finished callbacks; reaching regions.size() triggers the merge.
     */
    private int completedCount;

    private String language;

    private boolean cancelled = false;
    private boolean started = false;
    private boolean finished = false;
    /**
     * Once set, onOcrProgressValue ignores every further callback.
     */
    private boolean stopped;
    private double scaleFactor = 1.0;

    private TesseractPool.OcrProgressHandler progressHandler = null;

    static {
        countCpuCores();
    }

    public OcrExecutor(PageProperties refPage, Bitmap image, List<Rect> regions, TesseractPool.OcrProgressHandler progressHandler, Context context, String language, double scaleFactor, int[] regionIds) {
        this.image = image;
        this.regions = regions;
        // With an empty list start submits nothing and the completion branch is never reached.
        if (regions == null) {
            this.regions = new ArrayList<Rect>(0);
        }
        this.regionIds = regionIds;
        this.progressHandler = progressHandler;

        countCpuCores();
        completedCount = 0;

        results = new ArrayList<OcrResults>(this.regions.size());
        for(int k = 0; k < this.regions.size(); k++) results.add(null);

        requests = new ArrayList<OcrRequest>();

        this.context = context;
        this.pageProperties = refPage;
        this.language = language;
        this.scaleFactor = scaleFactor;
    }

    /**
     * Counts entries named "cpu" plus one digit, e.g. cpu0 to cpu7 gives 8; names with two digits
     * are not matched, and any exception, including a null listing, yields 1.
     */
    private static int countCpuCores() {
        try {
            class CpuDirFilter implements FileFilter{
                @Override
                public boolean accept(File file) {
                    if (Pattern.matches("cpu[0-9]", file.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuDirFilter());
            Log.d("getNumCores", "CPU Count: " + files.length);
            return files.length;
        }
        catch(Exception e) {
            Log.d("getNumCores", "CPU Count: Failed.");
            e.printStackTrace();
            return 1; // Default to 1 core
        }
    }

    /**
     * Queues a whole-page request with no image, region or handler, under a fresh random group id,
     * so its progress never comes back through this executor.
     */
    public void submitPage(long pageTimestamp, int pageSegMode) {
        TesseractPool.submitRequest( new OcrRequest(null, -1, -1, null, "", pageSegMode, null, UUID.randomUUID(), pageTimestamp, language, false, scaleFactor, 4));
    }

    /**
     * Resets all flags and the request list so a completion count from an earlier run cannot leak
     * in.
     */
    public void start() {
        cancelled = false;
        started = true;
        finished = false;
        completedCount = 0;
        stopped = false;
        requests.clear();

        Pix pix = null;
        try {
            // If conversion throws, nothing is submitted, started is cleared and the listener
            // receives a cancel callback.
            pix = ReadFile.readBitmap(image);
        } catch ( RuntimeException e) {
            Log.e("OcrExecutor", "Bitmap conversion failed", e);
            started = false;
            stopped = true;
            if (progressHandler != null)
                progressHandler.onOcrProgressValue(-1, -2, 0, 0, 0, 0, null);
            return;
        }
        if( image != null ) {
            image.recycle();
            image = null;
        }
        System.gc();

        // The callback is synchronized on this too, so a region that finishes early waits until
        // every request is listed and requests.get(0) is valid.
        synchronized(this) {
            for (int k = 0; k < this.regions.size(); k++) {
                int total_count = this.regions.size();
                // The first request gets a null group id and each later one reuses the first
                // request's group id, tying all regions of the page together for cancel and
                // background handoff.
                OcrRequest new_request = new OcrRequest(pix, k, total_count, regions.get(k), "", 10, this, (k==0)?null:requests.get(0).getGroupId(), this.pageProperties.getId(), language, false, scaleFactor, regionIds[k]);
                requests.add(new_request);
                TesseractPool.submitRequest(new_request);
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }
    public boolean isStarted() {
        return started;
    }

    /**
     * Stops this executor's own callbacks, then hands the group to TesseractPool with a runnable
     * that stores the first request's results as the page's recognized text; returns the group id,
     * or null if nothing was submitted.
     */
    public UUID saveResultsInBackground() {
        synchronized(this)
        {
            if( requests.size() == 0 ) return null;
            synchronized(this)
            {
                stopped = true;
            }
            OcrRequest rootRequest = requests.get(0);
            TesseractPool.moveToBackgroundProgressSend(requests.get(0).getGroupId(), rootRequest.new RequestRunnable(rootRequest){
                @Override
                public void run() {
                    // A negative timestamp leaves no page to write the text to.
                    if( mOcrRequest == null || mOcrRequest.getTimestamp() < 0) return;
                    OcrResults results = mOcrRequest.getResults();

                    DocumentModel dm = new DocumentModel();
                    String[] allPossibleLanguages = MyApplication.getAppContext().getResources().getStringArray(
                        R.array.pref_ocr_lang_tess_codes);
                    int mLangInList = -1;
                    String language_code = mOcrRequest.getTag();
                    for(int k = 0; k < allPossibleLanguages.length; k++) {
                        if (allPossibleLanguages[k].equals(language_code)) {
                            mLangInList = k;
                            break;
                        }
                    }

                    // The tag's index in the language code array selects the enum value, e.g. a
                    // tag equal to the third entry gives fromIndex(2); an unlisted tag is stored
                    // as UNDEFINED.
                    CommonPreferences.OCRLanguage language = (mLangInList >= 0)? CommonPreferences.OCRLanguage.fromIndex(mLangInList) : CommonPreferences.OCRLanguage.UNDEFINED;
                    dm.setPageRecognizedContent(mOcrRequest.getTimestamp(), results.toString(), language);

                }
            });
            return requests.get(0).getGroupId();
        }
    }

    /**
     * A pageCount of zero or more is progress and is passed through; -2 ends the run as cancelled;
     * any other negative count marks one region as finished.
     */
    @Override
    public synchronized void onOcrProgressValue(int pageNum, int pageCount, int wordIndex, int baseApiIndex, int mean_confidence, int weight, OcrResults ocrResults) {
        if( stopped )
        {
            return;
        }
        if (pageCount >= 0) {
            if (progressHandler != null)
                progressHandler.onOcrProgressValue(pageNum, pageCount, wordIndex, baseApiIndex, mean_confidence, weight, ocrResults);
        } else {
            // -2 signals a cancelled recognition, -1 a finished region
            if( pageCount == -2 ) {
                stopped = true;

                // The group is cancelled only if start submitted requests; the handler is told of
                // the cancel either way.
                if( requests.size() > 0 )
                {
                    TesseractPool.cancelProgressSend(requests.get(0).getGroupId());
                }
                progressHandler.onOcrProgressValue(-1, -2, wordIndex, baseApiIndex, mean_confidence, weight, null);
                if( OcrPageFragment.mNotFinishedExecutor == this )
                    OcrPageFragment.mNotFinishedExecutor = null;
                return;
            }

            // Every finished callback counts toward completion, but one whose pageNum is outside
            // the results list has its data dropped.
            completedCount++;
            if( pageCount == -1 && pageNum >= 0 && pageNum < results.size() ) {
                results.set(pageNum, ocrResults);
            }

            // E.g. with three regions, the third finished callback merges results 0, 1 and 2 in
            // that order, skipping any null slot.
            if (completedCount == this.regions.size()) {
                stopped = true;
                // After cancel() the merged result is neither built nor saved, and the handler
                // gets the cancel signal with this last callback's results.
                if (!cancelled && pageCount != -2 ) {
                    result = new OcrResults();
                    for(int k = 0; k < results.size(); k++) {
                        OcrResults res = results.get(k);
                        if( res != null )
                            result.append(res);
                    }

                    result.setUUID(requests.size() > 0? requests.get(0).getGroupId() : UUID.randomUUID());
                    if( requests.size() > 0 )
                    {
                        result.setPageID(requests.get(0).getTimestamp());
                    }
                    result.setIsTitle(false);
                    // The handler sees the result before it is written with save.
                    progressHandler.onOcrProgressValue(-1, -1, wordIndex, baseApiIndex, mean_confidence, weight, result);
                    result.save(context);
                }
                else {
                    progressHandler.onOcrProgressValue(-1, -2, wordIndex, baseApiIndex, mean_confidence, weight, ocrResults);
                }
                // done all regions !
            }
        }
    }

    /**
     * Submits from startIndex to the end, e.g. five timestamps with startIndex 2 queue three
     * pages.
     */
    public void submitPages(long[] pagesToRecognize, int startIndex, int mode) {
        if( pagesToRecognize == null ) return;
        for(int k = startIndex; k < pagesToRecognize.length; k++)
        {
            this.submitPage(pagesToRecognize[k], mode);
        }
    }

    /**
     * The pool's cancellation comes back through onOcrProgressValue as a -2 callback, which ends
     * the run.
     */
    public void cancel() {
        cancelled = true;
        if( requests.size() > 0 )
        {
            TesseractPool.cancelPageRecognition(requests.get(0).getGroupId());
        }
    }

    public void pause() {
    }

    public void resume() {
    }
}
