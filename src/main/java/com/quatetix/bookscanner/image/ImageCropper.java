package com.quatetix.bookscanner.image;

/**
 * Cropping of page images; only its listener is used by the screens.
 */
public class ImageCropper {

	/** Told when the user applies or cancels a crop. */
	public interface CropActionListener {
		/**
		 * This is a different interface from CropView.CropActionListener, and one screen may
		 * implement both.
		 */
		void onCropApplied();

		void onCropCancelled();
	}
}
