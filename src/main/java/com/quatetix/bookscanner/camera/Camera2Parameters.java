/*
 * Holds a copy of Camera2 capture-request settings. The constructor reads the control, scene,
 * autofocus, auto-exposure, flash and JPEG keys from a request builder. Callers then edit the
 * fields, and applyTo writes the non-null ones back onto a builder. Copies come from clone, and a
 * shallow copy suffices because every field is an immutable boxed value, a Size or an int.
 */
package com.quatetix.bookscanner.camera;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Size;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Parameters implements Cloneable {
	// Provide access to Camera2 parameters with requested modes

	Integer controlMode;
	Integer sceneMode;
	Integer afMode;
	Integer aeMode;
	Integer flashMode;

	// JPEG parameters
	Integer jpegOrientation;
	Byte jpegQuality;
	Size jpegThumbnailSize;

	// Resolutions
	Size pictureSize;
	Size previewSize;

	// Output formats
	int pictureFormat = ImageFormat.JPEG;
	/**
	 * These defaults stay until something overwrites them; applyTo sends neither format nor either
	 * size to the request.
	 */
	int previewFormat = ImageFormat.YUV_420_888;

	/**
	 * CaptureRequest.Builder.get returns null for a key that holds no value, and the boxed fields
	 * keep that null so applyTo can skip the key. The two sizes are not read here and start out
	 * null.
	 */
	Camera2Parameters(CaptureRequest.Builder request) {
		jpegOrientation	= request.get(CaptureRequest.JPEG_ORIENTATION);
		jpegQuality		= request.get(CaptureRequest.JPEG_QUALITY);
		jpegThumbnailSize = request.get(CaptureRequest.JPEG_THUMBNAIL_SIZE);

		controlMode = request.get(CaptureRequest.CONTROL_MODE);

		sceneMode = request.get(CaptureRequest.CONTROL_SCENE_MODE);
		afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
		aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
		flashMode = request.get(CaptureRequest.FLASH_MODE);
	}

	/**
	 * Each key is set only when its field is non-null, so reading a builder through the
	 * constructor and applying it back leaves keys the source builder lacked unset.
	 */
	void applyTo(CaptureRequest.Builder request) {
		if (controlMode != null) {
			request.set(CaptureRequest.CONTROL_MODE, controlMode);
		}
		if (jpegOrientation != null) {
			request.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
		}
		if (jpegQuality != null) {
			request.set(CaptureRequest.JPEG_QUALITY, jpegQuality);
		}
		if (jpegThumbnailSize != null) {
			request.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, jpegThumbnailSize);
		}
		if (sceneMode != null) {
			request.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
		}
		if (afMode != null) {
			request.set(CaptureRequest.CONTROL_AF_MODE, afMode);
		}
		if (aeMode != null) {
			request.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
		}
		if (flashMode != null) {
			request.set(CaptureRequest.FLASH_MODE, flashMode);
		}
	}

	@Override
	public String toString() {
		String info = "Camera2Parameters:\n";

		info += "  Control mode: " + controlMode + "\n";

		info += "  Scene mode: " + sceneMode + "\n";
		info += "  AF mode: " + afMode + "\n";
		info += "  AE mode: " + aeMode + "\n";
		info += "  Flash mode: " + flashMode + "\n";

		info += "  JPEG orientation: " + jpegOrientation + "\n";
		info += "  JPEG thumbnail size: " + jpegThumbnailSize + "\n";
		info += "  JPEG quality: " + jpegQuality + "\n";

		info += "  Preview size: " + previewSize + "\n";
		info += "  Picture size: " + pictureSize + "\n";
		info += "  Picture format: " + pictureFormat + "\n";
		info += "  Preview format: " + previewFormat + "\n";

		return info;
	}

	@Override
	public Camera2Parameters clone() {
		Camera2Parameters clone = null;
		try {
			// The class implements Cloneable, so Object.clone does not throw here and null is not
			// returned in practice.
			clone = (Camera2Parameters) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}
}
