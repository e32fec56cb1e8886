/*
 * Drives a camera2 device behind the CameraApi interface: startPreview builds a capture session
 * over the display surface and two ImageReaders, one for preview frames and one for still
 * pictures, and once the session is configured it starts a repeating preview request built from
 * captureSettings. Autofocus, cancel and takePicture send one-off captures into that same session,
 * and captureCallback turns the reported AF states into listener calls. The picture, preview-frame
 * and autofocus listeners are one-shot and are cleared as they fire, while the autofocus-move
 * listener stays set. setPreviewDisplay has to come before startPreview, and takePicture needs a
 * configured session.
 */
package com.quatetix.bookscanner.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.quatetix.bookscanner.common.LogHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@TargetApi(21)
class Camera2Controller implements CameraApi, ImageReader.OnImageAvailableListener {
    private LogHelper logger = new LogHelper(this, true);
    private CameraDevice cameraDevice;
    private CameraCharacteristics characteristics;
    private CameraCaptureSession captureSession;
    private AutoFocusListener autoFocusCallback;
    private AutoFocusMoveListener autoFocusMoveCallback;
    private PreviewFrameListener previewCallback;
    private Camera.PictureCallback pictureCallback;
    private Camera.ShutterCallback shutterCallback;

    /**
     * Settings applied to every preview, autofocus and still request; created lazily from the
     * preview template or replaced by setParameters, both under this object's lock.
     */
    private Camera2Parameters captureSettings;
    /**
     * Builder for the repeating preview request, created in onConfigured and reused by autoFocus
     * and cancelAutoFocus so their one-off captures carry the same targets and settings; null
     * until the session is configured and again after it closes.
     */
    private CaptureRequest.Builder captureBuilder;
    private ImageReader captureReader; // Для финального кадра
    private ImageReader previewReader; // Для превью-кадра
    private String cameraId;
    private SurfaceHolder surfaceHolder; // Для превью
    /**
     * Sensor rotation in degrees, read once at construction and passed to every preview-frame
     * listener.
     */
    private int sensorOrientation;

    /**
     * Process-wide cache of characteristics keyed by camera id, shared by all instances, filled
     * lazily by getCharacteristics and only touched under the class lock.
     */
    private static HashMap<String, CameraCharacteristics> characteristicsCache;

    Camera2Controller(CameraDevice cameraDevice, CameraManager cameraManager, String cameraId) throws CameraAccessException {
        this.cameraDevice = cameraDevice;
        this.cameraId = cameraId;
        // Goes through the cache, so reopening the same camera does not query the manager again.
        this.characteristics = getCharacteristics(cameraManager, cameraId);
        Integer or = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = or;
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // Takes the next still image from captureReader, on which this method is registered in
        // startPreview.
        Image image = imageReader.acquireNextImage();
        // The picture callback is one-shot: it is read and cleared before delivery, so an image
        // arriving without a new takePicture call is just closed.
        Camera.PictureCallback pictureCallback = this.pictureCallback;
        this.pictureCallback = null;
        // A missing image is still reported, with null data, so the caller is not left waiting.
        if (image == null) {
            if (pictureCallback != null) {
                pictureCallback.onPictureTaken(null, null);
            }
            return;
        }
        if (pictureCallback != null) {
            // Only plane 0 is passed on; with a heap-backed buffer its array is handed over
            // directly and the image closed afterwards, otherwise the remaining bytes are copied
            // out first so the image can be closed before the callback runs.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            if (buffer.hasArray()) {
                byte[] b = buffer.array();
                pictureCallback.onPictureTaken(b, null);
                image.close();
            } else {
                // TODO: Или каким-то другим образом получить доступ к буферу.
                byte[] b = new byte[buffer.remaining()];
                buffer.get(b);
                image.close();
                pictureCallback.onPictureTaken(b, null);
            }
        } else {
            image.close();
        }
    }


    /**
     * Returns null when the system has no camera service, before any lookup.
     */
    static String getBackCameraId(Context context) {
        CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null)
            return null;
        return findBackCameraId(cameraManager);
    }

    /**
     * Resolves the back camera, or the first camera, and reads its sensor orientation, with the
     * 90-degree default from getSensorOrientation when characteristics cannot be read.
     */
    public static int getBackCameraOrientation(Context context) {
        CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        String id = findBackCameraId(cameraManager);
        return getSensorOrientation(cameraManager, id);
    }

    /**
     * Builds default settings from the preview template at most once; synchronized so concurrent
     * callers do not both create them, and on an access failure captureSettings stays null, which
     * is why callers check it again afterwards.
     */
    private synchronized void ensureCaptureSettings() {
        if (captureSettings != null)
            return;
        try {
            CaptureRequest.Builder settings =
                    cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureSettings = new Camera2Parameters(settings);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object getRawCamera(){
        logger.e("getAndroidCamera requested, but method unimplemented! Returning null.");
        return null;
    }

    /**
     * Always reports false and changes no setting.
     */
    @Override
    public boolean tryIncreaseIso(int maxIso, Integer medianIso) { return  false; }

    @Override
    public void stopPreview() {
        // Closing the session leads to onClosed in the session callback, which clears the builder
        // and both autofocus listeners.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (captureReader != null) {
            captureReader.close();
            captureReader = null;
        }
    }

    @Override
    public CameraParameters getParameters() {
        if (captureSettings == null)
            ensureCaptureSettings();
        if (captureSettings == null)
            return null;
        // A new Camera2Settings wrapper is made on every call, over the cached characteristics and
        // the current settings; null means defaults could not be created.
        return new Camera2Settings(characteristics, captureSettings);
    }

    @Override
    public void startPreview() {
        if (captureSettings == null) {
            ensureCaptureSettings();
        }
        if (captureSettings == null) {
            logger.e("Capture settings are unavailable, preview not started");
            return;
        }
        // Still reader sized and formatted from the picture settings, holding up to two images;
        // its listener is this class's onImageAvailable.
        captureReader =
                ImageReader.newInstance(captureSettings.pictureSize.getWidth(), captureSettings.pictureSize.getHeight(), captureSettings.pictureFormat, 2);
        captureReader.setOnImageAvailableListener(this, null);
        // Preview reader receives each repeating preview frame through imageListener.
        previewReader = ImageReader.newInstance(captureSettings.previewSize.getWidth(), captureSettings.previewSize.getHeight(), captureSettings.previewFormat, 2);
        previewReader.setOnImageAvailableListener(imageListener, null);
        // Every surface a request may target must be declared when the session is created, so
        // surfaceHolder has to be set by setPreviewDisplay before this point.
        List<Surface> surfaces = Arrays.asList(surfaceHolder.getSurface(), previewReader.getSurface(), captureReader.getSurface());
        
        try {
            // No handler is passed, so these callbacks run on the looper of the thread calling
            // startPreview.
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // Stored before the surface check so stopPreview can still close a session
                    // that never got a preview request.
                    captureSession = cameraCaptureSession;
                    if (surfaceHolder.getSurface() == null) {
                        logger.e("No preview surface specified");
                        return;
                    }
                    try {
                        // The repeating request targets only the display and the preview reader;
                        // the still reader is fed only by takePicture.
                        captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        captureBuilder.addTarget(surfaceHolder.getSurface());
                        captureBuilder.addTarget(previewReader.getSurface());

                        captureSettings.applyTo(captureBuilder);

                        logger.d("Preview capture request params: \n"+String.valueOf(captureSettings));
                        cameraCaptureSession.setRepeatingRequest(captureBuilder.build(),captureCallback, null);
                        // An autofocus requested before the session was ready was kept by
                        // autoFocus and is replayed now that the builder exists.
                        if (autoFocusCallback != null) {
                            autoFocus(autoFocusCallback);
                        }
                    } catch (CameraAccessException e) {
                        logger.e("Failed to build preview request", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                   logger.e("Configuration error on device '" + cameraDevice.getId());
                }

                @Override
                public void onClosed(CameraCaptureSession session) {
                    // Pending autofocus listeners are dropped here without being called.
                    captureSession = null;
                    captureBuilder = null;
                    autoFocusCallback = null;
                    autoFocusMoveCallback = null;
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAutoFocusMoveCallback(AutoFocusMoveListener callback) {
        autoFocusMoveCallback = callback;
    }

    @Override
    public void cancelAutoFocus() {
        // Does nothing until onConfigured has set both the session and the builder.
        if (captureSession == null || captureBuilder == null)
            return;
        try {
            captureSettings.applyTo(captureBuilder);
            // A single capture carries the cancel trigger; the repeating preview request already
            // running is left as it was.
            captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(captureBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private static int getSensorOrientation(CameraManager cameraManager, String cameraId) {
        try {
            CameraCharacteristics characteristics = getCharacteristics(cameraManager, cameraId);
            if (characteristics != null) {
                return characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Used when characteristics are null or cannot be read.
        return 90;
    }

    /**
     * Shared by the repeating preview request and the autofocus captures, so AF state is checked
     * on every completed preview frame.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            logger.d("onCaptureStarted frame="+frameNumber);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            Integer n = partialResult.get(CaptureResult.CONTROL_AF_STATE);
            logger.d("onCaptureProgressed AF state "+n);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // One-shot: fires only once AF reaches a locked state, reporting success for
            // FOCUSED_LOCKED and failure for NOT_FOCUSED_LOCKED, then is cleared; any other state
            // leaves it waiting for later frames.
            if (autoFocusCallback != null) {
                Integer n = result.get(CaptureResult.CONTROL_AF_STATE);
                if (n == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || n == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                    logger.d("onCaptureCompleted AF state "+n);
                    autoFocusCallback.onAutoFocus(n == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, Camera2Controller.this);
                    autoFocusCallback = null;
                }
            }
            // Persistent: each completed frame in a passive AF state reports moving as true for
            // PASSIVE_SCAN and false for PASSIVE_FOCUSED, and other states report nothing.
            if (autoFocusMoveCallback != null) {
                Integer n = result.get(CaptureResult.CONTROL_AF_STATE);
                if (n == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN || n == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                    logger.d("onCaptureCompleted AF state "+n);
                    autoFocusMoveCallback.onAutoFocusMoving(n == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN, Camera2Controller.this);
                }
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            logger.d("onCaptureFailed");
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            logger.d("onCaptureSequenceCompleted");
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            logger.d("onCaptureSequenceAborted");
        }
    };

    @Override
    public boolean enableShutterSound(boolean enabled) {
        // Always false; no shutter sound setting is changed.
        return false;
    }

    @Override
    public boolean isZoomSupported() {
        return true;
    }

    static synchronized CameraCharacteristics getCharacteristics(CameraManager cameraManager, String cameraId) throws CameraAccessException {
        // On the first call the map is created empty, so the lookup is skipped and the manager is
        // queried directly.
        if (characteristicsCache == null)
            characteristicsCache = new HashMap<String, CameraCharacteristics>();
        else if (characteristicsCache.containsKey(cameraId))
            return characteristicsCache.get(cameraId);
        // A failed query throws before anything is cached, so the next call for that id queries
        // again.
        CameraCharacteristics result = cameraManager.getCameraCharacteristics(cameraId);
        characteristicsCache.put(cameraId, result);
        return result;
    }

    /**
     * Returns the first id in list order whose lens faces back, else the first id of any camera,
     * else null when there are none or the list cannot be read.
     */
    static String findBackCameraId(CameraManager cm) {
        try {
            String[] ids = cm.getCameraIdList();
            for (String id : ids) {
                CameraCharacteristics characteristics = getCharacteristics(cm, id);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK)
                    return id;
            }
            // Задней камеры нет - берём первую доступную
            if (ids.length > 0)
                return ids[0];
            // Камеры нет
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getOrientation(Context context) {
        // Reads the orientation through the cache rather than the sensorOrientation field, with
        // the same 90-degree fallback.
        return getSensorOrientation((CameraManager) context.getSystemService(Context.CAMERA_SERVICE), cameraId);
    }
    @Override
    public synchronized void setParameters(CameraParameters parameters) {
        // The cast needs a Camera2Settings such as one from getParameters; the new settings reach
        // the next request that is built, while an already running repeating preview keeps its
        // earlier ones until startPreview runs again.
        captureSettings = ((Camera2Settings)parameters).copyParameters();
    }

    @Override
    public void takePicture(Camera.ShutterCallback shutterCallback, Camera.PictureCallback pictureCallback) {
        // Stored before the request is sent so onImageAvailable can deliver the result;
        // captureReader and captureSession come from startPreview.
        this.pictureCallback = pictureCallback;
        try {
            // Still-capture template with only the still reader as its target, so this frame is
            // not drawn on the display.
            CaptureRequest.Builder finalBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            finalBuilder.addTarget(captureReader.getSurface());
            captureSettings.applyTo(finalBuilder);
            logger.d("Final capture request params: \n"+String.valueOf(captureSettings));
            CaptureRequest request = finalBuilder.build();
            // The shutter callback is cleared when the capture completes. The picture callback is
            // cleared once the image arrives through the reader, on its own schedule.
            captureSession.capture(request, new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
                    Camera2Controller.this.shutterCallback = null;
                    logger.d("FinalCaptureCompleted");
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDisplayOrientation(int degrees) {

    }

    @Override
    public void setPreviewDisplay(SurfaceHolder holder) {
        // Only stored; it takes effect on the next startPreview.
        this.surfaceHolder = holder;
    }

    @Override
    public void setReadyCallback(ReadyCallback callback) {

    }

    @Override
    public void autoFocus(AutoFocusListener callback) {
        // Stored even without a session so onConfigured can replay the request once the session is
        // ready.
        this.autoFocusCallback = callback;
        if (captureSession == null || captureBuilder == null)
            return;
        // Последовательно запускаем цикл сброса фокуса, а потом сам фокус.
        try {
            // Both captures go through captureCallback, whose completion handler resolves the
            // stored listener once AF locks.
            captureSettings.applyTo(captureBuilder);
            captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(captureBuilder.build(), captureCallback, null);
            captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureSession.capture(captureBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the strides of plane 0 and hands its buffer to the one-shot preview listener, which is
     * cleared before the call, so setPreviewCallback has to be called again for each wanted frame;
     * the image is closed after the listener returns, so the buffer is valid only during that
     * call.
     */
    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image = imageReader.acquireNextImage();
            Image.Plane plane = image.getPlanes()[0];
            logger.d("Preview image: Pixel stride " + plane.getPixelStride() + ", row stride " + plane.getRowStride() + ", isDirect " + plane.getBuffer().isDirect());
            if (previewCallback != null) {
                PreviewFrameListener oldCallback = previewCallback;
                previewCallback = null;
                oldCallback.onPreviewFrame(plane.getBuffer(), imageReader.getImageFormat(), sensorOrientation, Camera2Controller.this);
            }
            image.close();
        }
    };

    @Override
    public void setPreviewCallback(PreviewFrameListener callback) {
        previewCallback = callback;
    }

    @Override
    public void release() {
        // Closes only the device, not the session or readers.
        if (cameraDevice != null)
            cameraDevice.close();
    }

}
