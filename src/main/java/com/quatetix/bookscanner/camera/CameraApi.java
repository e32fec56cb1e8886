/*
 * Defines the camera abstraction the scanner codes against, so callers can drive a camera without
 * knowing which platform API backs it. Settings are read as a CameraParameters snapshot, changed
 * through its setters and written back with setParameters. Focus, focus-movement, preview-frame
 * and open results come back through the nested listener interfaces, each of which receives the
 * CameraApi that raised it. Resolution is the mutable size value used for preview and picture
 * sizes.
 */
package com.quatetix.bookscanner.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Size;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public interface CameraApi {
    /**
     * Equality is by width and height, and hashCode mixes both, so 1920x1080 hashes to 1920 *
     * 32713 + 1080 = 62810040. The fields are public and mutable; changing one while the object is
     * a key in a hash collection makes it unfindable there.
     */
    class Resolution {
        public int width, height;

        public Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Resolution))
                return false;
            Resolution other = (Resolution) obj;
            return this.width == other.width && this.height == other.height;
        }

        @Override
        public int hashCode() {
            return this.width * 32713 + this.height;
        }

        /**
         * Builds a Resolution from android.util.Size, which needs API level 21.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public Resolution(Size size) {
            this(size.getWidth(), size.getHeight());
        }
    }

    /**
     * A settings snapshot taken from getParameters. Changes take effect only when it is passed
     * back to setParameters; Camera1Api accepts only its own LegacyParameters there.
     */
    abstract class CameraParameters {
        public abstract void setFocusMode(String focusMode);
        public abstract String getFocusMode();
        public abstract void setWhiteBalance(String balance);
        public abstract String getWhiteBalance();
        public abstract float getFocalLength();
        public abstract void setExposureCompensation(int compensation);
        public abstract String getSceneMode();
        public abstract void setSceneMode(String sceneMode);
        public abstract List<String> getSupportedFocusModes();
        public abstract List<String> getSupportedSceneModes();
        public abstract List<String> getSupportedWhiteBalance();
        public abstract List<Resolution> getSupportedPreviewSizes();
        public abstract void setPreviewSize(int width, int height);
        public abstract Resolution getPreviewSize();
        public abstract void setPreviewFpsRange(int min, int max);
        public abstract void setPictureSize(int width, int height);
        public abstract int getPictureFormat();
        public abstract List<Resolution> getSupportedPictureSizes();
        public abstract void setRotation(int rotation);
        public abstract void setJpegQuality(int quality);
        public abstract int getJpegQuality();
        public abstract List<Camera.Area> getFocusAreas();
        public abstract void setFocusAreas(List<Camera.Area> focusAreas);
        public abstract boolean isAutoWhiteBalanceLock();
        public abstract void setAutoWhiteBalanceLock(boolean lock);
        public abstract void setFlashMode(String flashMode);
        public abstract String getFlashMode();
        public abstract List<String> getSupportedFlashModes();
        public abstract String getColorEffect();
        public abstract List<String> getSupportedColorEffects();
        public abstract boolean isVideoStabilization();
        public abstract void setVideoStabilization(boolean videoStabilization);
        public abstract List<String> getSupportedAntibanding();
        public abstract void setAntibanding(String antibanding);
        public abstract int getMaxZoom();
        public abstract void setZoom(int zoom);
        public abstract int getZoom();
    }

    /**
     * In Camera1Api this is called in place of the initiating listener when focusing fails, except
     * on API level 17.
     */
    interface ReadyCallback {
        void onReady(AutoFocusListener initiator, CameraApi camera);
    }

    /**
     * formatFlag is an ImageFormat constant (NV21 from Camera1Api) and orientationAngle is the
     * sensor orientation in degrees. In Camera1Api the buffer wraps the array the platform
     * delivered.
     */
    interface PreviewFrameListener {
        void onPreviewFrame(ByteBuffer frame, int formatFlag, int orientationAngle, CameraApi camera);
    }

    interface AutoFocusMoveListener {
        void onAutoFocusMoving(boolean start, CameraApi camera);
    }

    interface AutoFocusListener {
        void onAutoFocus(boolean success, CameraApi camera);
    }

    /**
     * CameraOpener calls exactly one of these per open request, after any retries.
     */
    interface OpenCallback {
        void onCameraOpened(CameraApi camera);
        void onNoCamera();
    }

    void setReadyCallback(ReadyCallback listener);
    void setAutoFocusMoveCallback(AutoFocusMoveListener listener);
    void setPreviewDisplay(SurfaceHolder holder) throws IOException;
    void setParameters(CameraParameters cameraParameters);
    void setPreviewCallback(PreviewFrameListener listener);
    CameraParameters getParameters();
    /**
     * Returns the platform object behind the wrapper (an android.hardware.Camera in Camera1Api),
     * for callers that need features not exposed here.
     */
    Object getRawCamera();
    void startPreview();
    void stopPreview();
    void takePicture(Camera.ShutterCallback shutterCallback, Camera.PictureCallback pictureCallback);
    void autoFocus(AutoFocusListener listener);
    void release();
    boolean isZoomSupported();
    void setDisplayOrientation(int degrees);
    int getOrientation(Context context);
    /**
     * increase may be negative to lower the ISO, and exifIso is the fallback when the camera's
     * current ISO can't be read; false means nothing was applied.
     */
    boolean tryIncreaseIso(int increase, Integer exifIso);
    boolean enableShutterSound(boolean enable);
    void cancelAutoFocus();
}
