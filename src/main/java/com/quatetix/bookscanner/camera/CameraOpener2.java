/*
 * Opens the back camera, or the first available one, through camera2 and reports the result
 * through a CameraApi.OpenCallback, wrapping a successfully opened device in a Camera2Controller.
 * open resolves the manager and camera id at once but posts the actual openCamera call to a
 * Handler, so the open starts on a later pass of that handler's looper, and the device state
 * callbacks arrive on that looper too.
 */
package com.quatetix.bookscanner.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

@TargetApi(21)
class CameraOpener2 {
    private CameraApi.OpenCallback openCallback;
    // Надо сохранять, чтобы использовать позже в Camera2Controller
    private CameraManager cameraManager;
    private String cameraId;
    /**
     * Set once onOpened runs, so a later disconnect does not report a missing camera to a caller
     * that already holds a controller.
     */
    private boolean opened;
    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            opened = true;
            try {
                openCallback.onCameraOpened(
                        new Camera2Controller(camera, cameraManager, cameraId));
            } catch (CameraAccessException e) {
                // Building the controller failed, so the device is closed and reported as no
                // camera.
                e.printStackTrace();
                camera.close();
                openCallback.onNoCamera();
            }
        }
        @Override
        public void onDisconnected(CameraDevice camera) {
            // Closing on disconnect releases the device. A callback is made only if the open had not yet succeeded.
            camera.close();
            if (!opened) {
                openCallback.onNoCamera();
            }
        }
        @Override
        public void onError(CameraDevice camera, int error) {
            // Any error code is reported as no camera, whether or not the open had already
            // succeeded.
            openCallback.onNoCamera();
        }
    };

    public void open(Context context, CameraApi.OpenCallback callback) {
        openCallback = callback;
        cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        cameraId = Camera2Controller.findBackCameraId(cameraManager);

        handler.post(openRunnable);
    }

    /**
     * Bound to the looper of the thread that constructs this object.
     */
    private final Handler handler = new Handler();
    private final Runnable openRunnable = new Runnable() {
        @Override
        public void run() {
            openCamera();
        }
    };

    private void openCamera() {
        // A null id means findBackCameraId found no cameras or could not list them.
        if (cameraId == null) {
            openCallback.onNoCamera();
            return;
        }
        try {
            cameraManager.openCamera(cameraId, stateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            openCallback.onNoCamera();
        }
    }
}
