/*
 * Chooses between the legacy and Camera2 back ends according to the static api setting. It routes
 * availability checks, camera opening and orientation queries to the matching class. The setting
 * starts as ANDROID_HARDWARE_CAMERA and nothing in this class changes it.
 */
package com.quatetix.bookscanner.camera;

import android.content.Context;

public class CameraFactory {

	public static enum Api {
		/**
		 * Original android camera class and interface implementation.
		 */
		ANDROID_HARDWARE_CAMERA,

		/**
		 * New android camera 2 implementation.
		 */
		ANDROID_HARDWARE_CAMERA2
	}

	private static Api api = Api.ANDROID_HARDWARE_CAMERA;


	public static Api getApi() {
		return api;
	}

	public static boolean isAvailable(Context context) {
		if (api == Api.ANDROID_HARDWARE_CAMERA) {
			// With the legacy API this is negative only when the device reports no cameras,
			// because findBackCameraId falls back to camera 0.
			int backCameraId = Camera1Api.findBackCameraId();
			if (backCameraId < 0)
				return false;
		} else {
			String backCameraId = Camera2Controller.getBackCameraId(context);
			if (backCameraId == null)
				return false;
		}
		return true;
	}

	public static void openCamera(Context context, CameraApi.OpenCallback callback) {
		if (api == Api.ANDROID_HARDWARE_CAMERA) {
			CameraOpener cameraOpener = new CameraOpener();
			cameraOpener.open(callback);
		} else {
			CameraOpener2 cameraOpener2 = new CameraOpener2();
			cameraOpener2.open(context, callback);
		}
	}

	public static int getOrientation(Context context) {
		if (api == Api.ANDROID_HARDWARE_CAMERA)
			return Camera1Api.getBackCameraOrientation(context);
		else
			return Camera2Controller.getBackCameraOrientation(context);
	}

}
