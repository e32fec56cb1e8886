/*
 * Opens the back camera through Camera1Api asynchronously on the handler's thread, retrying while
 * the platform reports it busy, and reports the outcome through the OpenCallback. The callback,
 * attempt count and camera id are shared between open and the posted retries, so one instance
 * serves one open request at a time.
 */
package com.quatetix.bookscanner.camera;

import android.os.Handler;

import com.quatetix.bookscanner.common.LogHelper;

class CameraOpener {
	private CameraApi.OpenCallback callback;
	private final Handler handler = new Handler();
	private final Runnable openTask = new Runnable() {
		@Override
		public void run() {
			tryOpen();
		}
	};
	private int attempts = 0;
	private final LogHelper log = new LogHelper(this, true);
	private int cameraId;

	public void open(CameraApi.OpenCallback callback) {
		this.callback = callback;
		cameraId = Camera1Api.findBackCameraId();
		handler.post(openTask);
	}

	private void tryOpen() {
		Camera1Api camera1Api;

		log.d("tryOpen " + attempts);
		if (cameraId < 0) {
			log.e("Can't find a camera");
			callback.onNoCamera();
			return;
		}

		try {
			camera1Api = Camera1Api.open(cameraId);
		} catch (RuntimeException e) {
			log.w("Camera is used by another process.");
			e.printStackTrace();

			// attempts counts failures, and the sixth RuntimeException gives up, so there are five
			// retries 500 ms apart.
			if (++attempts > 5) { // about 2.5 secs, no success
				log.e("Camera is busy or disabled. Giving up.");
				callback.onNoCamera();
				return;
			}

			handler.postDelayed(openTask, 500);
			return;
		} catch (Exception e) {
			log.e("Could not get camera instance", e);
			callback.onNoCamera();
			return;
		}

		if (camera1Api != null)
			callback.onCameraOpened(camera1Api);
	}
}
