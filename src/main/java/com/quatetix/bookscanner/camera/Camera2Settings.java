/*
 * Adapts CameraCharacteristics and a private working copy of Camera2Parameters to the
 * CameraApi.CameraParameters interface, translating between Camera2 metadata integers and the
 * legacy Camera.Parameters mode strings. Setters edit only the working copy, and copyParameters
 * hands out a fresh clone of it, so nothing reaches a capture request until a caller applies that
 * clone. Supported-value queries read a capability array from the characteristics and map each
 * integer through flashModeName, focusModeName or sceneModeName, dropping values that have no
 * string equivalent.
 */
package com.quatetix.bookscanner.camera;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Size;
import android.view.SurfaceHolder;

import com.quatetix.bookscanner.camera.CameraApi.Resolution;
import com.quatetix.bookscanner.common.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Settings extends CameraApi.CameraParameters {
	/**
	 * Read-only source of the device's capability arrays and stream configuration map; nothing
	 * here modifies it.
	 */
	private CameraCharacteristics	characteristics;
	/**
	 * Private clone made in the constructor; the setters that do not throw write here, and
	 * copyParameters returns a further clone.
	 */
	private Camera2Parameters		parameters;

	@Override
	public void setExposureCompensation(int parameter) {
		throw new AssertionError();
	}

	@Override
	public void setVideoStabilization(boolean parameter) {
		throw new AssertionError();
	}

	@Override
	public void setFocusAreas(
		List<Camera.Area> parameter
	) {
		throw new AssertionError();
	}

	@Override
	public void setFocusMode(
		String parameter
	) {
		throw new AssertionError();
	}

	@Override
	public String getColorEffect() {
		return null;
	}

	@Override
	public void setFlashMode(String parameter) {
		// -1 marks "no match" because the Camera2 mode constants are all non-negative. An
		// unrecognised string leaves both fields unchanged, and a null string makes the String
		// switch throw NullPointerException.
		int newFlashMode = -1;
		int newAeMode = -1;

		switch (parameter) {
		case Camera.Parameters.FLASH_MODE_OFF:
			newFlashMode = CameraCharacteristics.FLASH_MODE_OFF;
			newAeMode = CameraMetadata.CONTROL_AE_MODE_ON;
			break;
		case Camera.Parameters.FLASH_MODE_AUTO:
			newAeMode = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
			break;
		case Camera.Parameters.FLASH_MODE_ON:
			newAeMode = CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
			break;
		case Camera.Parameters.FLASH_MODE_RED_EYE:
			newAeMode = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
			break;
		case Camera.Parameters.FLASH_MODE_TORCH:
			newAeMode = CameraMetadata.CONTROL_AE_MODE_ON;
			newFlashMode = CameraMetadata.FLASH_MODE_TORCH;
			break;
		}

		if (newAeMode >= 0) {
			parameters.aeMode = newAeMode;

			// flashMode is written only in the off and torch cases, which both use
			// CONTROL_AE_MODE_ON; with an auto-flash AE mode the earlier flashMode is kept.
			// Example: FLASH_MODE_TORCH sets aeMode to CONTROL_AE_MODE_ON and flashMode to
			// FLASH_MODE_TORCH, while FLASH_MODE_AUTO changes only aeMode.
			if (newAeMode == CameraMetadata.CONTROL_AE_MODE_ON) {
				parameters.flashMode = newFlashMode;
			}
		}
	}

	@Override
	public String getFlashMode() {
		return null;
	}

	@Override
	public void setAutoWhiteBalanceLock(boolean parameter) {
		throw new AssertionError();
	}

	@Override
	public int getZoom() {
		return 0;
	}

	@Override
	public void setSceneMode(String parameter) {
		// Maps a Camera.Parameters focus-mode string to a Camera2 AF mode. Fixed and infinity both
		// become CONTROL_AF_MODE_OFF, and any unmatched string leaves afMode unchanged.
		int newAfMode = -1;
		switch (parameter) {
		case Camera.Parameters.FOCUS_MODE_FIXED:
		case Camera.Parameters.FOCUS_MODE_INFINITY:
			newAfMode = CameraCharacteristics.CONTROL_AF_MODE_OFF;
			break;
		case Camera.Parameters.FOCUS_MODE_AUTO:
			newAfMode = CameraCharacteristics.CONTROL_AF_MODE_AUTO;
			break;
		case Camera.Parameters.FOCUS_MODE_MACRO:
			newAfMode = CameraCharacteristics.CONTROL_AF_MODE_MACRO;
			break;
		case Camera.Parameters.FOCUS_MODE_EDOF:
			newAfMode = CameraCharacteristics.CONTROL_AF_MODE_EDOF;
			break;
		case Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO:
			newAfMode = CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
			break;
		case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
			newAfMode = CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
			break;
		}

		if (newAfMode >= 0) {
			parameters.afMode = newAfMode;
		}
	}

	@Override
	public void setZoom(int quality) {
		// The narrowing cast keeps only the low 8 bits, so values above 127 wrap to negative
		// bytes; for example, 200 becomes -56.
		parameters.jpegQuality = (byte) quality;
	}

	@Override
	public void setJpegQuality(int format) {
		parameters.pictureFormat = format;
	}

	@Override
	public void setWhiteBalance(String sceneMode) {
		// The requested scene mode is ignored; scene mode is reset to disabled
		parameters.sceneMode = CameraMetadata.CONTROL_SCENE_MODE_DISABLED;
		parameters.controlMode = CameraMetadata.CONTROL_MODE_AUTO;
	}

	@Override
	public float getFocalLength() {
		return 0;
	}

	@Override
	public void setRotation(int orientation) {
		parameters.jpegOrientation = orientation;
	}

	@Override
	public void setAntibanding(String whiteBalance) {
		throw new AssertionError();
	}

	@Override
	public List<Camera.Area> getFocusAreas() {
		return null;
	}

	@Override
	public String getFocusMode() {
		// afMode is unboxed for the switch, so a null afMode throws NullPointerException. AF modes
		// outside the six listed return null.
		switch (parameters.afMode) {
		case CameraMetadata.CONTROL_AF_MODE_OFF:
			return Camera.Parameters.FOCUS_MODE_FIXED;
		case CameraMetadata.CONTROL_AF_MODE_AUTO:
			return Camera.Parameters.FOCUS_MODE_AUTO;
		case CameraMetadata.CONTROL_AF_MODE_MACRO:
			return Camera.Parameters.FOCUS_MODE_MACRO;
		case CameraMetadata.CONTROL_AF_MODE_EDOF:
			return Camera.Parameters.FOCUS_MODE_EDOF;
		case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
			return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
		case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
			return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
		}
		return null;
	}

	@Override
	public int getPictureFormat() {
		return 0;
	}

	@Override
	public int getMaxZoom() {
		return 0;
	}

	@Override
	public int getJpegQuality() {
		return 0;
	}

	@Override
	public void setPreviewSize(int width, int height) {
		parameters.jpegThumbnailSize = new Size(width, height);
	}

	@Override
	public Resolution getPreviewSize() {
		// The largest supported size is picked once and cached in pictureSize. Later calls, and
		// any size stored earlier through setPictureSize, are returned without consulting the
		// characteristics again.
		if (parameters.pictureSize == null) {
			// Collections.max throws on an empty list, and getSupportedPreviewSizes() can return null, which also throws
			// here, so the null check below never sees an empty result.
			Resolution maxResolution = Collections.max(getSupportedPreviewSizes(), new AreaComparator());
			if (maxResolution != null) {
				parameters.pictureSize = new Size(maxResolution.width, maxResolution.height);
			}
		}

		return new Resolution(parameters.pictureSize);
	}

	@Override
	public String getSceneMode() {
		// sceneMode is unboxed when passed, so null throws NullPointerException;
		// CONTROL_SCENE_MODE_DISABLED reads back as SCENE_MODE_AUTO.
		return sceneModeName(parameters.sceneMode);
	}

	@Override
	public void setPictureSize(int width, int height) {
		parameters.pictureSize = new Size(width, height);
	}

	@Override
	public void setPreviewFpsRange(int width, int height) {
		parameters.previewSize = new Size(width, height);
	}

	@Override
	public List<String> getSupportedFlashModes() {
		return null;
	}

	@Override
	public List<String> getSupportedFocusModes() {
		return null;
	}

	@Override
	public List<String> getSupportedSceneModes() {
		// Builds flash-mode strings from the auto-exposure modes; a null array throws at
		// modes.length. AE OFF and ON both map to FLASH_MODE_OFF, so a device reporting both
		// yields that string twice, and torch is appended once when ON is present. Example: {ON,
		// ON_AUTO_FLASH} gives [FLASH_MODE_OFF, FLASH_MODE_AUTO, FLASH_MODE_TORCH].
		int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
		ArrayList<String> list = new ArrayList<>(modes.length);
		boolean torchSupport = false;
		for (int mode : modes) {
			if (mode == CameraMetadata.CONTROL_AE_MODE_ON) {
				torchSupport = true;
			}
			String value = flashModeName(mode);
			if (value != null) {
				list.add(value);
			}
		}
		if (torchSupport) {
			list.add(Camera.Parameters.FLASH_MODE_TORCH);
		}
		return list;
	}

	@Override
	public List<String> getSupportedWhiteBalance() {
		// Builds focus-mode strings for each AF mode the device reports. Modes that focusModeName
		// cannot map are dropped, so the list can be shorter than the array.
		int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

		ArrayList<String> list = new ArrayList<>(modes.length);

		for (int mode : modes) {
			String value = focusModeName(mode);
			if (value != null) {
				list.add(value);
			}
		}

		return list;
	}

	@Override
	public List<Resolution> getSupportedPreviewSizes() {
		// Returns null when the stream configuration map is absent; otherwise one Resolution per
		// JPEG output size, in the map's order.
		StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		if (map == null) {
			return null;
		}
		return toResolutionList(map.getOutputSizes(ImageFormat.JPEG));
	}

	@Override
	public List<String> getSupportedColorEffects() {
		// Builds scene-mode strings from the device's available scene modes. DISABLED appears as
		// SCENE_MODE_AUTO, and FACE_PRIORITY is left out.
		int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);

		ArrayList<String> list = new ArrayList<>(modes.length);

		for (int mode : modes) {
			String value = sceneModeName(mode);
			if (value != null) {
				list.add(value);
			}
		}

		return list;
	}

	@Override
	public List<String> getSupportedAntibanding() {
		return null;
	}

	@Override
	public String getWhiteBalance() {
		return null;
	}

	@Override
	public List<Resolution> getSupportedPictureSizes() {
		// Same shape as getSupportedPreviewSizes, but the sizes come from the map's outputs for
		// the SurfaceHolder class instead of the JPEG format.
		StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		if (map == null) {
			return null;
		}
		return toResolutionList(map.getOutputSizes(SurfaceHolder.class));
	}

	@Override
	public boolean isVideoStabilization() {
		return false;
	}

	@Override
	public boolean isAutoWhiteBalanceLock() {
		return false;
	}

	Camera2Settings(
		CameraCharacteristics	characteristics,
		Camera2Parameters		parameters
	) {
		new LogHelper(this, true);
		this.characteristics	= characteristics;
		// Cloning keeps setter edits away from the caller's object; those edits leave only through
		// copyParameters.
		this.parameters			= parameters.clone();
	}

	/**
	 * Returns a fresh clone on every call, so later setter calls do not alter a copy already
	 * handed out, and edits to that copy do not reach this object.
	 */
	Camera2Parameters copyParameters() {
		return parameters.clone();
	}

	private List<Resolution> toResolutionList(
		Size[] sizes
	) {
		// A null array passes through as null rather than as an empty list, so every caller of the
		// two size queries must check for null.
		if (sizes == null) {
			return null;
		} else {
			ArrayList<Resolution> list = new ArrayList<>(sizes.length);

			for (Size size : sizes) {
				list.add(new Resolution(size.getWidth(), size.getHeight()));
			}

			return list;
		}
	}

	/**
	 * AE OFF and ON both read as FLASH_MODE_OFF; every other AE mode returns null, which the list
	 * builder skips.
	 */
	String flashModeName(int mode) {
		switch (mode) {
		case CameraMetadata.CONTROL_AE_MODE_OFF:
		case CameraMetadata.CONTROL_AE_MODE_ON:
			return Camera.Parameters.FLASH_MODE_OFF;
		case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH:
			return Camera.Parameters.FLASH_MODE_AUTO;
		case CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
			return Camera.Parameters.FLASH_MODE_ON;
		case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
			return Camera.Parameters.FLASH_MODE_RED_EYE;
		default:
			return null;
		}
	}

	/**
	 * Reverses the mapping in setSceneMode, except that FOCUS_MODE_INFINITY is never produced:
	 * CONTROL_AF_MODE_OFF always reads back as FOCUS_MODE_FIXED.
	 */
	private static String focusModeName(
		int mode
	) {
		switch (mode) {
		case CameraMetadata.CONTROL_AF_MODE_OFF:
			return Camera.Parameters.FOCUS_MODE_FIXED;
		case CameraMetadata.CONTROL_AF_MODE_AUTO:
			return Camera.Parameters.FOCUS_MODE_AUTO;
		case CameraMetadata.CONTROL_AF_MODE_MACRO:
			return Camera.Parameters.FOCUS_MODE_MACRO;
		case CameraMetadata.CONTROL_AF_MODE_EDOF:
			return Camera.Parameters.FOCUS_MODE_EDOF;
		case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
			return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
		case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
			return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
		default:
			return null;
		}
	}

	/**
	 * DISABLED maps to SCENE_MODE_AUTO; FACE_PRIORITY and any unlisted value fall through to null,
	 * so the list builders skip them.
	 */
	private static String sceneModeName(int mode) {
		switch (mode) {
		case CameraMetadata.CONTROL_SCENE_MODE_ACTION:
			return Camera.Parameters.SCENE_MODE_ACTION;
		case CameraMetadata.CONTROL_SCENE_MODE_BARCODE:
			return Camera.Parameters.SCENE_MODE_BARCODE;
		case CameraMetadata.CONTROL_SCENE_MODE_BEACH:
			return Camera.Parameters.SCENE_MODE_BEACH;
		case CameraMetadata.CONTROL_SCENE_MODE_CANDLELIGHT:
			return Camera.Parameters.SCENE_MODE_CANDLELIGHT;
		case CameraMetadata.CONTROL_SCENE_MODE_DISABLED:
			return Camera.Parameters.SCENE_MODE_AUTO;
		case CameraMetadata.CONTROL_SCENE_MODE_FIREWORKS:
			return Camera.Parameters.SCENE_MODE_FIREWORKS;
		case CameraMetadata.CONTROL_SCENE_MODE_HDR:
			return Camera.Parameters.SCENE_MODE_HDR;
		case CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE:
			return Camera.Parameters.SCENE_MODE_LANDSCAPE;
		case CameraMetadata.CONTROL_SCENE_MODE_NIGHT:
			return Camera.Parameters.SCENE_MODE_NIGHT;
		case CameraMetadata.CONTROL_SCENE_MODE_NIGHT_PORTRAIT:
			return Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT;
		case CameraMetadata.CONTROL_SCENE_MODE_PARTY:
			return Camera.Parameters.SCENE_MODE_PARTY;
		case CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT:
			return Camera.Parameters.SCENE_MODE_PORTRAIT;
		case CameraMetadata.CONTROL_SCENE_MODE_SNOW:
			return Camera.Parameters.SCENE_MODE_SNOW;
		case CameraMetadata.CONTROL_SCENE_MODE_SPORTS:
			return Camera.Parameters.SCENE_MODE_SPORTS;
		case CameraMetadata.CONTROL_SCENE_MODE_STEADYPHOTO:
			return Camera.Parameters.SCENE_MODE_STEADYPHOTO;
		case CameraMetadata.CONTROL_SCENE_MODE_SUNSET:
			return Camera.Parameters.SCENE_MODE_SUNSET;
		case CameraMetadata.CONTROL_SCENE_MODE_THEATRE:
			return Camera.Parameters.SCENE_MODE_THEATRE;
		case CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY:
		default:
			return null;
		}
	}

	/**
	 * Orders resolutions by pixel count; getPreviewSize uses it with Collections.max to pick the
	 * largest.
	 */
	static class AreaComparator implements Comparator<Resolution>
	{

		@Override
		public int compare (
			Resolution a,
			Resolution b
		) {
			// Areas are computed in long because an int product or difference can pass
			// 2,147,483,647. Example: 4000x3000 = 12,000,000 against 1920x1080 = 2,073,600 gives a
			// positive difference, which signum turns into 1. Equal areas of different shapes
			// compare as 0.
			return Long.signum(((long) a.width * a.height) - ((long) b.width * b.height));
		}
	}
}
