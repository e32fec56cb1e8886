/*
 * Shows one scanned page in a CropImageView, loads and scales its image in the background, runs
 * edge detection on it, and places the detected crop shape on the view. onActivityCreated reads
 * the page from the fragment arguments, measures the view's content area and starts a
 * PageLoadTask. That task loads the raw image through DocumentModel and scales it to the view or
 * screen size; onPostExecute then shows the bitmap and starts an EdgeDetector, which reports back
 * through onEdgeInfoAvailable, onQuadInfoAvailable and onBookQuadInfoAvailable. These callbacks
 * save the results, apply them to the view and inform the hosting PageEnhanceActivity. Normal and
 * book mode each keep their own bitmap, used width and ready flag, so switching modes can show a
 * stored result instead of loading again. Quads and ratios that arrive while the view is missing
 * are held in pending fields and applied once edge info arrives.
 */
package com.quatetix.bookscanner.controller;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.util.LineSegment;
import com.quatetix.bookscanner.common.util.PageOutline;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;
import com.quatetix.bookscanner.view.CropImageView;
import com.quatetix.bookscanner.view.LayoutCallback;

import java.util.List;

public class PageEnhanceFragment extends Fragment implements View.OnClickListener,
        PageEditListener, CropImageView.OnCropChangedListener {

	private final LogHelper log = new LogHelper(this, true);

	private PageProperties pageProperties;

	/**
	 * Set in onAttach only when the host is a PageEnhanceActivity, and cleared in onDetach, so the
	 * callbacks check it for null before notifying.
	 */
	private PageEnhanceActivity activity;
	/**
	 * Bitmap last shown in book mode; switchBookMode shows it again when the book result is
	 * already ready.
	 */
	private Bitmap bookBitmap;
	/**
	 * Bitmap last shown in normal mode, reused by switchBookMode in the same way.
	 */
	private Bitmap normalBitmap;
	/**
	 * Preview bitmap handed in by setPreloadedBitmap and handed out by takeCachedBitmap or
	 * takePreloadedBitmap.
	 */
	private Bitmap preloadedBitmap;
	/**
	 * Assigned by startLsdTask; onPageLoaded starts a new load only while it is still null.
	 */
	private EdgeDetector lsdTask;
	/**
	 * Written by PageLoadTask on its background thread and passed to the edge detector.
	 */
	private Image rawImage;
	private CropImageView cropImageView;
	/**
	 * Content size of the crop view without padding, 0 until layout finishes; read by PageLoadTask
	 * under the cropImageView lock.
	 */
	private int croppedWidth;
	private int croppedHeight;
	private ProgressBar progressBar;
	/**
	 * False from PageLoadTask.onPreExecute until the end of its onPostExecute, so onStop does not
	 * recycle the preload while a load runs.
	 */
	private Boolean asyncIdle = true;
	/**
	 * The pending fields hold results that arrived while cropImageView was null;
	 * onEdgeInfoAvailable applies and clears them. A pending flag with null info means the mask is
	 * hidden.
	 */
	private PageOutline pendingBookQuadInfo = null;
	private QuadInfo pendingQuadInfo = null;
	private boolean pendingQuad = false ;
	private boolean pendingBookQuad = false ;
	/**
	 * A ratio of 0 means no pending ratio; only values above 0 are applied later.
	 */
	private float pendingBookCropRatio = 0;
	private float pendingCropRatio = 0;
	private boolean loading = false;
	private boolean autoCropEnabled;
	private boolean quadReady; // true once the quad detection result has arrived (regardless whether the cropping mask is shown or hidden)
	/**
	 * Book-mode counterpart of quadReady, set after a book outline callback for a page id above 0.
	 */
	private boolean bookQuadReady;
	/**
	 * Bitmap loaded after a detection result already exists; the next quad or book-quad callback
	 * shows it and stores it as normalBitmap or bookBitmap.
	 */
	private Bitmap pendingBitmap;

	private boolean bookMode;
	/**
	 * Width of the bitmap the detector worked on, per mode; the result scale is the drawable width
	 * divided by this width.
	 */
	private int normalUsedWidth;
	private int bookUsedWidth;


	/**
	 * When true, the preload may be kept across takeCachedBitmap calls and taken by
	 * takePreloadedBitmap.
	 */
	private boolean preloadedReady = false;
	private TextView cropRatioText;


	/**
	 * Cancels a running fade and makes the ratio text fully opaque again, so each ratio change
	 * starts from a visible label.
	 */
	private void resetRatioText(){
		if (cropRatioText != null){
			cropRatioText.animate().cancel();
			cropRatioText.setAlpha(1.0f);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		log.d("onActivityCreated called, savedInstanceState="
				+ AppUtils.bundleToString(savedInstanceState));
		super.onActivityCreated(savedInstanceState);

		// Needs the layout inflated in onCreateView, since getView() is used here.
		CropImageView croppedImageView = (CropImageView) getView().findViewById(
				R.id.imageViewCroppedPageDetail);

		this.cropImageView = croppedImageView;
		// Zero sizes make PageLoadTask fall back to the display size until the layout callback has
		// run.
		this.croppedWidth = 0;
		this.croppedHeight = 0;
		new LayoutCallback(this.cropImageView) {
			@Override
			protected void onLayoutReady() {
				// The lock matches the one PageLoadTask takes when it reads these sizes from its
				// worker thread. For example, a width of 1080 with 16 px padding on each side
				// gives 1048.
				synchronized (PageEnhanceFragment.this.cropImageView) {
					PageEnhanceFragment.this.log.d("CroppedImageView layout finished");

					PageEnhanceFragment.this.croppedWidth = PageEnhanceFragment.this.cropImageView
							.getWidth()
							- PageEnhanceFragment.this.cropImageView.getPaddingLeft()
							- PageEnhanceFragment.this.cropImageView.getPaddingRight();

					PageEnhanceFragment.this.croppedHeight = PageEnhanceFragment.this.cropImageView
							.getHeight()
							- PageEnhanceFragment.this.cropImageView.getPaddingTop()
							- PageEnhanceFragment.this.cropImageView.getPaddingBottom();
				}
			}
		};

		Bundle args = getArguments();
		// Replaces any page reloaded in onCreate with the one given in the arguments.
		this.pageProperties = new PageProperties(args);

		this.progressBar = (ProgressBar) getView().findViewById(R.id.progressBarPageDetail);

		// Shows the spinner; it stays until a quad result or a crop visibility call runs
		// hideLoading.
		setLoading(true);

		// A preloaded bitmap is shown right away as a preview while the full load runs.
		Bitmap bitmap = takeCachedBitmap();
		if (bitmap != null) {
			croppedImageView.setImageBitmap(bitmap);
		}

		// Casts the host without a check, so this fragment expects a PageEnhanceActivity; the mode
		// read here decides how the task sizes its bitmap.
		bookMode = ((PageEnhanceActivity)getActivity()).isQuadMode();
		new PageLoadTask(bitmap, bookMode).execute(pageProperties.getId());

		croppedImageView.setOnCropChangedListener(this);
		croppedImageView.setBookModeType(((PageEnhanceActivity)getActivity()).getBookModeType());
	}

	@Override
	public void onAttach(Activity activity) {
		log.d("onAttach called");
		super.onAttach(activity);
		if (PageEnhanceActivity.class.isInstance(activity)) {
			this.activity = (PageEnhanceActivity) activity;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// nothing yet
		default: // nothing to do here
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		log.d("onConfigurationChanged called, orientation = " + newConfig.orientation);
		this.cropImageView.handleConfigurationChange();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.d("onCreate called, savedInstanceState="
				+ AppUtils.bundleToString(savedInstanceState));
		super.onCreate(savedInstanceState);
		// Keeping the instance across configuration changes also keeps the bitmaps and ready
		// flags.
		this.setRetainInstance(true);
		if (savedInstanceState != null) {
			long id = savedInstanceState.getLong("PAGE_ID_EXTRA", -1);
			// Reloads the saved page from the model only when no valid page (id 0 or above) is
			// known yet.
			if (id >= 0 && (this.pageProperties == null || this.pageProperties.getId() < 0)) {
				// reload the last known page
				DocumentModel model = new DocumentModel();
				this.pageProperties = model.getPage(id);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		log.d("onCreateView called, savedInstanceState="
				+ AppUtils.bundleToString(savedInstanceState));
		return inflater.inflate(R.layout.fragment_page_enhance, container, false);
	}

	@Override
	public void onDestroy() {
		log.d("onDestroy called");
		if (this.cropImageView != null) {
			// Detaches the bitmap from the view before the fragment goes away.
			this.cropImageView.setImageDrawable(null);
		}
		hideLoading();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		log.d("onDetach called");
		super.onDetach();
		// With the reference gone, later detection callbacks skip notifying the activity.
		this.activity = null;
	}

	@Override
	public void onPause() {
		log.d("onPause called");
		super.onPause();
	}

	@Override
	public void onResume() {
		log.d("onResume called");
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pageProperties != null) {
			outState.putLong("PAGE_ID_EXTRA",
				this.pageProperties.getId());
		}
	}

	@Override
	public void onStop() {
		log.d("onStop called");
		super.onStop();
		if (this.preloadedBitmap != null) {
			// only recycle if we are sure that our asyncTask is not using it
			synchronized (asyncIdle) {
				// Recycles only when no load task runs and the preload is not held as the normal,
				// book or pending bitmap, since those may still be drawn.
				if(asyncIdle && this.preloadedBitmap != normalBitmap && this.preloadedBitmap != bookBitmap && this.preloadedBitmap != pendingBitmap){
					this.preloadedBitmap.recycle();
				}
			}
			// The reference is dropped even when the bitmap is still in use elsewhere and was not
			// recycled.
			this.preloadedBitmap = null;
		}
		this.preloadedReady = false;
	}

	/**
	 * Returns the preload; unless preloadedReady is set, the field is cleared so the next call
	 * returns null.
	 */
	private Bitmap takeCachedBitmap() {
		Bitmap b = this.preloadedBitmap;
		if (!this.preloadedReady) {
			// it is only good for one time
			this.preloadedBitmap = null;
		}
		return b;
	}

	/**
	 * returns true while the page image is loading
	 */
	public boolean isLoading() {
		return loading;
	}

	/**
	 * The flag only changes while it is false, so passing false never clears it; hideLoading does
	 * that. The spinner is made visible in both cases.
	 */
	public void setLoading(boolean loading) {
        if (!this.loading)
            this.loading = loading;
        setProgressVisibility(View.VISIBLE);
	}

	/**
	 * clears the current crop
	 */
	void clearCrop() {
		if (this.cropImageView != null) {
			this.cropImageView.clearCrop();
		}
	}

    public void reloadImage() {
        // Starts a fresh load in the current mode, using any cached preview as the starting
        // bitmap.
        Bitmap bitmap = takeCachedBitmap();
        new PageLoadTask(bitmap, bookMode).execute(pageProperties.getId());
    }
	/**
	 * resets the current crop
	 */
	public void resetCrop() {
		this.cropImageView.resetCrop();
	}

	/**
	 * redraws the crop view
	 */
	void refreshCrop() {
		this.cropImageView.refreshCrop();
	}

	/**
	 * turns the crop mask on and off
	 * also turns off the loading screen
	 */
	public void setCropVisible(boolean bool) {
        if(cropImageView != null) {
            this.cropImageView.setCropVisible(bool);
            hideLoading();
        }
        else{
            this.pendingQuadInfo = null;
            this.pendingQuad = true;
        }
	}

	void setAutoCrop(boolean bool) {
		this.autoCropEnabled = bool;
	}

	/**
	 * hide the loading spinner
	 */
	public void hideLoading() {
		this.loading = false;
		setProgressVisibility(View.INVISIBLE);
	}

	public Image getRawImage() {return this.rawImage; }


	public void onPageLoaded() {
		log.d("onPageImageLoaded");
		// load the image and start the line segment detection
		if (lsdTask == null) {
            Bitmap bitmap = takeCachedBitmap();
            new PageLoadTask(bitmap, bookMode).execute(pageProperties.getId());
        }
	}

    public boolean containsQuad(QuadInfo qi){
        // Without a view, no quad is counted as contained.
        if (this.cropImageView == null) {
            return false;
        }
        return this.cropImageView.containsQuad(qi);
    }

    /**
	 * turns the book crop mask on and off
	 * also turns off the loading screen
	 */

    public void setCropEnabled(boolean bool) {

        if (this.cropImageView != null) {
            this.cropImageView.setBookCropVisible(bool);
            hideLoading();
        } else {
            this.pendingBookQuadInfo = null;
            this.pendingBookQuad = true;
        }
    }

	/**
	 * The preview is stored first so that reloadImage can pick it up. Switching into book mode
	 * while bookQuadReady is false reloads the page; if it is true, the stored bookBitmap is shown
	 * and its scale is restored instead.
	 */
	void switchBookMode(boolean newBookMode, Bitmap previewBitmap, boolean immediatelyTakePreview) {
		boolean modeSwitched = bookMode != newBookMode;
		this.bookMode = newBookMode;
		if (previewBitmap != null)
			setPreloadedBitmap(previewBitmap, immediatelyTakePreview);
		if (modeSwitched){
			// Parsed as (book && !bookReady) || (!book && !quadReady): reload only when the target
			// mode has no result yet.
			if (newBookMode && !bookQuadReady || !newBookMode && !quadReady)
				reloadImage();
			else if (cropImageView != null) {
				Bitmap stored = newBookMode ? bookBitmap : normalBitmap;
				if (stored != null) {
					cropImageView.setImageBitmap(stored);
					updateResultScale(newBookMode);
				}
			}
		}
	}

    public boolean containsBookQuad(PageOutline quad){
        if (this.cropImageView == null) {
            return false;
        }
        return this.cropImageView.containsBookQuad(quad);
    }


	@Override
	public void onPointsUpdated(List<Point> points, int modifiedEdges) {
		if (activity != null && cropImageView != null) {
			// Passes the drawable's intrinsic size so the activity can relate the points to the
			// image; this needs a drawable to be set.
			int w = cropImageView.getDrawable().getIntrinsicWidth();
			int h = cropImageView.getDrawable().getIntrinsicHeight();
			activity.onCropPointsChanged(w, h, points, modifiedEdges);
		}
	}

	public void showQuadInfo(QuadInfo qi){
		if (cropImageView != null) {
			QuadInfo floodQi = new QuadInfo(qi);
			cropImageView.showQuad(floodQi);
		}
	}

    /**
     * Without a view, the ratio waits in pendingBookCropRatio until edge info arrives in book
     * mode.
     */
    public void setBookCropRatio(float bookCropRatio) {
        if (this.cropImageView != null){
            this.cropImageView.setCropBookRatio(bookCropRatio);
        }
        else {
            this.pendingBookCropRatio = bookCropRatio;
        }
    }

    /**
     * Without a view, the ratio waits in pendingCropRatio until edge info arrives in normal mode.
     */
    public void setCropRatio(float cropRatio) {
        if (this.cropImageView != null){
            this.cropImageView.setCropRatio(cropRatio);
        }
        else {
            this.pendingCropRatio = cropRatio;
        }
    }

	public void setPreloadedBitmap(Bitmap bitmap, boolean immediatelyTakePreloaded) {
		this.preloadedBitmap = bitmap;
		this.preloadedReady = immediatelyTakePreloaded;
	}

	/**
	 * The detector gets the raw image, the shown bitmap, the page id and the current mode, and
	 * reports back through this fragment's *Available callbacks.
	 */
	private void startLsdTask(Bitmap bitmap, boolean bookQuad){
		lsdTask = new EdgeDetector(this.rawImage,bitmap,this, this.pageProperties.getId(), this.bookMode);
		lsdTask.startCheck();
	}

	/**
	 * Hands the preload out once, only when it was marked ready, and clears the field.
	 */
	public Bitmap takePreloadedBitmap() {
		if (preloadedReady) {
			Bitmap bitmap = this.preloadedBitmap;
			this.preloadedBitmap = null;
			return bitmap;
		} else {
			return null;
		}
	}

    protected void setProgressVisibility(int progressVisibility) {
        if (this.progressBar != null){
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(progressVisibility);
        }
    }

	public void applyQuadInfo(QuadInfo qi, boolean notSeen){
        // Ignored until onQuadInfoAvailable has set quadReady.
        if (!quadReady)
            return;
		QuadInfo floodQi = new QuadInfo(qi);

		if(cropImageView != null) {
			log.d("SQ1");
			// With auto crop on, the mask is visible only when the view contains the quad;
			// otherwise it is always visible.
			cropImageView.setQuad(floodQi, autoCropEnabled ? containsQuad(floodQi) : true, notSeen);
			hideLoading();
		}
		else {
			log.d("SQ2");
			// there is no cropImageView --> it is currently not displayed --> hence save for later!

			pendingQuadInfo = floodQi;
			pendingQuad = true;
		}
	}

    /**
     * Works like applyQuadInfo, but has no ready check, so it applies at any time.
     */
    public void applyBookQuadInfo(PageOutline pageOutline, boolean notSeen){
        PageOutline floodQi = new PageOutline(pageOutline);
        if(cropImageView != null) {
            log.d("SQ1");
            cropImageView.setBookQuad(floodQi, autoCropEnabled ? containsBookQuad(floodQi) : true, notSeen);
            hideLoading();
        }
        else {
            log.d("SQ2");
            pendingBookQuadInfo = floodQi;
            pendingBookQuad = true;
        }
    }

    @Override
    public void onBookQuadInfoAvailable(PageOutline pageOutline){
        // A bitmap that finished loading after an earlier result is shown now and kept as the book
        // bitmap.
        if (pendingBitmap != null){
            if (cropImageView != null) {
                cropImageView.setImageBitmap(pendingBitmap);
                updateResultScale(bookMode);
            }
            bookBitmap = pendingBitmap;
            pendingBitmap = null;
        }
        // Results are handled, and bookQuadReady set, only for page ids above 0.
        if (pageProperties.getId() > 0) {
            log.d("onBookQuadInfoAvailable = " + (pageOutline != null ? "yes, quadError " + pageOutline.getAngle() : "no"));

            if (pageOutline != null) {
                log.d("QIA1 " + pendingQuadInfo + ", " + pageProperties.getHasCropData());

                log.d("QIA2");
                // The outline is saved in the background and shown at once.
                new BookQuadSaveTask(pageOutline).execute(pageProperties.getId());
                applyBookQuadInfo(pageOutline, false);

                // inform activity
                if (activity != null) {
                    log.d("QIA3 " + activity);
                    activity.onBookQuadAvailable(pageOutline);
                }

                // getActivity may return null once detached, hence the null checks below.
                PageEnhanceActivity pea = (PageEnhanceActivity) getActivity();
                if (autoCropEnabled) {
                    if (!containsBookQuad(pageOutline)) {
                        // the detected quad is not contained in the current crop
                        this.hideLoading();
                        if (pea != null) {
                            pea.onQuadNotContained();
                        }
                    } else {
                        if (pea != null) {
                            pea.onQuadContained();
                        }
                    }
                }
            } else {
                // No outline was found, so the book mask is hidden.
                this.setCropEnabled(false);
            }
            bookQuadReady = true;
        }
    }

	@Override
	public void onQuadInfoAvailable(QuadInfo qi){
		// Set before applyQuadInfo, which returns early otherwise, and before the id check, so it
		// is set for every page id.
		quadReady = true;
		if (pendingBitmap != null){
			if (cropImageView != null) {
				cropImageView.setImageBitmap(pendingBitmap);
                updateResultScale(bookMode);
			}
			normalBitmap = pendingBitmap;
			pendingBitmap = null;
		}
		if (pageProperties.getId() > 0) {
			log.d("onQuadInfoAvailable = " + (qi != null ? "yes, quadError " + qi.getError() : "no"));

			if (qi != null) {
				log.d("QIA1 " + pendingQuadInfo + ", " + pageProperties.getHasCropData());

				log.d("QIA2");
				// The quad is saved in the background, then applied to the view.
				new QuadSaveTask(qi).execute(pageProperties.getId());
				applyQuadInfo(qi, false);

				// inform activity
				if (activity != null) {
					log.d("QIA3 " + activity);
					activity.onQuadAvailable(qi);
				}

				PageEnhanceActivity pea = (PageEnhanceActivity) getActivity();
                if (autoCropEnabled) {
                    if (!containsQuad(qi)) {
                        // the detected quad is not contained in the current crop
                        this.hideLoading();
                        if (pea != null) {
                            pea.onQuadNotContained();
                        }
                    } else {
                        if (pea != null) {
                            pea.onQuadContained();
                        }
                    }
                }
			} else {
				// No quad: the mask is hidden, and in auto crop mode the activity is told the
				// result is contained, so the user crops by hand.
				this.setCropVisible(false);
				PageEnhanceActivity pea = (PageEnhanceActivity) getActivity();
				if (autoCropEnabled && pea != null) {
					pea.onQuadContained(); // no page found: the user crops
				}
			}
		}
	}

	@Override
	public void onEdgeInfoAvailable(List<LineSegment> edges, int bitmapWidth) {
	    // Records the detector's bitmap width for the current mode so updateResultScale can
	    // recompute the scale later.
	    if (bookMode){
            bookUsedWidth = bitmapWidth;
        }
        else{
            normalUsedWidth = bitmapWidth;
        }
		// Expects cropImageView to be set here, since it is used without a null check.
		Drawable d = cropImageView.getDrawable();
		if (d != null){
			int drawableW = d.getIntrinsicWidth();
			log.d("drawableW = "+drawableW+" ; usedBitmapW = "+bitmapWidth);
			// Maps detector coordinates to the drawable, e.g. a 2000 px drawable with a 1000 px
			// detector bitmap gives a scale of 2.0.
			cropImageView.setResultScale((float)drawableW/(float)bitmapWidth);
            if (bookMode) {
                // Applies a book quad held while the view was missing; null info hides the book
                // mask instead.
                if (this.pendingBookQuad){
                    PageOutline floodQi = this.pendingBookQuadInfo;
                    if (floodQi != null){
                        this.cropImageView.setBookQuad(floodQi, autoCropEnabled ? containsBookQuad(floodQi) : true, false);
                    }
                    else{
                        this.cropImageView.setBookCropVisible(false);
                    }
                    this.hideLoading();
                    this.pendingBookQuad = false;
                    this.pendingBookQuadInfo = null;
                }
                // Pending ratios are not reset, so they are applied again each time edge info
                // arrives.
                if (this.pendingBookCropRatio > 0f){
                    this.cropImageView.setCropBookRatio(this.pendingBookCropRatio);
                }
            }
            else {
                if (this.pendingQuad) {
                    QuadInfo floodQi = this.pendingQuadInfo;
                    if (floodQi != null) {
                        this.cropImageView.setQuad(floodQi, autoCropEnabled ? containsQuad(floodQi) : true, false);
                    } else {
                        this.cropImageView.setCropVisible(false);
                    }
                    this.hideLoading();
                    this.pendingQuad = false;
                    this.pendingQuadInfo = null;
                }
                if (this.pendingCropRatio > 0f) {
                    this.cropImageView.setCropRatio(this.pendingCropRatio);
                }
            }

		}
		// Edges are saved and handed to the view even when no drawable is set.
		new EdgesSaveTask(edges,1).execute(pageProperties.getId());
		cropImageView.setEdgeInfos(edges);
	}

	/**
	 * AsyncTask that loads the bitmap of the specified page in background
	 * and scales it down to the available view size
	 */
	private class PageLoadTask extends AsyncTask<Long, Void, Void> {

		/**
		 * Screen size, read in onPreExecute on the UI thread and used as the fallback target size.
		 */
		private int displayWidth;
		private int displayHeight;
		private long startTime;
		/**
		 * Starts as the given preview and ends as the bitmap shown by onPostExecute.
		 */
		private Bitmap bitmap;

		PageLoadTask(Bitmap initBitmap, boolean bookMode){
			this.bitmap = initBitmap;
		}

		/**
		 * Loads the raw image if no bitmap was given and creates the bitmap
		 * to be shown
		 * 
		 * @param params
		 *            should have only one entry which specifies the pageId
		 * @return always null, the result is kept in the task
		 */
		@Override
		protected Void doInBackground(Long... params) {
			int width, height;

            if (bookMode) {
                // the given bitmap is never used in this mode
                this.bitmap = null;
            }

			// Without a starting bitmap, the raw image is loaded here on the worker thread into
			// the fragment's field.
			if (this.bitmap == null) {
				log.d("Start loading the raw image");
				long pageId = params[0];

				// load the raw image of the page
				DocumentModel model = new DocumentModel();
				PageEnhanceFragment.this.rawImage = model.getRawImage(pageId);
				log.d("Raw image loaded");
				log.d("GetInputStreamAsyncTask (med cpu time): "
						+ (System.nanoTime() - startTime) / 1000000);

				// output for debugging
				if (PageEnhanceFragment.this.rawImage != null)
					log.d("Image attributes "
							+ PageEnhanceFragment.this.rawImage.getSize().getWidth()
							+ "x"
							+ PageEnhanceFragment.this.rawImage.getSize().getHeight());
			}

            // Book mode targets half the raw size, e.g. 4000x3000 raw gives 2000x1500; normal mode
            // targets the view's content size.
            if(bookMode) {
                if (rawImage != null)
                    width = rawImage.getSize().getWidth() / 2;
                else if (bitmap != null)
                    width = bitmap.getWidth();
                else
                    width = this.displayWidth;
                if (rawImage != null)
                    height = rawImage.getSize().getHeight() / 2;
                else if (bitmap != null)
                    height = bitmap.getHeight();
                else
                    height = this.displayHeight;
            }
            else {
                synchronized (cropImageView) {
                    width = croppedWidth;
                    height = croppedHeight;
                }
            }
			// Falls back to the screen size when the size is unknown, or when a book-mode target
			// is smaller in area than the screen: 1600x1200 raw gives 800x600 (480000 px), which
			// is below 1080x1920, so the screen size is used.
			if (width <= 0 || height <= 0 || (bookMode && (width*height < displayWidth*displayHeight))) {
				width = this.displayWidth;
				height = this.displayHeight;
				log.d("CroppedImageView not ready yet, using display width and height: "+displayWidth+"x"+displayHeight);
			}

			long convertStart = System.nanoTime();
			Bitmap bitmap = this.bitmap;
			// Only a missing bitmap is built from the raw image, at the target size.
			if (bitmap == null && rawImage != null) {
				bitmap = rawImage.getScaledBitmap(width, height, null, Image.RestrictMemory.NONE);
				log.d("getBitmap() CPU time " + (System.nanoTime()-convertStart) / 1000000);
			}

            // With nothing to show, the task bitmap stays null for onPostExecute.
            if (bitmap == null) {
                return null;
            }

			log.d("Setting bitmap (requested " + width + "x" + height + ", actual "
					+ bitmap.getWidth() + "x" + bitmap.getHeight() + ")");

			if (!bookMode) {
				// the layout may have finished meanwhile, take the current view size
				synchronized (cropImageView) {
					width = croppedWidth;
					height = croppedHeight;
				}
			}
			// Still no usable size, so the screen size becomes the final bound.
			if (width <= 0 || height <= 0) {
				width = this.displayWidth;
				height = this.displayHeight;
				log.d("CroppedImageView still not ready, using display width and height");
			}

			// Shrinks to fit, keeping the aspect ratio and never enlarging: 2000x1500 into
			// 1000x1000 uses min(0.5, 0.667) = 0.5 and gives 1000x750.
			if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
				long downscaleStart = System.nanoTime();
				// the bitmap is larger than the available size
				double zoomFactor = Math
						.min((double) width / (double) bitmap.getWidth(),
								(double) height / (double) bitmap.getHeight());
				int w = (int) (bitmap.getWidth() * zoomFactor);
				int h = (int) (bitmap.getHeight() * zoomFactor);
				// If the bitmap was recycled, or scaling runs out of memory, the unscaled bitmap
				// is kept.
				if (!bitmap.isRecycled()) {
					try {
						bitmap = Bitmap.createScaledBitmap(bitmap, w,
								h, false);
					} catch (OutOfMemoryError e) {
						// keep the unscaled bitmap
					}
				}
				log.d("Setting bitmap (scaled to " + bitmap.getWidth() + "x"
						+ bitmap.getHeight() + ")");

				log.d("createScaledBitmap() CPU time "
						+ (System.nanoTime() - downscaleStart) / 1000000);
			}

			this.bitmap = bitmap;
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Marks a load as running so onStop leaves the preloaded bitmap alone.
			synchronized (asyncIdle) {
				asyncIdle = false;
			}

			// set now the display properties
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point screenSize = new Point();
			display.getSize(screenSize);
			displayWidth = screenSize.x;
			displayHeight = screenSize.y;
		}

		@Override
		protected void onPostExecute(Void param) {
			// shows the loaded bitmap and starts the edge detection


			boolean startLsdTask = true;

			Activity activity = getActivity();
			// Hosts of type PageEnhanceActivity import raw images here, and detection runs only
			// when isNotRightPageStep returns true.
			boolean bookActivity = activity instanceof PageEnhanceActivity;
			if (bookActivity) {
				((PageEnhanceActivity) activity).importRawImages();
			}
			if (bookActivity){
				startLsdTask = ((PageEnhanceActivity) activity).isNotRightPageStep();
			}

			// Before either mode has a result, the bitmap is shown at once and stored for its
			// mode; otherwise it waits as pendingBitmap for the next quad callback.
			if(!quadReady && !bookQuadReady){
				cropImageView.setImageBitmap(bitmap);
				if (bookMode){
					bookBitmap = bitmap;
				}
				else{
					normalBitmap = bitmap;
				}
				// Without detection, the bitmap's own width becomes the used width, so the scale
				// is computed from it.
				if(!startLsdTask && bitmap != null){
                    if(bookMode)
                    bookUsedWidth = bitmap.getWidth();
                    else
                    normalUsedWidth = bitmap.getWidth();
					updateResultScale(bookMode);
				}
			}
			else{
				pendingBitmap = bitmap;
			}

			log.d("start LSD on page " + pageProperties.getId());

			if (startLsdTask) {
				// Detection runs on the task's bitmap, the same one that was shown or made
				// pending.
				startLsdTask(this.bitmap, bookMode);
			}

			log.d("GetRawImageAsyncTask (cpu time): "
					+ (System.nanoTime() - startTime) / 1000000);
			// The load is finished, so onStop may recycle the preload again.
			synchronized (asyncIdle) {
				asyncIdle = true;
			}
		}
	}

	public void setBookModeType(PageProperties.PageBookModeType bookModeType){
		// Needs cropImageView to be set already.
		cropImageView.setBookModeType(bookModeType);
	}

	@Override
	public void onCropRatioChanged(float ratio) {
		// Forwards the ratio to the activity, which must be attached, then looks up the label once
		// and shows the value.
		activity.setCropRatio(ratio);
		if (cropRatioText==null)
			cropRatioText = (TextView) getView().findViewById(R.id.currentCropRatio);
		cropRatioText.setText(String.valueOf(ratio));
		resetRatioText();
		// The label stays fully visible for 500 ms, then fades to transparent over 1000 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				fadeOutRatioText();
			}
		}, 500);


    }

	private void fadeOutRatioText(){
		if (cropRatioText!=null){
			cropRatioText.animate()
					.setDuration(1000)
					.alpha(0);
		}
	}
    /**
     * Uses the same formula as onEdgeInfoAvailable, drawable width divided by the mode's used
     * width, and does nothing while that width is still 0.
     */
    public void updateResultScale(boolean bookMode){
        if (cropImageView != null) {
            Drawable drawable = cropImageView.getDrawable();
            if (drawable != null) {
                int drawableWidth = drawable.getIntrinsicWidth();
                int usedBitmapWidth = bookMode ? bookUsedWidth : normalUsedWidth;
                if (usedBitmapWidth != 0) {
                    log.d("drawableW = " + drawableWidth + " ; usedBitmapW = " + usedBitmapWidth);
                    cropImageView.setResultScale((float) drawableWidth / (float) usedBitmapWidth);
                }
            }
        }
    }

}
