/*
 * Wraps the legacy android.hardware.Camera behind CameraApi. It forwards preview, picture,
 * parameter and focus calls, and adapts the platform's callbacks into CameraApi listener types
 * that receive this wrapper. Instances come only from open, which also caches the sensor
 * orientation and whether FOCUS_MODE_AUTO is supported; that flag decides whether autoFocus
 * reaches the hardware or posts an immediate success through the handler. Preview frames arrive
 * through one-shot callbacks, so each frame needs its own setPreviewCallback call, and the adapter
 * objects are reused with only their listener swapped. tryIncreaseIso steps the vendor "iso"
 * parameter to a neighbouring entry of the "iso-values" list.
 */
package com.quatetix.bookscanner.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.AppUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class Camera1Api implements CameraApi {
	private LogHelper log = new LogHelper(this);
	private Camera camera;
	private int orientation;
	private int cameraId;
	boolean autoFocusSupported = false;
	private ReadyCallback readyCallback = null;
	/**
	 * Created with no Looper argument, so it is bound to the Looper of the thread that constructs
	 * the wrapper, and posted autofocus results run on that thread.
	 */
	Handler handler = new Handler();
	private AutoFocusMoveAdapter autoFocusMoveAdapter = null;
	private PreviewCallbackAdapter previewAdapter = null;

	private Camera1Api(Camera camera, int cameraId) {
		this.camera = camera;
		this.cameraId = cameraId;
		// Read once here and attached to every preview frame, while getOrientation re-reads it on
		// each call.
		orientation = readCameraOrientation(cameraId);
		// Without auto focus mode, autoFocus reports success immediately instead of calling the
		// camera.
		autoFocusSupported = camera.getParameters().getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
	}

	/**
	 * Returns the index of the first camera reporting CAMERA_FACING_BACK, skipping any camera
	 * whose info query throws. With no back camera it falls back to camera 0 if any camera exists,
	 * so -1 means the device reports no cameras at all; a device with only a front camera at index
	 * 0 yields 0.
	 */
	static int findBackCameraId() {
		int cameras_count = Camera.getNumberOfCameras();

		for (int i = 0; i < cameras_count; i++) {
			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			try {
				android.hardware.Camera.getCameraInfo(i, info);
			} catch (RuntimeException e) {
				continue;
			}
			if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK)
				return i;
		}
		return cameras_count > 0 ? 0 : -1;
	}

	@Override
	public void stopPreview() {
		camera.stopPreview();
	}

	@Override
	public Camera1Api.CameraParameters getParameters() {
		Camera.Parameters p = camera.getParameters();
		Camera1Api.CameraParameters cp = new LegacyParameters(p);
		return cp;
	}

	@Override
	public void startPreview() {
		camera.startPreview();
	}

	@Override
	public void cancelAutoFocus() {
		// A RuntimeException from the platform call is printed and swallowed rather than passed to
		// the caller.
		log.d("cancelAutoFocus()");
		try {
			camera.cancelAutoFocus();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Camera.open throws a RuntimeException when the camera is busy or unavailable; CameraOpener
	 * catches that to schedule a retry.
	 */
	public static Camera1Api open(int cameraId) {
		android.hardware.Camera camera = null;
		camera = android.hardware.Camera.open(cameraId);

		return new Camera1Api(camera, cameraId);
	}

	@Override
	public void setParameters(CameraParameters cameraParameters) {
		// Expects the LegacyParameters object produced by getParameters; any other
		// CameraParameters subclass fails this cast with a ClassCastException.
		LegacyParameters params = (LegacyParameters)cameraParameters;
		// Without autofocus support, take the mode from the current camera parameters
		if (!autoFocusSupported)
			params.setSceneMode(getParameters().getFocusMode());
		camera.setParameters(params.getParameters());
	}

	@Override
	public Object getRawCamera() {
		return camera;
	}

	/**
	 * Delivers a success result later on the handler's thread instead of calling the listener
	 * inline. It is used when autofocus is unsupported or the platform call throws, and the
	 * listener must not be null because run calls it directly.
	 */
	private void postAutoFocusCallback(final AutoFocusListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAutoFocus(true, Camera1Api.this);
			}
		});
	}

	private static int readCameraOrientation(int cameraId) {
		android.hardware.Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, camInfo);
		return camInfo.orientation;
	}

	/**
	 * The context is not used; this reads the orientation of whichever camera findBackCameraId
	 * picks.
	 */
	public static int getBackCameraOrientation(Context context) {
		return readCameraOrientation(findBackCameraId());
	}

	/**
	 * Forwards each frame as a ByteBuffer wrapping the platform's NV21 array, together with the
	 * cached sensor orientation. A null listener drops the frame, which is how
	 * setPreviewCallback(null) silences a frame that was already requested.
	 */
	private class PreviewCallbackAdapter implements android.hardware.Camera.PreviewCallback {
		PreviewFrameListener listener;

		PreviewCallbackAdapter(PreviewFrameListener listener) {
			this.listener = listener;
		}

		@Override
		public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
			if (listener != null)
				listener.onPreviewFrame(ByteBuffer.wrap(data), ImageFormat.NV21, orientation, Camera1Api.this);
		}
	}

	private class AutoFocusAdapter implements android.hardware.Camera.AutoFocusCallback {
		private AutoFocusListener listener;

		AutoFocusAdapter(AutoFocusListener listener) {
			this.listener = listener;
		}

		@Override
		public void onAutoFocus(boolean success, android.hardware.Camera camera) {
			log.d("onAutoFocus(" + success + ")");
			// A failed focus goes to the ready callback, along with the listener that started it.
			// On API level 17 the listener gets the failure directly instead. Successes, and
			// failures when no ready callback is set, go straight to the listener.
			if (!success && readyCallback != null) {
				if (Build.VERSION.SDK_INT != 17)
					readyCallback.onReady(listener, Camera1Api.this);
				else
					listener.onAutoFocus(success, Camera1Api.this);
			} else
				listener.onAutoFocus(success, Camera1Api.this);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private class AutoFocusMoveAdapter implements android.hardware.Camera.AutoFocusMoveCallback {
		CameraApi.AutoFocusMoveListener listener;

		AutoFocusMoveAdapter(CameraApi.AutoFocusMoveListener listener) {
			this.listener = listener;
		}

		@Override
		public void onAutoFocusMoving(boolean start, android.hardware.Camera camera) {
			log.d("onAutoFocusMoving(" + start + ")");
			listener.onAutoFocusMoving(start, Camera1Api.this);
		}
	}

	@Override
	public void setReadyCallback(ReadyCallback callback) {
		readyCallback = callback;
	}

	@Override
	public void takePicture(Camera.ShutterCallback shutterCallback, Camera.PictureCallback pictureCallback) {
		// Raw and postview callbacks are passed as null, so only the JPEG data reaches
		// pictureCallback.
		camera.takePicture(shutterCallback, null, null, pictureCallback);
	}

	@Override
	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		camera.setPreviewDisplay(holder);
	}

	@Override
	public void autoFocus(AutoFocusListener listener) {
		log.d("autoFocus()");
		if (!autoFocusSupported)
			postAutoFocusCallback(listener);
		else {
			try {
				// A null listener starts focusing with no callback at all. A RuntimeException from
				// the platform is logged and turned into a posted success.
				camera.autoFocus(listener != null ? new AutoFocusAdapter(listener) : null);
			} catch (RuntimeException e) {
				log.e("AutoFocus exception " + e.toString());
				postAutoFocusCallback(listener);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void setAutoFocusMoveCallback(AutoFocusMoveListener listener) {
	    log.d("setAutoFocusMoveCallback(" + listener + ")");
	    if (listener == null) {
	        camera.setAutoFocusMoveCallback(null);
	        return;
        }

        // One adapter is kept for the wrapper's lifetime; later calls only replace its listener.
        if (autoFocusMoveAdapter == null)
            autoFocusMoveAdapter = new AutoFocusMoveAdapter(listener);
        autoFocusMoveAdapter.listener = listener;
	    camera.setAutoFocusMoveCallback(autoFocusMoveAdapter);
	}

	@Override
	public void setPreviewCallback(PreviewFrameListener listener) {
		if (listener == null) {
			// Clearing also nulls the adapter's listener, so a frame already in flight is dropped
			// by PreviewCallbackAdapter.
			if (previewAdapter != null)
				previewAdapter.listener = null;
			camera.setOneShotPreviewCallback(null);
		} else {
			if (previewAdapter == null)
				previewAdapter = new PreviewCallbackAdapter(listener);
			previewAdapter.listener = listener;
			// One-shot: the camera delivers a single frame and then drops the callback, so callers
			// must request each frame again.
			camera.setOneShotPreviewCallback(previewAdapter);
		}
	}

	@Override
	public void release() {
		camera.release();
	}

	@Override
	public boolean isZoomSupported() {
		// Zoom is reported as unsupported regardless of what the camera's parameters offer.
		return false;
	}

	@Override
	public int getOrientation(Context context) {
		return Camera1Api.readCameraOrientation(cameraId);
	}

	@Override
	public void setDisplayOrientation(int degrees) {
		camera.setDisplayOrientation(degrees);
	}

	@Override
	public boolean enableShutterSound(boolean enable) {
		// Returns false without touching the camera when AppUtils reports that the shutter sound
		// cannot be controlled; otherwise it returns the platform's result.
		if (AppUtils.canControlShutterSound())
			return camera.enableShutterSound(enable);
		return false;
	}

	/**
	 * Picks the listed ISO nearest to or beyond currentIso + isoChange and applies it; a negative
	 * isoChange lowers the ISO. Returns false when isoChange is 0, the parameters can't be read,
	 * no current ISO is known, or the device lists no "iso-values".
	 */
	@Override
	public boolean tryIncreaseIso(int isoChange, Integer exifIso) {
		log.d("tryIncreaseIso start");
		if (isoChange == 0) {
			log.e("Requested 0 iso change, returning..");
			return false;
		}

		Camera.Parameters params = null;
		try {
		    params = camera.getParameters();
		} catch (RuntimeException e) {
		    log.e("Could not read Camera.Parameters: " + e.toString());
		    return false;
        }
		Integer iso = null;
		String stringValue = params.get("iso");
		try {
			if (stringValue != null) {
				// Vendor values such as "ISO200" are reduced to their digits before parsing. If
				// parsing fails or the key is absent, the caller's exifIso is used instead.
				stringValue = stringValue.replaceAll("[\\D]","");
				iso = Integer.parseInt(stringValue);
			}
		} catch (NumberFormatException e) {
			log.e(e.toString());
		} finally {
			if (iso != null)
				log.d("current iso (from camera parameters): " + iso.toString());
			else if (exifIso != null) {
				iso = exifIso;
				log.d("current iso (exif): " + iso.toString());
			} else {
				// Returning from inside finally ends the method with false when neither source
				// yields an ISO.
				return false;
			}
		}

		String allIsos = params.get("iso-values");
		int i;

		if (allIsos == null) {
			log.e("cannot change iso - unknown interface or no capability on device!");
			return false;
		}
		log.d("isos (as received from api): " + allIsos);
		String[] isoArray = allIsos.split(",");
		String minIso = isoArray[0];
		ArrayList<Integer> availableIsos = new ArrayList<Integer>();

		String isoDigits;
		// Each comma-separated token keeps only its digits. A token with none, such as "auto",
		// leaves an empty string that fails to parse and is stored as null, so indices still line
		// up with isoArray.
		for (i = 0; i < isoArray.length; i++) {
			isoDigits = new String();
			for (int j = 0; j < isoArray[i].length(); j++) {
				if ((isoArray[i].charAt(j) >= '0') & (isoArray[i].charAt(j) <= '9'))
					isoDigits = isoDigits + isoArray[i].charAt(j);
			}

			try {
				availableIsos.add(Integer.parseInt(isoDigits));
			} catch (NumberFormatException e) {
				// Fail-safe if iso string is not parsable. ie. "half"
				availableIsos.add(null);
			}
		}

		if (iso == null)
			iso = 100;

		final int currentIso = iso;
		// Start values for the minimum and maximum searches below; each is replaced by the first
		// non-null ISO it compares against.
		Integer smallestFound = 9999;
		int targetIdx = -1;

		Integer largestAbs = -9999;
		int largestAbsIdx = -1;

		// Raising: the target is the smallest value at or above currentIso + isoChange, with the
		// largest value as the fallback. E.g. for "auto,100,200,400,800" with current 200 and
		// change +150, the threshold is 350 and the target is 400; with change +1000 nothing
		// qualifies and 800 is used.
		if(isoChange > 0){
			for (i = 0; i < availableIsos.size(); i++) {
				if(availableIsos.get(i) != null){
					if(availableIsos.get(i) >= (currentIso + isoChange)){
						if(availableIsos.get(i) < smallestFound){
							smallestFound = availableIsos.get(i);
							targetIdx = i;
						}
					}
				}
				if(availableIsos.get(i) != null){
					if(availableIsos.get(i) > largestAbs){
						largestAbs= availableIsos.get(i);
						largestAbsIdx = i;
					}
				}
			}
		} else {
			// Lowering: scanning from the end, the first value at or below currentIso + isoChange
			// becomes the target, with the smallest value as the fallback. E.g. with current 400
			// and change -150 the threshold is 250; 800 and 400 are skipped and 200 is chosen.
			for (i = availableIsos.size() - 1; i >= 0; i--) {
				if (availableIsos.get(i) != null) {
					if (availableIsos.get(i) <= (currentIso + isoChange)) {
						if (targetIdx == -1 && availableIsos.get(i) > largestAbs) {
							largestAbs = availableIsos.get(i);
							targetIdx = i;
						}
					}
				}
				if (availableIsos.get(i) != null) {
					if (availableIsos.get(i) < smallestFound) {
						smallestFound = availableIsos.get(i);
						largestAbsIdx = i;
					}
				}
			}
			// Swaps the two so that smallestFound holds the chosen target and largestAbs the
			// fallback, matching how the logging below names them.
			int tmp = smallestFound;
			smallestFound = largestAbs;
			largestAbs = tmp;
		}
		// The original token, not the parsed number, is written back so the device's own spelling
		// is kept. A failure here, such as index -1 when no token parsed, is only logged, and the
		// parameters are applied anyway.
		if (targetIdx == -1) {
			log.e("Could not find suitable iso that overshoots. Trying to set to the largestAbs found: " + largestAbs);
			try {
				params.set("iso", isoArray[largestAbsIdx]);
			} catch(Exception e){
				log.e("Could not change iso. ");
				log.e("Target was " + largestAbs + ", index in array: " + largestAbsIdx);
				log.e("The original capabilities string is: " + allIsos + ", tokenized and parsed: ");
				for (int j = 0; j < isoArray.length; j++) {
					log.e(isoArray[j] + ", parsed: " + availableIsos.get(j));
				}
			}
		} else {
			try {
				log.d("Setting iso to: " + smallestFound);
				params.set("iso", isoArray[targetIdx]);
			} catch(Exception e){
				log.e("Could not change iso. ");
				log.e("Target was " + smallestFound + ", index in array: " + targetIdx);
				log.e("The original capabilities string is: " + allIsos + ", tokenized and parsed: ");
				for (int j = 0; j < isoArray.length; j++){
					log.e(isoArray[j]+ ", parsed: " + availableIsos.get(j));
				}

			}
		}
		camera.setParameters(params);
		log.d("tryIncreaseIso end");
		return true;
	}
}
