/*
 * Carries one OCR job: the Leptonica image, region and offsets, page segmentation mode, scale and
 * rotation, plus parts that are filled in later through setters, namely the TessBaseAPI in use,
 * the state, the results, the finished flag and the runnable that does the work. Each accepted
 * request gets a random id and belongs to a group, which is its own id unless one is given.
 */
package com.quatetix.bookscanner.common.util;

import android.graphics.Rect;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.quatetix.bookscanner.common.util.TesseractPool.OcrProgressHandler;

import java.util.UUID;

public class OcrRequest
{
    /**
     * The constructor sets only RS_BAD_PARAMETERS or RS_INITED; every other state is assigned
     * through setState.
     */
    public enum RequestState
    {
        RS_BAD_PARAMETERS,
        RS_INITED,
        RS_WAITING,
        RS_IN_PROCESS,
        RS_FINISHED,
        RS_CANCELLED,
        RS_UNKNOWN,
    };

    private OcrResults results;
    private Pix pix;

    private UUID groupId;
    private UUID requestId;
    private long timestamp;

    private TessBaseAPI tessApi;
    private RequestState state;
    private OcrProgressHandler progressHandler;

    private boolean finished;
    private boolean debug;

    private RequestRunnable runnable = null;

    /**
     * Being an inner class, it can only be created with an enclosing OcrRequest; it keeps the
     * request it works on in mOcrRequest, and subclasses supply run().
     */
    public abstract class RequestRunnable implements Runnable
    {
        protected OcrRequest mOcrRequest;

        public RequestRunnable(OcrRequest request)
        {
            mOcrRequest = request;
        }
    }

    /**
     * Stays -1 only for a rejected request; otherwise the constructor overwrites it.
     */
    private int pageSegMode = -1;
    private Rect region;
    private int offsetX;
    private int offsetY;
    private String tag;
    private int rotation;
    /**
     * Keeps 1.0 only for a rejected request; otherwise the argument replaces it.
     */
    private double scaleFactor = 1.0;

    public OcrRequest(Pix pix, int offsetX, int offsetY, Rect region, String tag, int newPageSegMode, OcrProgressHandler progressHandler, UUID groupId, long timestamp, String stageId, boolean debug, double scaleFactor, int rotation)
    {
        // Rejected only when all three hold: no image, a null or empty tag, and at least one
        // non-negative offset; e.g. pix null, tag "", offsets (0,-1) is rejected, while offsets
        // (-1,-1) pass. A rejected request keeps default fields, so its ids are null.
        if ((pix == null) && ((tag == null) || (tag.equals("")))
                && ((offsetX >= 0) || (offsetY >= 0)))
        {
            this.state = RequestState.RS_BAD_PARAMETERS;
            return;
        }

        this.pix = pix;
        this.offsetX = offsetX;
        this.region = region;
        this.pageSegMode = newPageSegMode;
        this.progressHandler = progressHandler;

        // A request given no group forms its own, so groupId equals requestId.
        this.requestId = UUID.randomUUID();
        if (groupId == null)
            this.groupId = this.requestId;
        else
            this.groupId = groupId;
        state = RequestState.RS_INITED;
        finished = false;

        this.offsetY = offsetY;
        this.timestamp = timestamp;
        // The tag field takes stageId; the tag argument only takes part in the check above.
        this.tag = stageId;
        this.debug = debug;
        this.scaleFactor = scaleFactor;
        this.rotation = rotation;
    }

    public void setRunnable(RequestRunnable rr)
    {
        runnable = rr;
    }

    public String getTag()
    {
        return tag;
    }

    public OcrProgressHandler getProgressHandler()
    {
        return progressHandler;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public UUID getGroupId()
    {
        return groupId;
    }

    public RequestRunnable getRunnable()
    {
        return runnable;
    }

    public int getPageSegMode()
    {
        return pageSegMode;
    }

    public Rect getRegion()
    {
        return region;
    }

    public int getOffsetX()
    {
        return offsetX;
    }

    public int getRotation()
    {
        return rotation;
    }

    public OcrResults getResults()
    {
        return results;
    }

    public double getScaleFactor()
    {
        return scaleFactor;
    }

    public RequestState getState()
    {
        return state;
    }

    public TessBaseAPI getTessApi()
    {
        return tessApi;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public int getOffsetY()
    {
        return offsetY;
    }

    public UUID getRequestId()
    {
        return requestId;
    }

    public boolean isDebug()
    {
        return debug;
    }

    public Pix getPix()
    {
        if (pix != null)
        {
            return pix;
        }
        else
        {
            return null;
        }
    }

    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    public void setTessApi(TessBaseAPI tessApi)
    {
        this.tessApi = tessApi;
    }

    public void setProgressHandler(OcrProgressHandler progressHandler)
    {
        this.progressHandler = progressHandler;
    }

    public void setPageSegMode(int pageSegMode)
    {
        this.pageSegMode = pageSegMode;
    }

    public void setResults(OcrResults results)
    {
        this.results = results;
    }

    public void setState(RequestState state)
    {
        this.state = state;
    }

}
