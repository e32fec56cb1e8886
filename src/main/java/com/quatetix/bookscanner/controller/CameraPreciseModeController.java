/*
 * Runs a multi-shot document capture on top of the camera preview. Each preview frame's page quad
 * arrives through onNormalizedQuadGiven, and a pending-focus flag turns the next quad into an
 * autofocus-and-shoot cycle that ends in onPictureTaken. The first two shots, with and without
 * flash, go to MeasureFocusTask, which picks one and feeds it back as the pass 0 picture.
 * AnalyzeImageQualityTask then grades pass 0, which leads to sending it, retaking it with changed
 * ISO or exposure compensation, or taking top- and bottom-focused shots for
 * CropStitchTwoImagesTask. The callbacks share state through instance fields, with busy and
 * pendingPictures keeping work from overlapping, and finishAll ends the scan once, restoring saved
 * camera parameters and telling the listeners.
 */
package com.quatetix.bookscanner.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.quatetix.bookscanner.camera.CameraApi;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.TaggedLogHelper;
import com.quatetix.bookscanner.common.util.AnalyzeImageQualityTask;
import com.quatetix.bookscanner.common.util.LsdNative;
import com.quatetix.bookscanner.common.util.MeasureFocusTask;
import com.quatetix.bookscanner.common.util.QuadInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Controls the precise scan mode: flash decision, focusing, picture quality analysis
 * and stitching of the page halves.
 */

class CameraPreciseModeController
        implements  AnalyzeImageQualityTask.AnalyzeImageQualityListener, Camera.PictureCallback,
        LsdNative.NormalizedQuadListener, CameraApi.AutoFocusListener, CropStitchTwoImagesTask.bitmapListener, MeasureFocusTask.MeasureFocusListener {

    /**
     * Replays an autofocus result once the controller is free. Each run posts itself again on the
     * controller's handler after 200 ms while a task is marked busy or a takePicture call is still
     * unanswered, so a late focus callback does not start a second picture on top of one in
     * progress.
     */
    class DelayedAutoFocusCallback implements Runnable  {
        boolean success;
        CameraApi camera;
        CameraPreciseModeController controller;

        DelayedAutoFocusCallback(boolean suc, CameraApi cam, CameraPreciseModeController controller) {
            this.success = suc;
            this.controller = controller;
            this.camera = cam;
        }

        @Override
        public void run() {
            if (controller.busy || controller.getPendingPictures() > 0) {
                controller.getHandler().postDelayed(this, 200);
            }
            else {
                // Calls onAutoFocus with the saved success flag, so the retry and take-picture
                // logic there runs as if the camera had just answered.
                controller.onAutoFocus(this.success, camera);

            }
        }
    }

    /**
     * onShotsFinished fires when the last shot of a stitched scan arrives, before stitching
     * starts; onAllFinished fires from finishAll with the overall result.
     */
    public interface ScanListener {
        void onShotsFinished(boolean success);
        void onAllFinished(boolean success);
    }

    /**
     * Chooses the focus rectangle that setFocus builds from the page quad: a 300-unit square at
     * its centre, a strip over its top fifth or a strip over its bottom quarter.
     * FOCUS_CENTER_PHOTO keeps the fixed square around the frame centre.
     */
    public enum FocusObjective {
        FOCUS_CENTER_PHOTO,
        FOCUS_CENTER_PAGE,
        FOCUS_TOP_PAGE,
        FOCUS_BOT_PAGE;
    }

    private final TaggedLogHelper logger = new TaggedLogHelper(this, true);

    /**
     * The camera and the activity are held weakly and re-read with get() where they are used;
     * several methods end the scan through finishAll when one of them comes back null.
     */
    WeakReference<CameraApi> cameraRef = new WeakReference<>(null);
    /**
     * Set when a pending-focus flag is consumed. While it is true, setFocus also starts autofocus,
     * adjustFlash uses the real flash instead of the torch, and onNormalizedQuadGiven stops moving
     * the focus area.
     */
    boolean focusRequested = false;
    WeakReference<CameraActivity> activityRef = new WeakReference<>(null);


    /**
     * Page corners from the latest preview frame as eight values, with x and y alternating;
     * setFocus maps each value v with 2000*v - 1000, so 0..1 covers the frame.
     */
    Double[] currentQuad;
    /**
     * Quad that came with the latest preview frame; sendPicture uses it when pictureQuad, the quad
     * that MeasureFocusTask found in the picture, is null.
     */
    QuadInfo normalizedQuad;
    QuadInfo pictureQuad;
    /**
     * Preview quads that were current when the flash-on and flash-off shots arrived; the chosen
     * one becomes analysisQuad when MeasureFocusTask returns no quad points.
     */
    Double[] flashOnQuad = null;
    Double[] flashOffQuad = null;
    /**
     * Quad handed to AnalyzeImageQualityTask together with the pass 0 picture; it is cleared
     * before a retake with adjusted parameters.
     */
    Double[] analysisQuad = null;

    // used by MeasureFocusTask
    byte[] pictureWithFlash = null;
    /**
     * Together with pictureWithFlash, holds the two flash-decision shots until MeasureFocusTask
     * answers.
     */
    byte[] pictureWithoutFlash = null;
    Context context = null;

    /**
     * Each flag asks for one focused shot. The next preview quad consumes it through the matching
     * request method, which also picks the focus objective. The flags are set and cleared under
     * the controller's lock.
     */
    boolean midFocusPending = false;
    boolean botFocusPending = false;
    boolean topFocusPending = false;


    /**
     * True while MeasureFocusTask, AnalyzeImageQualityTask or the stitching task runs; each of
     * their callbacks clears it first. abortIfIdle and DelayedAutoFocusCallback read it.
     */
    public boolean busy;
    /**
     * Starts true, and resetCapture sets it back to true, so the first shot of the flash decision
     * uses flash. adjustFlash forces it false when no flash mode can be set.
     */
    boolean flashUsed = true;
    /**
     * Set when pass 0 is retaken after a change to ISO or exposure compensation; the result of the
     * retake is then either final or compared with the fallback.
     */
    boolean fixCamPamTried = false;
    boolean pictureReceived = false;
    /**
     * When false, a good pass 0 picture is sent on its own; when true, pass 0 moves on to the top
     * and bottom shots.
     */
    boolean tryStitching = false;
    /**
     * Makes finishAll act only on its first call.
     */
    boolean allFinished = false;
    /**
     * Records an abort that was asked for while a task ran; the next task callback turns it into
     * aborting.
     */
    boolean abortRequested = false;
    /**
     * False until the flash-on and flash-off shots have been compared, or until no flash picture
     * is available.
     */
    boolean flashDecided = false;
    /**
     * Counts takePicture calls that onPictureTaken has not yet answered; onAutoFocus does not
     * shoot while this is positive.
     */
    int pendingPictures = 0;
    /**
     * Capture stage: 0 for the quality stage, 1 while waiting for the top-focused shot, 2 for the
     * bottom one, and 3 once stitching starts. resetCapture sets it back to 0.
     */
    private int passCount;

    /**
     * Focus measure reported by MeasureFocusTask; a value below 75 marks pass 0 as blurred in
     * onAnalysisFinished.
     */
    private double measuredFocus = 0;

    /**
     * Listeners are held weakly; cleared references are logged and skipped when notifying.
     */
    private ArrayList<WeakReference<ScanListener>> listeners = new ArrayList<>();


    /**
     * latestImage is the newest picture, fallbackImage the pass 0 picture kept in case of failure,
     * and secondImage and thirdImage are the top- and bottom-focused shots to stitch.
     */
    byte[] latestImage;
    byte[] fallbackImage;
    byte[] secondImage;
    byte[] thirdImage;

    /**
     * Parameters captured just before an ISO or exposure change; resetCapture, finishAll and
     * onRectifiedBmpReady write them back.
     */
    CameraApi.CameraParameters savedCameraParams;


    /**
     * The constructor overwrites this with FOCUS_CENTER_PAGE, and each request method sets it
     * before calling setFocus.
     */
    FocusObjective focusObjective =
            FocusObjective.FOCUS_CENTER_PHOTO;
    Double[] secondQuad;
    Double[] thirdQuad;

    /**
     * After one failed autofocus the focus is retried; a second failure is treated as success and
     * the counter is reset.
     */
    private int focusRetryCount = 0;
    /**
     * These two fields cache whether focus areas can be used, so the probe in setFocus runs only
     * once per controller.
     */
    private boolean focusAreasChecked = false;
    private boolean useFocusAreas = false;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the controller; the deferred autofocus replays run there.
     */
    private Handler handler = new Handler();
    private Runnable pendingAutoFocusTask = null;
    /**
     * Once true, the callbacks and setFocus return early; both abortIfIdle and finishAll set it.
     */
    private boolean aborting = false;

    /**
     * Set after MeasureFocusTask answers and cleared before each new shot; in this class it is
     * only written to the log.
     */
    boolean measured = false;
    /**
     * Two-element lists holding blur and then noise, for the first bad pass 0 picture and for the
     * retaken one.
     */
    ArrayList<Double> fallbackBlurNoise;
    ArrayList<Double> adjustedBlurNoise;
    /**
     * Read from the pass 0 picture's EXIF data; null means unknown.
     */
    Integer iso;
    Double exposureTime;


    /**
     * resetCapture runs while cameraRef is still empty, so it only resets fields and does not
     * touch the camera. The activity is both the weakly held host and the only listener registered
     * here.
     */
    CameraPreciseModeController(Context context, CameraApi cam, CameraActivity act) {
        resetCapture();
        cameraRef = new WeakReference<>(cam);
        activityRef =  new WeakReference<>(act);
        listeners.add(new WeakReference<ScanListener>(act));
        this.context = context;

        this.focusObjective = FocusObjective.FOCUS_CENTER_PAGE;
        currentQuad = null;
    }

    /**
     * Posts the image to the activity's ImageAddTask. It passes the quad that MeasureFocusTask
     * found when there is one, and otherwise the latest preview quad. finished is true only for a
     * stitched result, and nothing happens if the activity is gone.
     */
    private void sendPicture(boolean finished, byte[] img) {
        CameraActivity activity = activityRef.get();
        if (activity != null) {
            QuadInfo quad;
            if (pictureQuad != null) {
                quad = pictureQuad;
            }
            else {
                quad = normalizedQuad;
            }

            CameraActivity.ImageAddTask imageAddTask =
                    activity.new ImageAddTask(finished, quad);
            imageAddTask.execute(img);
        }
    }

    /**
     * Consumes botFocusPending only when an eight-value quad is present; otherwise the flag stays
     * set for a later frame. It aims focus at the page bottom, and because the caller has set
     * focusRequested, setFocus starts autofocus. The preview and its frame callback are then
     * restarted, and a failure there ends the scan.
     */
    private void requestBotFocusedPicture() {
        logger.i("Requesting bot focused picture");
        synchronized (this) {
            if (!botFocusPending) {
                return;
            }

            if (currentQuad == null || currentQuad.length != 8) {
                return;
            }

            botFocusPending = false;
            Double[] quad = currentQuad.clone();
            focusObjective = FocusObjective.FOCUS_BOT_PAGE;
        }

        setFocus();


        try {
            cameraRef.get().startPreview();
            cameraRef.get().setPreviewCallback(this.activityRef.get().getPreviewCallback());
        }
        catch(Exception e) {
            finishAll(false, "RequestBotFocusedPicture: could not start preview or set preview callback: " + e.getMessage());
        }
    }

    /**
     * Follows the same pattern as requestBotFocusedPicture but aims at the page centre; it serves
     * the flash-off shot and the pass 0 retakes.
     */
    private void requestMidFocusedPicture() {

        logger.i("Requesting mid focused picture");

        synchronized (this) {
            if (!midFocusPending) {
                return;
            }

            if (currentQuad == null || currentQuad.length != 8) {
                return;
            }

            midFocusPending = false;
            Double[] quad = currentQuad.clone();
            focusObjective = FocusObjective.FOCUS_CENTER_PAGE;
        }

        setFocus();
        try {
            cameraRef.get().startPreview();
            cameraRef.get().setPreviewCallback(this.activityRef.get().getPreviewCallback());
        }
        catch(Exception e) {
            finishAll(false, "RequestMidFocusedPicture: could not start preview or set preview callback: " + e.getMessage());
        }

    }

    /**
     * Follows the same pattern for the top of the page; it serves the first shot of the stitching
     * stage.
     */
    private void requestTopFocusedPicture() {

        logger.i("Requesting top focused picture");

        synchronized (this) {
            if (!topFocusPending) {
                return;
            }

            if (currentQuad == null || currentQuad.length != 8) {
                return;
            }

            topFocusPending = false;
            Double[] quad = currentQuad.clone();
            this.focusObjective = FocusObjective.FOCUS_TOP_PAGE;
        }

        setFocus();

        try {

            cameraRef.get().startPreview();
            cameraRef.get().setPreviewCallback(this.activityRef.get().getPreviewCallback());

        }
        catch(Exception e) {
            finishAll(false, "onAnalysisFinished: could not start preview or set preview callback: " + e.getMessage());
        }
    }
    /**
     * Returns the last picture and clears the per-capture state: pass counter, EXIF values, quad
     * and pending-focus flags. It also sets flashUsed and fixCamPamTried back to their starting
     * values. Saved camera parameters are written back first, with errors only logged, and then
     * dropped.
     */
    private byte[] resetCapture(){
        logger.d("resetAndGiveImgBuf start");
        passCount = 0;
        byte[] oldImg = latestImage;
        latestImage = null;
        exposureTime = null;
        iso = null;
        currentQuad = null;

        if(savedCameraParams != null && cameraRef.get() != null){
            try{
                cameraRef.get().setParameters(savedCameraParams); }
            catch (Exception e){
                logger.e(e.toString());}
        }
        savedCameraParams = null;
        midFocusPending     = false;
        botFocusPending       = false;
        topFocusPending     = false;
        flashUsed                = true;
        fixCamPamTried           = false;
        logger.d("resetAndGiveImgBuf end");
        return oldImg;
    }

    /**
     * Reads exposure time and ISO from the EXIF SubIFD directory of latestImage using the
     * metadata-extractor library. A read error leaves both null, which onAnalysisFinished treats
     * as no exposure penalty and which is passed on as the ISO to tryIncreaseIso.
     */
    private void updateExifImageData() {
        logger.d("updateExifImageData start");
        exposureTime = null;
        iso = null;
        BufferedInputStream bos = null;
        try {
            bos = new BufferedInputStream(new ByteArrayInputStream(latestImage));
            com.drew.metadata.Metadata metadata = com.drew.imaging.ImageMetadataReader.readMetadata(bos);
            com.drew.metadata.exif.ExifSubIFDDirectory directory = metadata.getFirstDirectoryOfType(com.drew.metadata.exif.ExifSubIFDDirectory.class);

            if (directory != null) {
                // 37377: APEX shutter speed value, exposure time = 0.5^value
                if(directory.containsTag(37377)) {
                    double shutterSpeedValue = directory.getDouble(37377);
                    // Example: a shutter speed value of 5 gives 0.5^5 = 1/32 s, about 0.031 s,
                    // which is above the 0.02 s limit that marks a picture blurred.
                    exposureTime = Math.pow(0.5, shutterSpeedValue);
                }

                // 34855: ISO speed ratings
                if (directory.containsTag(34855)) {
                    iso = directory.getInt(34855);

                    // An ISO of 0 is stored as null, the same as a missing tag.
                    if (iso == 0) {
                        iso = null;
                    }
                }
            }

            // This check is only logged; a missing JPEG directory does not stop the scan.
            com.drew.metadata.jpeg.JpegDirectory jpegDir = metadata.getFirstDirectoryOfType(com.drew.metadata.jpeg.JpegDirectory.class);
            if (jpegDir == null) {
                logger.e("the image is not valid jpeg!");
            }

        } catch (Exception e) {
            logger.e(e.toString());
        }
        finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                logger.d("updateExifImageData end");
            }
            catch (Exception e) {
                logger.e(e.toString());
            }
        }
    }

    /**
     * DelayedAutoFocusCallback posts its retries through this handler.
     */
    public Handler getHandler() { return handler; }

    public int getPendingPictures() { return pendingPictures; }

    /**
     * Sets aborting at once, so callbacks and setFocus stop, and returns true when no task is
     * running. When a task is busy it also sets abortRequested and returns false; the running
     * task's callback then ends the scan through finishAll.
     */
    public boolean abortIfIdle() {
        aborting = true;

        if (!busy) {
            return true;
        }

        abortRequested = true;
        return false;
    }


    /**
     * Sets the focus area according to the current focus objective and, if a picture
     * is requested, starts the autofocus for it.
     */
    public void setFocus() {

        // Returns before touching the camera once the scan is aborting or finished.
        if(aborting) return;

        if (cameraRef.get() == null) {
            this.finishAll(false, "setFocus: could not find camera");
            return;
        }

        // The default focus area is a 300 by 300 square at the frame centre, in the camera's
        // -1000..1000 area coordinates.
        int x = -150;
        int y = -150;
        int xr = 150;
        int yb = 150;

        CameraApi.CameraParameters parameters;

        // A RuntimeException here is only logged, and the method returns without ending the scan.
        try {
            parameters = cameraRef.get().getParameters();
            logger.d("mCamera.get(): " + cameraRef.get());
        }
        catch (RuntimeException e) {
            logger.e("SetFocus: camera is probably released already, the actual exception is:" + e.toString());
            return;
        }

        // focusAreasChecked starts false, so this probe runs once, on the first call.
        if(!focusAreasChecked) {

            // Focus areas are used only when getMaxZoom reports more than zero and
            // AppUtils.isFocusAreaUnsupported returns false.
            useFocusAreas = parameters.getMaxZoom() > 0 && !AppUtils.isFocusAreaUnsupported();

            logger.d("SetFocus: focus areas usage: " + useFocusAreas);
            focusAreasChecked = true;
        }

        if (useFocusAreas) {
            // With no quad, or for FOCUS_CENTER_PHOTO, the default centre square is kept.
            if (this.focusObjective != FocusObjective.FOCUS_CENTER_PHOTO && currentQuad != null) {
                if (this.focusObjective == FocusObjective.FOCUS_CENTER_PAGE
                        || this.focusObjective == FocusObjective.FOCUS_BOT_PAGE
                        || this.focusObjective == FocusObjective.FOCUS_TOP_PAGE) {
                    ArrayList<Double> xlist = new ArrayList<>();
                    ArrayList<Double> ylist = new ArrayList<>();

                    // Maps each corner from 0..1 to -1000..1000; for example, x = 0.2 becomes
                    // 2000*0.2 - 1000 = -600.
                    for (int j = 0; j < 4; j++) {
                        xlist.add(2000 * currentQuad[2 * j] - 1000);
                        ylist.add(2000 * currentQuad[2 * j + 1] - 1000);

                        logger.d("x: " + xlist.get(j).toString() + ", y: " + ylist.get(j).toString());
                    }

                    // Sorting each axis and keeping the second and third values gives the inner
                    // box of a tilted quad. For example, x values -800, -600, 600 and 800 give x0
                    // = -600 and x1 = 600.
                    Collections.sort(xlist);
                    Collections.sort(ylist);

                    //rotate focusing quad if needed
                    int x0 = xlist.get(1).intValue();
                    int y0 = ylist.get(1).intValue();
                    int x1 = xlist.get(2).intValue();
                    int y1 = ylist.get(2).intValue();


                    // Turns the box into the device's orientation so that the strips chosen below
                    // follow it. For 90 degrees a point (a, b) becomes (-b, a), for 270 it becomes
                    // (b, -a), and for 180 it becomes (-a, -b). Reordering afterwards keeps x0 <=
                    // x1 and y0 <= y1.
                    int orientation = activityRef.get().getDeviceOrientation();
                    logger.d("Orientation: " + orientation);
                    if (orientation != 0) {
                        if (orientation == 90 || orientation == 270) {
                            // swap the axes, mirroring the new x axis
                            int temp = x0;
                            x0 = -y0;
                            y0 = temp;

                            temp = x1;
                            x1 = -y1;
                            y1 = temp;
                        }

                        if (orientation == 180 || orientation == 270) {
                            // invert values and reuse
                            x0 = -x0;
                            y0 = -y0;
                            x1 = -x1;
                            y1 = -y1;
                        }

                        if (y0 > y1) {
                            int temp = y0;
                            y0 = y1;
                            y1 = temp;
                        }

                        if (x0 > x1) {
                            int temp = x0;
                            x0 = x1;
                            x1 = temp;
                        }
                    }

                    int qh = y1 - y0;
                    int qw = x1 - x0;

                    logger.d("quad w: " + qw + ", h: " + qh);


                    // Every objective uses a strip 300 units wide centred on the box; only the
                    // vertical range differs. Example with y0 = -600 and y1 = 600, so qh = 1200:
                    // bottom gives 300 to 600, top gives -600 to -360, and centre gives -150 to
                    // 150.
                    x = (x1 + x0) / 2 - 150;
                    xr = x + 300;
                    y = y0;
                    yb = y1;
                    switch (this.focusObjective) {
                        case FOCUS_BOT_PAGE:
                            logger.v("FOCUS_BOT_PAGE");
                            y = y0 + (int) (0.75 * qh);
                            break;
                        case FOCUS_CENTER_PAGE:
                            logger.v("FOCUS_CENTER_PAGE");
                            y = (y0 + y1) / 2 - 150;
                            yb = y + 300;
                            break;
                        case FOCUS_TOP_PAGE:
                            logger.v("FOCUS_TOP_PAGE");
                            yb = y0 + (int) (0.2 * qh);
                            break;
                        case FOCUS_CENTER_PHOTO:
                            // nothing - defaults set above
                            break;
                    }

                    // Undoes the rotation above. For 90 degrees, (-b, a) is swapped to (-a, -b)
                    // and then negated back to (a, b). For 270, the swap alone turns (b, -a) back
                    // into (a, b). The rectangle edges are then reordered.
                    if (orientation != 0) {
                        if (orientation == 90 || orientation == 270) {
                            // swap the axes back, mirroring the new x axis
                            int temp = x;
                            x = -y;
                            y = temp;

                            temp = xr;
                            xr = -yb;
                            yb = temp;
                        }

                        if (orientation == 180 || orientation == 90) {
                            // invert values and reuse
                            x = -x;
                            y = -y;
                            xr = -xr;
                            yb = -yb;
                        }

                        if (y > yb) {
                            int temp = y;
                            y = yb;
                            yb = temp;
                        }

                        if (x > xr) {
                            int temp = x;
                            x = xr;
                            xr = temp;
                        }
                    }

                } //xxx_page
                else {
                    // unknown objective: no valid focus area
                    x = 0;
                    y = 0;
                    xr = 0;
                    yb = 0;
                }
            }
            else {
                logger.v("FOCUS_CENTER_PHOTO");
            }

            // An empty or inverted rectangle leaves the camera untouched and returns before any
            // autofocus is started, so no shot follows from this call.
            if (xr <= x || yb <= y) {
                logger.d("Could not set focus! (xr <= x || yb <= y)");
                return;
            }

            // Clamping comes after the emptiness check, so a box reaching past the frame is cut at
            // ±1000 rather than rejected.
            if (xr > 1000) xr = 1000;
            if (x < -1000) x = -1000;
            if (y < -1000) y = -1000;
            if (yb > 1000) yb = 1000;

            logger.v("Setting focus area to x: " + String.valueOf(x) + " y: " + String.valueOf(y) + " xr: " + String.valueOf(xr) + " yb: " + String.valueOf(yb));

            try {
                List<Camera.Area> focusAreas;
                focusAreas = new ArrayList<Camera.Area>();
                // Uses a single area with weight 100 on the camera's 1..1000 weight scale.
                focusAreas.add(new Camera.Area(new Rect(x, y, xr, yb), 100));

                parameters.setFocusAreas(focusAreas);
                try {
                    parameters.getFocusAreas();
                }
                catch (Exception e) {
                    logger.e(e.toString());
                    focusAreas = new ArrayList<Camera.Area>();
                }

                // A failure to apply the area is only logged, and the code goes on to the
                // autofocus step below.
                cameraRef.get().setParameters(parameters);
            }
            catch (Exception e) {
                logger.e(e.toString());// continue
            }

        } //use_focus_areas

        logger.d("SetFocus: current focus mode is: " + parameters.getFocusMode());


        // setFocus starts autofocus only when a shot has been requested. It sets the scene mode to
        // auto, cancels any running focus and detaches the preview frame callback, and this
        // controller's onAutoFocus receives the result. The autofocus call sits in finally, so it
        // runs even when the parameter change fails.
        if(focusRequested){
            if(!aborting) {
                logger.d("Autofocus:Setting autofocus for picture");
                try {
                    parameters.setSceneMode("auto");
                    cameraRef.get().setParameters(parameters);
                    cameraRef.get().cancelAutoFocus();
                }
                catch (Exception e) {
                    logger.e(e.toString());
                }
                finally {
                    cameraRef.get().setPreviewCallback(null);
                    cameraRef.get().autoFocus(CameraPreciseModeController.this);

                    if(pendingAutoFocusTask != null) {
                        handler.removeCallbacks(pendingAutoFocusTask);
                    }

                    logger.d("Setting autofocus for picture done");
                }

            }

        }

    } //setFocus



    /**
     * Called when AnalyzeImageQualityTask grades the pass 0 picture; only blur and noise are used
     * here. It decides whether to send the picture, retake pass 0 with a different ISO or exposure
     * compensation, choose between two pass 0 attempts, or move on to the top-focused shot.
     */
    @Override
    public void onAnalysisFinished(double blur, double noise, double darkArea, double surfaceWear, double overBright) {
        this.busy = false;
        // An abort asked for while the task ran takes effect here, since busy has just been
        // cleared.
        if (!aborting && abortRequested) {
            aborting = true;
        }

        if(aborting) {
            finishAll(false, "onAnalysisFinished found an existing message to abort, leaving...");
            return;
        }

        logger.d("onAnalysisFinished start, pass: " + passCount);


        try {
            // A picture is blurred when the EXIF exposure exceeds 0.02 s, the blur score is 5 or
            // more, or the focus measure is under 75; it is noisy when the noise score is 100 or
            // more. For example, blur 3 with focus 80 and an exposure of 1/60 s passes, but the
            // same picture with focus 70 counts as blurred.
            boolean bad_blur = (exposureTime != null && exposureTime > 0.02);
            bad_blur |= (blur >= 5 || measuredFocus < 75);
            boolean bad_noise = (noise >= 100);
            logger.i("Blur: " + blur + " thresh 5");
            logger.i("Noise: " + noise + " thresh 100");
            boolean bad_quality = (bad_blur || bad_noise);

            if(passCount == 0){
                boolean tryAgainFlag = false;
                // first stage - fix iso and ev if needed
                // the stitching comes later, if needed

                if(bad_quality){
                    //if there is something wrong with the quality
                    if(!tryStitching) {
                        // When the retake is still bad, the two attempts are compared. If both
                        // blur scores exceed 10 the scan fails; otherwise the lower blur wins, and
                        // noise settles equal blur. For example, a fallback blur of 6 and an
                        // adjusted blur of 8 sends the fallback.
                        if(fixCamPamTried){
                            // choose the better one on grounds of blur
                            adjustedBlurNoise=new ArrayList<>();
                            adjustedBlurNoise.add(blur);
                            adjustedBlurNoise.add(noise);
                            activityRef.get().onFinalPictureSelected();

                            logger.i("(no stitching) choose the better picture:");
                            logger.i("FallBack Blur: " + String.valueOf(fallbackBlurNoise.get(0))
                                    + ", Noise: " + String.valueOf(fallbackBlurNoise.get(1)) + "Adjusted campam Blur: " + String.valueOf(adjustedBlurNoise.get(0)) + ", Noise: " + String.valueOf(adjustedBlurNoise.get(1)));
                            if(fallbackBlurNoise.get(0) > 10 && adjustedBlurNoise.get(0) > 10) {
                                finishAll(false, "onAnalysisFinished end - both pictures too blurred");
                                return;
                            }

                            if(fallbackBlurNoise.get(0) < adjustedBlurNoise.get(0)) {
                                // choose the better one on grounds of blur
                                logger.i("Sending fallback picture on grounds of blur");
                                logger.d("Measure = " + measured);
                                sendPicture(false, fallbackImage); }
                            else if(fallbackBlurNoise.get(0).equals(adjustedBlurNoise.get(0))){
                                if(fallbackBlurNoise.get(1) < adjustedBlurNoise.get(1)) {
                                    logger.i("Sending adjusted campam picture on grounds of noise");
                                    logger.d("Measure = " + measured);
                                    sendPicture(false, latestImage); }
                                else {
                                    logger.i("Sending fallback campam picture on grounds of noise");
                                    logger.d("Measure = " + measured);
                                    sendPicture(false, fallbackImage); }
                            }
                            else {
                                logger.i("Sending adjusted campam picture on grounds of blur");
                                logger.d("Measure = " + measured);
                                sendPicture(false, latestImage); }
                            finishAll(true, null);
                            return;
                        }

                        // The first bad attempt without stitching is kept as the fallback together
                        // with its scores, and the code below then tries to adjust the camera.
                        fallbackImage = latestImage;
                        fallbackBlurNoise = new ArrayList<>();
                        fallbackBlurNoise.add(blur);
                        fallbackBlurNoise.add(noise);

                    }
                    else if(fixCamPamTried){
                        // With stitching on, a second bad attempt does not stop the scan: pass 1
                        // starts, and the next quad triggers the top-focused shot.
                        logger.i("already tried to fix iso/ev, no more things to try.");
                        //proceed to next stage, take top image
                        passCount++;
                        logger.d("setting mToRequestTopPicture");
                        synchronized (this) {
                            topFocusPending = true;
                        }
                        try {
                            measured = false;
                            cameraRef.get().startPreview();
                            cameraRef.get().setPreviewCallback(activityRef.get().getPreviewCallback());
                        }
                        catch(Exception e) {
                            finishAll(false, "onAnalysisFinished: could not start preview or set preview callback: " + e.getMessage());
                        }
                        return;
                    }
                    // Blur is handled first: the ISO is raised by 100, or else exposure
                    // compensation by 2.0. Noise alone lowers the ISO by 50, or else the exposure
                    // by 1.0. The parameters are saved beforehand so that resetCapture or
                    // finishAll can restore them.
                    if(bad_blur){
                        logger.i("Image is too blurred, trying to increase iso or eV.");
                        savedCameraParams =  cameraRef.get().getParameters();

                        if(cameraRef.get().tryIncreaseIso(100, iso)){
                            tryAgainFlag = true; }
                        else{
                            tryAgainFlag = tryChangeEv(cameraRef.get(), 2.0); }
                    }

                    else if(bad_noise){
                        logger.i("Image is too noisy, trying to decrease iso or eV.");
                        savedCameraParams =  cameraRef.get().getParameters();

                        if(cameraRef.get().tryIncreaseIso(-50, iso)){
                            tryAgainFlag = true; }
                        else{
                            tryAgainFlag = this.tryChangeEv(cameraRef.get(), -1.0); }
                    }
                }

                else {
                    logger.i("Image is ok, do not change iso/eV.");
                    // A good picture without stitching is final: resetCapture hands back
                    // latestImage and restores any saved parameters, and that picture is sent as
                    // the result.
                    if (!tryStitching) {
                        // if the image does not need to be stitched, and it is good, then done
                        logger.i("Since the image is not to be stitched, just pass it, and be done.");
                        byte[] oldImg = resetCapture();
                        pictureReceived = false;
                        if (activityRef.get() == null) {
                            logger.e("Trying to ImageAddTask but the camera activity is destroyed!");
                        } else {
                            logger.d("Measure = " + measured);
                            sendPicture(false, oldImg);
                        }
                        logger.d("onAnalysisFinished end");
                        finishAll(true, null);
                        return;
                    }
                }

                // A changed setting means pass 0 is retaken. The flash decision is kept,
                // analysisQuad is cleared, and the next quad triggers a centre-focused shot.
                if(tryAgainFlag){
                    analysisQuad = null;
                    logger.i("Retaking 0th pass because picture is blurred/noisy.");
                    fixCamPamTried = true;
                    synchronized (this){
                        midFocusPending = true; }
                    try {
                        measured = false;
                        cameraRef.get().startPreview();
                        cameraRef.get().setPreviewCallback(this.activityRef.get().getPreviewCallback());
                    }
                    catch(Exception e) {
                        finishAll(false, "onAnalysisFinished: could not start preview or set preview callback: " + e.getMessage());
                    }
                    return;
                }
                else {
                    // No setting was changed here, either because the camera could not be adjusted
                    // or because the picture was fine with stitching on, so pass 1 begins with a
                    // top-focused shot.
                    logger.i("Failed to take measures to produce a better picture.");
                    passCount++;
                    //change focus to top
                    logger.d("setting mToRequestTopPicture");
                    synchronized (this) {
                        topFocusPending = true;
                    }
                    try {
                        measured = false;
                        cameraRef.get().startPreview();
                        cameraRef.get().setPreviewCallback(activityRef.get().getPreviewCallback());
                    }
                    catch(Exception e) {
                        finishAll(false, "onAnalysisFinished: could not start preview or set preview callback: " + e.getMessage());
                        return;
                    } }
                logger.d("onAnalysisFinished end");
            }
            // end of 1st stage
        }

        catch(Exception e) {
            // Any exception while deciding ends the scan as failed.
            finishAll(false, "onAnalysisFinished: unspecified exception: " + e.getMessage());
            return;
        }
    }

    /**
     * Receives the comparison of the flash-on and flash-off shots; a nonzero flashIsBetter keeps
     * the flash. The focus measure and the quad found in the picture are stored, the flash is set
     * for later shots, and the chosen picture is fed back into onPictureTaken. Because
     * flashDecided is now true, that call treats it as the pass 0 picture.
     */
    @Override
    public void onMeasureFocusFinished(int flashIsBetter, QuadInfo lsdQuad, double[] quadPoints, double measure) {
        this.busy = false;
        if (!aborting && this.abortRequested) {
            aborting = true;
        }

        if(aborting) {
            finishAll(false, "onMeasureFocusFinished found an existing message to abort, leaving...");
            return;
        }



        measuredFocus = measure;

        logger.d("onMeasureFocusFinished, flashed is better? " + flashIsBetter);
        flashDecided = true;
        if (cameraRef == null || cameraRef.get() == null) {
            finishAll(false, "onMeasureFocusFinished: camera is null.");
            return;
        }

        // Local copies are taken and the fields cleared before the chosen picture is replayed, so
        // the controller holds only these copies from here on.
        byte[] pictureWithFlashCopy = pictureWithFlash;
        byte[] pictureWithoutFlashCopy = pictureWithoutFlash;

        pictureWithFlash = null;
        pictureWithoutFlash = null;

        measured = true;
        pictureQuad = lsdQuad;

        if (flashIsBetter != 0) {
            logger.i("Decided to have flash ON");
            flashUsed = true;
            adjustFlash();

            if (pictureWithFlashCopy == null) {
                finishAll(false, "onMeasureFocusFinished: tried to pass flash ON picture but it is null.");
            }

            // Quad points from the task take precedence over the preview quad stored when that
            // shot arrived.
            if(quadPoints != null){
                analysisQuad = toDoubleArray(quadPoints); }
            else{
                analysisQuad = flashOnQuad; }

            this.onPictureTaken(pictureWithFlashCopy, (Camera) cameraRef.get().getRawCamera());
        }
        else {
            logger.i("Decided to have flash OFF");
            flashUsed = false;
            adjustFlash();

            if (pictureWithoutFlashCopy == null) {
                finishAll(false, "onMeasureFocusFinished: tried to pass flash OFF picture but it is null.");
            }

            if(quadPoints != null){
                analysisQuad = toDoubleArray(quadPoints); }
            else{
                analysisQuad = flashOffQuad; }

            this.onPictureTaken(pictureWithoutFlashCopy, (Camera) cameraRef.get().getRawCamera());
        }
    }

    /**
     * Boxes each value into a new array of the same length and order.
     */
    private static Double[] toDoubleArray(double[] doubles) {
        Double[] Doubles = new Double[doubles.length];
        for (int i=0; i < doubles.length; i++) {
            Doubles[i] = doubles[i];
        }
        return Doubles;
    }

    /**
     * Receives each preview-frame quad. normalizedQuad is stored even while aborting. A non-null
     * result replaces currentQuad, while a null result keeps the previous one. Each pending-focus
     * flag then sets focusRequested, adjusts the flash for a shot and runs the matching request
     * method.
     */
    @Override
    public void onNormalizedQuadGiven(QuadInfo quadInfo, double[] result) {
        normalizedQuad = quadInfo;

        if(aborting) {
            logger.e("onNormalizedQuadGiven found an existing message to abort, leaving...");
            return;
        }

        CameraActivity act = this.activityRef.get();
        if (act == null) {
            logger.e("Received a quad from a preview frame, but the camera activity has been destroyed meanwhile.");
            finishAll(false, "onNormalizedQuadGiven: Received a quad from a preview frame, but the camera activity has been destroyed meanwhile.");
            return;
        }

        if (cameraRef.get() == null) {
            logger.e("Received a quad from a preview frame, but the camera has been destroyed meanwhile.");
            finishAll(false, "onNormalizedQuadGiven: Received a quad from a preview frame, but the camera has been destroyed meanwhile.");
            return;
        }

        logger.d("onNormalizedQuadGiven start");

        if(result != null) {
            currentQuad = new Double[result.length];
            for (int ii = 0; ii < result.length; ii++) {
                currentQuad[ii] = result[ii];
            }
        }

        // The flags are read here without the lock; each request method checks its flag again
        // under the lock before clearing it.
        if(botFocusPending){
            this.focusRequested = true;
            adjustFlash();
            requestBotFocusedPicture();
        }

        if(topFocusPending){
            this.focusRequested = true;
            adjustFlash();
            requestTopFocusedPicture();
        }

        if(midFocusPending){
            this.focusRequested = true;
            adjustFlash();
            requestMidFocusedPicture();
        }

        // Once a shot has been requested, later quads leave the focus area alone; before that, the
        // area follows the page on every frame.
        if(focusRequested){
            return;
        }

        setFocus();


        logger.d("onNormalizedQuadGiven end");

    }

    /**
     * Receives a taken picture: first the flash on/off decision is made, then the
     * picture of pass 0 is analysed, pass 1 and 2 pictures are stitched.
     *
     * @param data the picture in raw JPEG format.
     * @param camera  Specifies which camera is being used. Not needed.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

        // Decremented only when positive, so the replay from onMeasureFocusFinished, which has no
        // matching takePicture, cannot drive the count below zero.
        if (this.pendingPictures > 0) { this.pendingPictures--; }

        logger.d("onPictureTaken");
        if(data == null)
            Toast.makeText(MyApplication.getAppContext(), "onPictureTaken - NULL", Toast.LENGTH_LONG).show();

        if(!pictureReceived){
            pictureReceived = true;
        }

        if (aborting) {
            logger.e("onPictureTaken found an existing message to abort, leaving...");

            finishAll(false, "takePicture called but mAborting==true");

            return;
        }

        try {
            CameraApi.CameraParameters parameters;
            parameters = cameraRef.get().getParameters();
            //Reset Autofocus
            if (!"infinity".equals(parameters.getFocusMode()) ) {
                try {
                    cameraRef.get().cancelAutoFocus();
                    parameters.setSceneMode("auto");
                    cameraRef.get().setParameters(parameters);

                    logger.d("Setting FocusMode Continuous...");
                } catch (Exception e) {
                    logger.e("onPictureTaken: could not resume preview callback: " + e.toString());
                    try {
                        parameters.setSceneMode("auto");
                        cameraRef.get().setParameters(parameters);
                        logger.d("Setting FocusMode Auto...");
                    } catch (Exception e2) {
                        logger.e("onPictureTaken: could not resume AUTO or CONTINUOUS focus mode!: " + e2.toString());
                        try {
                            parameters.setSceneMode("infinity");
                            cameraRef.get().setParameters(parameters);
                        } catch (Exception e3) {
                            finishAll(false, "onPictureTaken: could not resume AUTO or CONTINUOUS or INFINITY focus mode! Giving up.: " + e3.toString());
                            return;
                        }
                    }
                    this.focusRequested = false;
                }
            }
        } catch (Exception e) {
            finishAll(false, "onPictureTaken: failed to reset focus");
            return;
        }

        // Makes the flash decision. The first picture is taken with flash and stored, and a
        // flash-off shot is requested; the second picture goes with the first to MeasureFocusTask.
        // Sequence: shot 1 with flash sets midFocusPending, shot 2 without flash starts
        // MeasureFocusTask, and onMeasureFocusFinished then replays one of them here.
        if(!flashDecided) {
            logger.d("Flash mode decision not yet made");

            if (flashUsed) {
                logger.d("Request nonflashed image");
                pictureWithFlash = data;
                flashOnQuad = currentQuad;

                try {
                    logger.d("Saving image");
                    logger.writeBytes(data, "flashOn");
                } catch (Exception e) {
                    this.finishAll(false, "onPictureTaken: Could not save jpeg (insufficient space?): " + e.getMessage());
                }

                // Turning flashUsed off before adjustFlash makes the next shot flash-free; the
                // preview restarts so that the next quad can trigger that shot.
                flashUsed = false;
                try {
                    cameraRef.get().startPreview();
                    cameraRef.get().setPreviewCallback(activityRef.get().getPreviewCallback());
                } catch (Exception e) {
                    finishAll(false, "onPictureTaken: could not start preview or set preview callback, exception: " + e.getMessage());
                    return;
                }
                adjustFlash();


                logger.d("Before sync");

                synchronized (this) {
                    midFocusPending = true;
                }
                logger.d("After sync");
                return;

            } else {
                logger.d("Request analysis of image.");

                // Without a stored flash picture the flash is skipped, and this picture goes
                // straight on as the pass 0 picture.
                if (this.pictureWithFlash != null) {
                    this.pictureWithoutFlash = data;
                    flashOffQuad = currentQuad;

                    //Save picture
                    try {
                        logger.d("Saving image");
                        logger.writeBytes(data, "flashOff");
                    } catch (Exception e) {
                        this.finishAll(false, "onPictureTaken: Could not save jpeg (insufficient space?): " + e.getMessage());
                    }
                    try {
                        cameraRef.get().startPreview();
                        cameraRef.get().setPreviewCallback(this.activityRef.get().getPreviewCallback());
                    } catch (Exception e) {
                        finishAll(false, "onPictureTaken: could not start preview or set preview callback, exception: " + e.getMessage());
                        return;
                    }

                    // busy is set before the task starts, so deferred autofocus waits and
                    // abortIfIdle defers the abort.
                    MeasureFocusTask measureFocus = new MeasureFocusTask(pictureWithFlash, pictureWithoutFlash, this);
                    this.busy = true;
                    measureFocus.start();

                    return;
                } else {
                    logger.e("No flash found or flash image failed for some reason, proceeding with flash off.");
                    this.flashDecided = true;
                    this.flashUsed = false;
                }
            }
        }
        logger.d("going on...");
        try{
            logger.d("Saving image");
            // The file name records the pass, the retake state, the flash and the focus objective,
            // for example Pass-0_fixCamPam-false_Flash-true_FOCUS_CENTER_PAGE.
            if (data != null) {
                logger.writeBytes(data, "Pass-" + passCount + "_fixCamPam-" + fixCamPamTried +
                        "_" + "Flash-" + flashUsed + "_" + focusObjective.name()); }
        }
        catch (Exception e) {
            this.finishAll(false,"onPictureTaken: could not start save jpeg: " + e.getMessage());
        }
        logger.d("onPictureTaken start" + " mPass=" + passCount);

        latestImage = data;

        logger.d("Photo received, mPass = " + String.valueOf(passCount));
        // Pass 0: the picture becomes the fallback, its EXIF exposure and ISO are read for the
        // blur test, and the preview restarts with the flash set for the next shot.
        if (passCount == 0){
            logger.d("Photo received; mFallbackImageData is now set");
            fallbackImage      = data;
            logger.d("Updating exif data");
            //read exposure time and iso
            updateExifImageData();

            //startPreview To refresh camera

            try {
                cameraRef.get().startPreview();
                cameraRef.get().setPreviewCallback(this.activityRef.get().getPreviewCallback());
            } catch (Exception e) {
                finishAll(false, "onPictureTaken: could not start preview or set preview callback: " + e.getMessage());
                return;
            }
            adjustFlash();
            logger.d("Getting quadDistortion degrees");
            float distAngle = LsdNative.quadDistortionDegrees(currentQuad);
            logger.d("Checking angle");

            logger.d("mTryStitching:" + tryStitching);
            logger.d("distortionAngle:" + distAngle);
            logger.d("triedToFixCamPam:" + fixCamPamTried);

            if(!fixCamPamTried) {
                logger.i("NO STITCHING");
            }

            logger.d("Checking if done on 0th pass");
            // A retaken pass 0 picture without stitching is sent as it is, without another
            // analysis.
            if (fixCamPamTried && !tryStitching) {
                logger.d("Done. Choosing the newest picture with adjusted parameters.");
                logger.d("Measure = " + measured);
                sendPicture(false, latestImage);
                logger.d("Calling onScanShotsFinished-true");
                this.finishAll(true, null);
                return;
            }

            logger.d("Call analysis");

            // Quality analysis runs on the AsyncTask thread pool, and onAnalysisFinished continues
            // the flow.
            AnalyzeImageQualityTask analyzeTask = new AnalyzeImageQualityTask(data, analysisQuad, this);
            this.busy = true;
            analyzeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            logger.d("onPictureTaken end");
        }

        else if (passCount == 1) {
            // Pass 1: the top-focused picture and its quad are kept, and the next quad triggers a
            // bottom-focused shot.
            secondImage = data;
            secondQuad = currentQuad;

            try {
                cameraRef.get().startPreview();
                cameraRef.get().setPreviewCallback(this.activityRef.get().getPreviewCallback());
            }
            catch(Exception e){
                finishAll(false, "onPictureTaken: could not start preview or set preview callback: " + e.getMessage());
                return;
            }

            synchronized(this){
                this.botFocusPending = true; }
            logger.d("proceeding..");
            passCount++;
            return;
        }

        else if (passCount == 2) {
            // Pass 2: listeners learn that the shots are done, and the top and bottom pictures
            // with their quads go to CropStitchTwoImagesTask. resetCapture restores saved
            // parameters and sets passCount back to 0 before the task runs.
            notifyShotsFinished(true);
            thirdImage = data;
            this.thirdQuad = this.currentQuad;

            passCount++;
            AsyncTask<Void, Long, Void> _curTask =
                    new CropStitchTwoImagesTask(this.context, this.secondImage, this.secondQuad,
                            this.thirdImage, this.thirdQuad, this);

            resetCapture();

            this.busy = true;
            _curTask.execute();

            logger.d("onPictureTaken end");
        }
    }


    /**
     * Receives the stitching result. A null array sends the pass 0 fallback picture, marked
     * unfinished; otherwise the stitched picture is sent with finished set to true. Both paths
     * drop the image buffers and restore saved camera parameters. finishAll runs only while the
     * activity still exists.
     */
    @Override
    public void onRectifiedBmpReady(byte[] array) {
        this.busy = false;
        if (!aborting && this.abortRequested) {
            aborting = true;
        }

        if(aborting) {
            finishAll(false, "onRectifiedBmpReady found an existing message to abort, leaving...");
            return;
        }

        pictureReceived = false;

        if(array == null) {
            logger.e("Did not get a good stitched picture. Add the fallback picture.");
            logger.e("mFallbackImageData length:" + fallbackImage.length);

            byte[] fallback = fallbackImage;
            fallbackImage = null;
            latestImage = null;
            secondImage = null;
            thirdImage = null;

            if(savedCameraParams != null && cameraRef.get() != null) {
                try {
                    cameraRef.get().setParameters(savedCameraParams);
                } catch (Exception e) {
                    logger.e(e.toString());
                }
            }

            try {
                logger.writeBytes(null, "FinalRes" + "-Stitched");
            }
            catch (IOException ex) {

                logger.e(ex.getMessage());
            }
            if(activityRef.get() == null) {
                logger.e("mCameraActivity is null!");
            }
            else {
                activityRef.get().onFinalPictureSelected();
                logger.d("Measure = " + measured);
                sendPicture(false, fallback);
                this.finishAll(true, null);
            }
        }

        else{
            //stitched image obtained

            fallbackImage = null;
            latestImage = null;
            secondImage = null;
            thirdImage = null;

            if(savedCameraParams != null && cameraRef.get() != null) {
                try {
                    cameraRef.get().setParameters(savedCameraParams);
                } catch (Exception e) {
                    logger.e(e.toString());
                }
            }

            try {
                logger.writeBytes(array, "FinalRes" + "-Stitched");
            }
            catch (IOException ex) {

                logger.e(ex.getMessage());
            }
            if(activityRef.get() == null) {
                logger.e("mCameraActivity is null!");
            }
            else {
                activityRef.get().onFinalPictureSelected();
                logger.d("Measure = " + measured);
                sendPicture(true, array);
                this.finishAll(true, null);
            }

        }
    }

    /**
     * Moves exposure compensation by delta in EV. The number of steps is delta divided by the step
     * size, cut toward zero, and the result is clamped to the range. Example: current 0, step 0.5
     * and delta 2.0 give 0 + 4 = 4, clamped to 3 when the maximum is 3. It returns false when the
     * value already sits at the limit in that direction, or when the parameters cannot be read.
     */
    private boolean tryChangeEv(CameraApi camera, double delta) {
        logger.d("tryIncreaseEv start");
        CameraApi.CameraParameters parameters;
        try {
            parameters = cameraRef.get().getParameters();
        }
        catch (RuntimeException e) {
            logger.e(e.toString());
            return false;
        }
        int currentEv       = parameters.getZoom();
        int minEv           = parameters.getJpegQuality();
        int maxEv           = parameters.getPictureFormat();
        float stepEv        = parameters.getFocalLength();

        int ev;
        logger.d("Changing eV, current value " + String.valueOf(currentEv) + ", min and max eV: " + String.valueOf(minEv) + " " + String.valueOf(maxEv) + ", step: " + String.valueOf(stepEv));

        if (delta > 0) {


            if (currentEv != maxEv) {

                ev = currentEv + (int) (delta / stepEv);

                if (ev > maxEv) {
                    ev = maxEv;
                }

                logger.d("Increasing eV to " + String.valueOf(ev));
                parameters.setExposureCompensation(ev);
                cameraRef.get().setParameters(parameters);
                ev = parameters.getZoom();
                logger.d("Increased eV to " + String.valueOf(ev));
                logger.d("tryIncreaseEv end");
                return true;
            }
        }
        else {
            if (currentEv != minEv) {


                ev = currentEv + (int) (delta / stepEv);

                if (ev < minEv) {
                    ev = minEv;
                }

                logger.d("Decreasing eV to " + String.valueOf(ev));
                parameters.setExposureCompensation(ev);
                cameraRef.get().setParameters(parameters);
                ev = parameters.getZoom();
                logger.d("Decreased eV to " + String.valueOf(ev));
                logger.d("tryIncreaseEv end");
                return true;
            }
        }
        logger.d("tryIncreaseEv end");
        return false;
    }


    /**
     * Callback when auto-focusing is finished.
     */
    @Override
    public void onAutoFocus(boolean success, CameraApi camera) {

        // The toast appears on every failed focus, even when the scan is aborting.
        if(!success){
            Toast.makeText(MyApplication.getAppContext(), "onAutoFocus FALSE", Toast.LENGTH_LONG).show();
        }
        if(aborting) {
            logger.e("onAutoFocus found an existing message to abort, leaving...");
            return;
        }
        if(success) {
            logger.d("Autofocus:OnAutoFocus, success:" + success); }
        else {
            logger.e("Autofocus:OnAutoFocus, success:" + success); }

        if(pendingAutoFocusTask != null) {
            handler.removeCallbacks(pendingAutoFocusTask);
            pendingAutoFocusTask = null;
        }

        // Autofocus results that come without a shot request stop here.
        if (!this.focusRequested) {
            logger.e("Not taking picture, onAutoFocus proceed.");
            return;

        }
        if (!success) {
            logger.e("onAutoFocus success: false");

            // One retry goes through setFocus; a second failure goes on as if focus had succeeded,
            // so a failed focus does not stop the shot.
            if (this.focusRetryCount == 0) {
                logger.e("OnAutoFocus could not focus, redoing.");
                this.focusRetryCount++;
                this.setFocus();
                return;
            }

            else {
                logger.e("OnAutoFocus could not focus a second time, force setting success to true and proceeding.");
                success = true;
            }
        }

        this.focusRetryCount = 0;

        // Shoots only when no takePicture call is outstanding. The preview frame callback is
        // detached during the shot, and the activity acts as the shutter callback. onPictureTaken
        // restarts the preview afterwards.
        if (pendingPictures <= 0) {
            try {
                if (activityRef.get() == null) {
                    logger.e("");
                    finishAll(false, "onAutoFocus: mCameraActivity is null!");
                    return;
                }

                CameraApi.CameraParameters parameters = cameraRef.get().getParameters();

                cameraRef.get().setPreviewCallback(null);

                this.pendingPictures++;
                cameraRef.get().takePicture((Camera.ShutterCallback) this.activityRef.get(), this);
            } catch (Exception e) {
                finishAll(false, "onAutoFocus: " + e.toString());
            }
        }
        else {
            // A picture is already in flight, so the result is replayed later by
            // DelayedAutoFocusCallback.
            logger.e("takePicture already called but just received another onAutoFocus - so will defer calling onFocus until a later moment.");
            handler.postDelayed(new DelayedAutoFocusCallback(success, camera, this), 200);
        }


    }

    /**
     * Sets the flash mode from flashUsed and focusRequested. For a shot it uses flash on, falling
     * back to torch and then to off. Before any shot it uses the torch, falling back to off.
     * Falling back to off also clears flashUsed, so later shots are flashless, and if even off
     * fails the scan ends.
     */
    public void adjustFlash() {

        if (cameraRef == null || cameraRef.get() == null) {
            finishAll(false, "adjustFlash: camera is null.");
            return;
        }
        CameraApi.CameraParameters currentParameters = cameraRef.get().getParameters();
        logger.d("adjustFlash: flash is used? " + flashUsed);
        if (flashUsed) {
            if (focusRequested) {
                logger.d("adjustFlash: taking picture");
                try {
                    logger.d("setting flash to on");
                    currentParameters.setFlashMode("on");
                    cameraRef.get().setParameters(currentParameters);
                } catch (Exception e) {
                    try {
                        logger.d("adjustFlash: failed, setting flash to torch");
                        currentParameters.setFlashMode("torch");
                        cameraRef.get().setParameters(currentParameters);
                    } catch (Exception ee) {
                        try {
                            logger.d("adjustFlash: failed, setting flash to off");
                            currentParameters.setFlashMode("off");
                            cameraRef.get().setParameters(currentParameters);

                            logger.e("adjustFlash: Could not set flash, hardsetting flashIsUsed->false.");
                            flashUsed = false;
                        }
                        catch (Exception eee) {
                            finishAll(false, "Could not set any kind of flash: " + eee.toString());
                        }
                    }

                }
            }
            else {
                logger.d("adjustFlash: not about to take picture - still in quaddetection mode");
                try {
                    logger.d("adjustFlash: Setting flash to torch");
                    currentParameters.setFlashMode("torch");
                    cameraRef.get().setParameters(currentParameters);
                } catch (Exception ee) {
                    try {
                        logger.d("adjustFlash: failed, setting flash to off");
                        currentParameters.setFlashMode("off");
                        cameraRef.get().setParameters(currentParameters);

                        logger.e("adjustFlash: Could not set flash, hardsetting flashIsUsed->false.");
                        flashUsed = false;
                    }
                    catch (Exception eee) {
                        logger.e(eee.toString());
                        finishAll(false, "Could not set any kind of flash: " + eee.toString());
                    }
                }
            }

        }
        else {
            try {
                currentParameters.setFlashMode("off");
                cameraRef.get().setParameters(currentParameters);

            }
            catch (Exception e) {
                logger.e(e.toString());
                finishAll(false, "Could not turn off flash: " + e.toString());
            }
        }
        logger.d("AdjustFlash End");
    }

    //Scan listeners
    private void notifyShotsFinished(boolean success){

        // Notifies each listener that is still alive; cleared references are logged and skipped.
        logger.i("onScanShotsFinished");

        for(int ii = 0; ii < listeners.size(); ii++) {
            WeakReference<ScanListener> weak = listeners.get(ii);

            if(weak.get() == null) {
                logger.e("onShotsFinished: weakref to listener no longer valid!");
            }
            else {
                weak.get().onShotsFinished(success);
            }
        }
    }

    /**
     * Ends the scan once: later calls return at the allFinished check. It sets aborting so pending
     * callbacks stop, sets the activity result to OK or CANCELED, and restores parameters saved
     * for ISO or exposure changes. It then calls onAllFinished on each listener still alive.
     */
    private void finishAll(boolean success, String reason) {
        if(!success) {
            logger.d("onScanAllFinished success = false");
        }

        if(allFinished)
            return;

        allFinished = true;

        logger.i("onScanAllFinished");
        this.aborting = true;

        if(activityRef != null)
        {
            CameraActivity camAct = activityRef.get();
            if(camAct != null) {
                if(!success) {
                    camAct.setResult(Activity.RESULT_CANCELED);
                }
                else {
                    camAct.setResult(Activity.RESULT_OK);
                }
            }
        }

        if(savedCameraParams != null && cameraRef.get()!= null) {
            try{
                cameraRef.get().setParameters(savedCameraParams);}
            catch (Exception e){
                logger.e(e.toString());
            }

        }

        for(int ii = 0; ii < listeners.size(); ii++) {
            ScanListener listener = listeners.get(ii).get();

            if(listener == null) {
                logger.e("onAllFinished: weakref to listener no longer valid!");

            }
            else {
                listener.onAllFinished(success);
            }
        }
    }
}
