package com.quatetix.bookscanner.image;

/**
 * Cropping of a page on screen; only its listener is used by the screens.
 */
public class CropView {

	/** The screen that shows the page to crop. */
	public interface CropActionListener {
		/** The page's image has been loaded. */
		void onPageLoaded();

		/** The page is to be shown again. */
		void reloadPage();
	}
}
