/*
 * Runs Tesseract OCR for scanned pages through a static pool of TessBaseAPI instances and a
 * priority queue of OcrRequest objects. submitRequest queues a request, and fetchRequest moves
 * requests into the processing map while limits derived from the CPU core count allow, starting
 * one thread per request. A request with a negative offsetX preprocesses a whole page and submits
 * one region request per detected area. Each region request borrows an instance, recognizes its
 * rectangle, returns the instance and files itself under its group id. When a group's finished
 * list reaches the count in offsetY, the results are merged and saved and the first request's
 * runnable runs. mRequestsSynchronizer guards the request collections, mSynchronizer guards the
 * instance pool, and each worker calls fetchRequest after leaving the processing map so the next
 * waiting request can start.
 */
package com.quatetix.bookscanner.common.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.CommonPreferences;
import com.quatetix.bookscanner.common.FileUtils;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.util.OcrRequest.RequestRunnable;
import com.quatetix.bookscanner.common.util.OcrRequest.RequestState;
import com.quatetix.bookscanner.controller.MyApplication;
import com.quatetix.bookscanner.controller.OcrPageFragment;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.ImageOrientation;
import com.quatetix.bookscanner.model.DocumentModel;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

/**
 * 
 * This class implements and manages tesseract pool
 *
 */
public class TesseractPool {

	/**
	 * Pixel budget for the bitmap used in page preprocessing; getImageBitmap shrinks larger images
	 * to about this area and keeps the aspect ratio.
	 */
	public final static double OCR_MAX_PIXELS = 9000000;   // 9 megapixels

	/**
	 * Used to send to the handler bridge instead of segs
	 */
	public final static int OCR_FINISHED = -1;
	/**
	 * These codes are sent in the segs argument of onOcrProgressValue in place of a progress
	 * percentage; only the call with OCR_FINISHED carries a non-null OcrResults.
	 */
	public final static int OCR_CANCELLED = -2;

	/**
	 * 
	 *	OcrProgressHandler handles OCR progress and finish
	 *
	 */
	public interface OcrProgressHandler
	{
		/**
		 * region is the request's offsetX. During progress, l, t, r and b are the current word
		 * rectangle; the finish and cancel calls send zeros.
		 */
		public void onOcrProgressValue(int region, int segs, int l, int t, int r, int b, OcrResults ocrResults);
	}

	/**
	 * 
	 *	ProgressHandlerBridge receives progress from API and sends to OcrProgressHandler
	 */
	public static class ProgressHandlerBridge implements TessBaseAPI.ProgressNotifier
	{
		/**
		 * Static, so progress callbacks from all pool instances are delivered one at a time; the
		 * finish and cancel calls made by the runnables do not take this lock.
		 */
		public static Object mSynch = new Object();
		/**
		 * Region index passed with each callback; it stays -1 until setOcrProgressHandler assigns
		 * a request's offsetX.
		 */
		int mRegion = -1;

		@Override
		public void onProgressValues(TessBaseAPI.ProgressValues progressValues) {
			synchronized(mSynch)
			{
				if(mOcrProgressHandler != null)
				{
					progressValues.toString();
					// Forwards the percentage as segs and the word box as l, t, r, b; results stay
					// null here and are sent only with OCR_FINISHED.
					mOcrProgressHandler.onOcrProgressValue(mRegion, progressValues.getPercent(), progressValues.getCurrentWordRect().left, progressValues.getCurrentWordRect().top, progressValues.getCurrentWordRect().right, progressValues.getCurrentWordRect().bottom, null);
				}
			}
		}

		/**
		 * A null handler drops progress silently; cancelProgressSend and
		 * moveToBackgroundProgressSend set it to null to detach a running request.
		 */
		private OcrProgressHandler mOcrProgressHandler = null;
		public ProgressHandlerBridge()
		{

		}
		public void setOcrProgressHandler(OcrProgressHandler handler)
		{
			mOcrProgressHandler = handler;
		}
		public void setRegion(int region)
		{
			mRegion = region;
		}
	};

	/**
	 * Maps each pool instance to the bridge created with it; ReleaseTesseract and
	 * setOcrProgressHandler check membership here.
	 */
	private static Map<TessBaseAPI, ProgressHandlerBridge> mAllTesseracts = new HashMap<TessBaseAPI, ProgressHandlerBridge>();
	/**
	 * Idle subset of mAllTesseracts; getTesseract takes from it and ReleaseTesseract adds back,
	 * both under mSynchronizer.
	 */
	private static Set<TessBaseAPI> mAvailableTesseracts = new HashSet<TessBaseAPI>();

	private final static LogHelper mLog = new LogHelper("TesseractPool", true);
	private static final String mTesseractLanguage = "eng";
	private static String mTesseractPath;
	/**
	 * Computed once at class load; LoadTesseracts and ProcessRequestRunnable call getNumCores
	 * again.
	 */
	private static int mCPU_Cores = TesseractPool.getNumCores();
	public static final String TESSERACT_OCR_SUBFOLDER = "/tesseract-ocr";
	/**
	 * Count of instances whose init succeeded; LoadSingleTesseract increments it under
	 * mSynchronizer.
	 */
	private static int mTesseractsLoadedCount;
	/**
	 * Target instance count. LoadTesseracts raises it and a failed LoadSingleTesseract lowers it,
	 * so waiters compare it with the loaded count.
	 */
	private static int mTesseractsToBeLoaded;
	/**
	 * Guards the instance pool and both counters, and is the wait/notify monitor for getTesseract
	 * and LoadTesseracts.
	 */
	private static Object mSynchronizer = new Object();
	/**
	 * Guards mQueueWaitingRequests and the three request maps.
	 */
	private static Object mRequestsSynchronizer = new Object();

	/*
	 * Fixed thread pool sized to the CPU cores minus one
	 */
	private static ThreadPoolExecutor mThreadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(Math.max(mCPU_Cores - 1, 1));

	/*
	 * cancels page recognition for the given group
	 */
	public static void cancelPageRecognition(UUID uuid){
		// Waiting requests of the group are marked cancelled and dropped from the queue. Running
		// ones are flagged finished and their instance is stopped, so their runnable reports
		// OCR_CANCELLED and skips saving.
		synchronized (mRequestsSynchronizer) {
			Iterator<OcrRequest> it = mQueueWaitingRequests.iterator();
			while(it.hasNext())
			{
				OcrRequest item = it.next();
				if(item.getGroupId().equals(uuid))
				{
					item.setState(RequestState.RS_CANCELLED);
					// Removes through the iterator; removing from the queue directly while
					// iterating would throw ConcurrentModificationException.
					it.remove();
				}
			}
			Collection<OcrRequest> values = mMapProcessingRequests.values();
			Iterator<OcrRequest> iterator = values.iterator();
			while(iterator.hasNext())
			{
				OcrRequest currentItem = iterator.next();
				if(currentItem.getGroupId().equals(uuid))
				{
					currentItem.setFinished(true);
					// Reentrant: the thread already holds mRequestsSynchronizer, so this inner
					// block adds no extra exclusion.
					synchronized (mRequestsSynchronizer)
					{
						if(currentItem.getTessApi()!= null)
							currentItem.getTessApi().stop();
					}

				}
			}


		}
	}

	public static void cancelProgressSend(UUID uuid) {
		// Only detaches the progress bridge of the group's running requests. Recognition
		// continues, and each request's own handler still gets the final OCR_FINISHED or
		// OCR_CANCELLED call.
		synchronized (mRequestsSynchronizer) {
			Collection<OcrRequest> values = mMapProcessingRequests.values();
			Iterator<OcrRequest> iterator = values.iterator();
			while(iterator.hasNext())
			{
				OcrRequest currentItem = iterator.next();
				if(currentItem.getGroupId().equals(uuid))
				{
					synchronized (mRequestsSynchronizer)
					{
						if(currentItem.getTessApi()!= null) {
							ProgressHandlerBridge progressHandlerBridge = mAllTesseracts.get(currentItem.getTessApi());
							if (progressHandlerBridge != null) {
								mAllTesseracts.get(currentItem.getTessApi()).setOcrProgressHandler(null);
							}
						}
					}
				}
			}


		}
	}

	//requests
	private static PriorityQueue<OcrRequest> mQueueWaitingRequests = new PriorityQueue<OcrRequest>(10, new Comparator<OcrRequest>() {
		// A lower page segmentation mode comes first, so mode 10000 requests wait behind all
		// others. PriorityQueue does not keep insertion order for equal modes.
		@Override
		public int compare(OcrRequest request1, OcrRequest request2) {
			if(request1.getPageSegMode() < request2.getPageSegMode())
			{
				return -1;
			}
			else if(request1.getPageSegMode() > request2.getPageSegMode())
			{
				return +1;
			}
			else return 0;
		}
	});
	/**
	 * Running requests keyed by request id; fetchRequest treats its size as the active thread
	 * count and caps it.
	 */
	private static Map<UUID, OcrRequest> mMapProcessingRequests = new HashMap<UUID, OcrRequest>();
	/**
	 * Mirrors mQueueWaitingRequests by request id, for lookups by getRequestState and
	 * cancelRequest.
	 */
	private static Map<UUID, OcrRequest> mMapWaitingRequests = new HashMap<UUID, OcrRequest>();
	/**
	 * Finished region requests per group id; a group's list is removed once its size reaches the
	 * group total in offsetY.
	 */
	private static Map<UUID, List<OcrRequest>> mMapFinishedRequests = new HashMap<>();

	/*
	 * performs final actions like saving after all page segmentations are done 
	 */
	private static void postProcessRequest(List<OcrRequest> finishedRequestsList) {
		// An empty list does nothing, so get(0) below always has an element.
		if(finishedRequestsList.isEmpty()) {
			return;
		}
		// Sorts by ascending offsetX. The lowest request's OcrResults collects the others' results
		// in that order and is the one saved.
		Collections.sort(finishedRequestsList, new Comparator<OcrRequest>() {
			@Override
			public int compare(OcrRequest psm1, OcrRequest psm2) {
				if(psm1.getOffsetX() < psm2.getOffsetX())
				{
					return -1;
				}
				else if(psm1.getOffsetX() > psm2.getOffsetX())
				{
					return +1;
				}
				else return 0;
			}
		});

		OcrResults ocrResults = finishedRequestsList.get(0).getResults();
		ocrResults.setUUID(finishedRequestsList.get(0).getGroupId());

		for(int j = 1; j < finishedRequestsList.size(); j++) {
			OcrResults item = finishedRequestsList.get(j).getResults();
			ocrResults.append(item);
		}
		ocrResults.setIsTitle(finishedRequestsList.get(0).isDebug());
		ocrResults.setPageID(finishedRequestsList.get(0).getTimestamp());
		ocrResults.save(MyApplication.getAppContext());
		// Only the request sorted first runs its runnable, and only after saving. For this reason,
		// moveToBackgroundProgressSend attaches the runnable to the offsetX 0 request and page
		// preprocessing attaches it to its first region request.
		if(finishedRequestsList.get(0).getRunnable() != null)
		{
			finishedRequestsList.get(0).getRunnable().run();
		}
	}

	/**
	 * Initializes one instance per detected core with the "eng" language and adds each one that
	 * succeeds to the pool as idle.
	 */
	private static class LoadTesseractsTask implements Runnable {
		LoadTesseractsTask() {

		}

		private int mIndex;

		@Override
		public void run() {
			for(int i = 0; i < mCPU_Cores; i++) {
				ProgressHandlerBridge phb = new ProgressHandlerBridge();
				TessBaseAPI tessApi = new TessBaseAPI(phb);
				boolean initializationOK = tessApi.init(getTessPath(), mTesseractLanguage);
				if(initializationOK) {
					mTesseractsLoadedCount = i + 1;
					mAllTesseracts.put(tessApi, phb);
					synchronized (mSynchronizer) {
						mAvailableTesseracts.add(tessApi);
					}
				}
			}
		}
	}


	/**
	 *  Processes a single OCR request on a tesseract from the pool
	 */
	public static class ProcessRequestRunnable implements Runnable {
		/**
		 * The region request this runnable runs; its state, tessApi and results are written as the
		 * work proceeds.
		 */
		OcrRequest mRequest;

		public ProcessRequestRunnable(OcrRequest preprocessedPageRequest) {
			mRequest = preprocessedPageRequest;
		}

		@Override
		public void run() {
			synchronized (mRequestsSynchronizer) {
				synchronized (mSynchronizer) {
					// Grows the pool when more requests run than there are instances loaded or on
					// the way, up to cores minus one. Example: with 4 cores, 1 loaded and 3
					// processing, 1 < 3 and 3 > 1, so LoadTesseracts(3, tag) loads two more and
					// blocks until they are ready while this thread still holds
					// mRequestsSynchronizer.
					int maxAvailableTesseracts = Math.max(mTesseractsLoadedCount, mTesseractsToBeLoaded);
					if(maxAvailableTesseracts < Math.max(1, TesseractPool.getNumCores() - 1) && mMapProcessingRequests.size() > maxAvailableTesseracts) {
						LoadTesseracts(mMapProcessingRequests.size(), mRequest.getTag());
					}
				}
			}
			OcrResults ocrResults = new OcrResults();
			// A request cancelled before it got an instance reports OCR_CANCELLED and frees its
			// slot without touching the pool.
			if(mRequest.isFinished()) {
				mRequest.setState(OcrRequest.RequestState.RS_CANCELLED);
				if(mRequest.getProgressHandler() != null){
					mRequest.getProgressHandler().onOcrProgressValue(mRequest.getOffsetX(), TesseractPool.OCR_CANCELLED, 0, 0, 0, 0, null);
				}
				synchronized (mRequestsSynchronizer) {
					mMapProcessingRequests.remove(mRequest.getRequestId());
				}
				fetchRequest();
				return;
			}
			// With forceReturn true, this blocks until an instance is idle and returns null only
			// when the pool has no instances at all.
			TessBaseAPI tessApi = getTesseract(true);
			synchronized (mRequestsSynchronizer) {
				// Stored under the request lock so cancelRequest and cancelPageRecognition can
				// stop this instance.
				mRequest.setTessApi(tessApi);
			}
			// Instances are shared across languages. One initialized for another language is ended
			// and re-initialized with the request's tag; if that init fails, tessApi becomes null
			// while mRequest still holds the instance.
			if(tessApi != null && !tessApi.getInitLanguagesAsString().equals(mRequest.getTag())) {
				tessApi.end();
				if(!tessApi.init(getTessPath(), mRequest.getTag())) {
					tessApi = null;
				}
			}
			// With a null instance this changes nothing, because the map has no null key.
			setOcrProgressHandler(tessApi, mRequest.getOffsetX(), mRequest.getProgressHandler());
			// If no instance is available, the request is reported as cancelled and removed, an
			// instance that failed to reinitialise goes back to the pool, and the next waiting
			// request is started.
			if(tessApi == null) {
				mRequest.setState(OcrRequest.RequestState.RS_CANCELLED);
				if(mRequest.getProgressHandler() != null){
					mRequest.getProgressHandler().onOcrProgressValue(mRequest.getOffsetX(), TesseractPool.OCR_CANCELLED, 0, 0, 0, 0, null);
				}
				synchronized (mRequestsSynchronizer) {
					// If getTesseract returned null, getTessApi is null and ReleaseTesseract just
					// returns false.
					TesseractPool.ReleaseTesseract(mRequest.getTessApi());
					mRequest.setTessApi(null);
					mMapProcessingRequests.remove(mRequest.getRequestId());
				}
				fetchRequest();
				return;
			}
			// setRectangle limits recognition to this region of the page Pix that all regions
			// share. getHOCRText and getUTF8Text are called to run recognition, and their return
			// values are discarded.
			tessApi.setImage(mRequest.getPix());
			tessApi.setRectangle(mRequest.getRegion());
			tessApi.getHOCRText(0);
			tessApi.getUTF8Text();
			// isFinished is checked again because cancelRequest may have stopped the instance
			// during recognition.
			if(!mRequest.isFinished()) {
				//load results from tesseract
				ocrResults.loadFromOcr(tessApi,  mRequest.getPix().getHeight(), mRequest.getScaleFactor(), mRequest.getRegion(), mRequest.getRotation());
			}
			// clear drops the image and recognition data before the instance goes back to the
			// pool.
			tessApi.clear();
			if(mRequest.isFinished()){
				mRequest.setState(OcrRequest.RequestState.RS_CANCELLED);
			} else {
				mRequest.setState(OcrRequest.RequestState.RS_FINISHED);
				mRequest.setResults(ocrResults);
			}
			if(mRequest.getProgressHandler() != null){
				if(mRequest.isFinished()){
					mRequest.setState(OcrRequest.RequestState.RS_CANCELLED);
					mRequest.getProgressHandler().onOcrProgressValue(mRequest.getOffsetX(), TesseractPool.OCR_CANCELLED, 0, 0, 0, 0, null);
				} else {
					mRequest.getProgressHandler().onOcrProgressValue(mRequest.getOffsetX(), TesseractPool.OCR_FINISHED, 0, 0, 0, 0, ocrResults);
				}
			}
			synchronized (mRequestsSynchronizer) {
				mRequest.setTessApi(null);
				TesseractPool.ReleaseTesseract(tessApi);
				// Every request of the group is added, cancelled or not, so the list can still
				// reach the total in offsetY.
				List<OcrRequest> lOcrRequestsList = mMapFinishedRequests.get(mRequest.getGroupId());
				if(lOcrRequestsList == null){
					lOcrRequestsList = new ArrayList<>();
					mMapFinishedRequests.put(mRequest.getGroupId(), lOcrRequestsList);
				}
				if(lOcrRequestsList != null) {
					Log.d("Renwick", "Tesseract Finish Thread: " + lOcrRequestsList.size() + " " + mMapProcessingRequests.size() + " " + mQueueWaitingRequests.size());
				}
				lOcrRequestsList.add(mRequest);
				// offsetY holds the group's region count. Example: with 3 regions, the third
				// request to finish sees size 3 and triggers post-processing, whichever region it
				// is.
				if(lOcrRequestsList.size() == mRequest.getOffsetY()){
					if(!mRequest.isFinished()){
						// Saves only when no handler is attached or a runnable is set, as after
						// moveToBackgroundProgressSend. A cancelled last request skips saving but
						// still removes the list.
						if(mRequest.getProgressHandler() == null || mRequest.getRunnable() != null) {
							//send results
							TesseractPool.postProcessRequest(lOcrRequestsList);
						}
					}
					mMapFinishedRequests.remove(mRequest.getGroupId());
				}
				// Freeing the processing slot lets the fetchRequest call after the lock start the
				// next waiting request.
				mMapProcessingRequests.remove(mRequest.getRequestId());
			}
			fetchRequest();
		}
	}

	/**
	 * Preprocesses a page and submits OCR requests for its regions
	 *
	 */
	public static class ProcessPreprocessPageRequestRunnable implements Runnable {
		OcrRequest mRequest;
		/**
		 * Degrees derived from the image orientation by getImageBitmap; they are used only to
		 * decide whether width and height swap.
		 */
		int mDegrees = 0;

		/**
		 * Scale factor passed to each region request. getImageBitmap replaces the constructor
		 * value with the downscale ratio, or 1.0 when no downscale happens.
		 */
		private double mScale = 1;

		public ProcessPreprocessPageRequestRunnable(OcrRequest mRequest){
			this.mRequest = mRequest;
			this.mScale = mRequest.getScaleFactor();
		}

		/**
		 * Source bitmap set before ProcessImage. AllocScaledBitmapCallback scales from it, and
		 * DiscardBitmapCallback drops the reference without recycling.
		 */
		private Bitmap mBitmap;
		/**
		 * Written by AllocBitmapCallback; run treats null after ProcessImage as failure and
		 * otherwise takes the regions from it.
		 */
		private Bitmap mOutBitmap;
		private Object AllocBitmapCallback(int w, int h) {
			mOutBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			return mOutBitmap;
		}

		/**
		 * Returns mBitmap itself when the size already matches and a scaled copy without filtering
		 * otherwise; it returns null once the source is discarded.
		 */
		private Object AllocScaledBitmapCallback(int width, int height, int orientation) {
			if(mBitmap == null){
				return null;
			}
			if(width == mBitmap.getWidth() && height == mBitmap.getHeight()) {
				return mBitmap;
			}
			return Bitmap.createScaledBitmap(mBitmap, width, height, false);
		}
		private void DiscardBitmapCallback(int prior) {
			mBitmap = null;
		}

		@SuppressWarnings("unused")
		private boolean ProgressCallback(int progress) {
			return true;
		}

		/**
		 * Type of each region, indexed like the rectangles returned by getRegionsToOCR and passed
		 * to each region request.
		 */
		private int[] mRegionTypes;
		/**
		 * Native step that run calls after setting mBitmap; the only output run reads afterwards
		 * is mOutBitmap.
		 */
		private native int ProcessImage(int src_width, int src_height, int map_width, int map_height, boolean uneven_illumination, int orientation, double modifiedScaleFactor);

		private boolean CancelCallback() {
			return true;   // Do not cancel
		}
		private int getOrientation(Image img, Bitmap bitmap) {
			// Detection failure returns 0. A detected 0 or 2 also leaves 0, while a quarter turn
			// is added to the image's current turns modulo 4: detected 1 with base 2 gives 3, and
			// detected 1 with base 3 gives 4 % 4 = 0.
			int orientation = 0;
			int detectedOrientation;
			System.nanoTime();
			try {
				detectedOrientation = ThresholdNative.DetectOrientation(bitmap);
			} catch(Throwable t) {
				mLog.e("TesseractPool::DetectOrientation threw " + t.getMessage());
				return 0;
			}
			//add the base rotation to the detected one
			if(detectedOrientation != ROTATION_IDENTITY && detectedOrientation != ROTATION_INVERT){
				int baseRotation = img.getSize().getOrientation().getValue();
				// Negative orientation values count as no rotation.
				if (baseRotation < 0) {
					baseRotation = 0;
				}
				orientation = (detectedOrientation + baseRotation) % (ROTATION_RIGHT + 1);
			}
			// A nonzero result is written into img, and run uses that as the signal to reload the
			// bitmap.
			if(orientation != ROTATION_IDENTITY){
				img.setOrientation(ImageOrientation.fromQuarterTurns(orientation));
			}
			return orientation;
		}

		/**
		 * Loads the oriented image bitmap, scaled down to at most OCR_MAX_PIXELS
		 */
		private Bitmap getImageBitmap(Image img) {
			// Reset on each call because run may call this twice after getOrientation changes the
			// image.
			mDegrees = 0;
			ImageOrientation orientation = img.getSize().getOrientation();

			switch(orientation)
			{
				case ROTATE_180:
					mDegrees = 180;
					break;
				case ROTATE_270:
					mDegrees = 270;
					break;
				case ROTATE_90:
					mDegrees = 90;
					break;
				default:
					break;
			}


			Image.ImageSize size = img.getSize();
			int w = size.getWidth();
			int h = size.getHeight();

			// A quarter-turn orientation swaps the target width and height.
			if(mDegrees == 90 || mDegrees == 270){
				w = size.getHeight();
				h = size.getWidth();
			}
			mScale = 1.0;
			// Example: 4000 x 3000 is 12,000,000 pixels, so scale = sqrt(12e6 / 9e6) ≈ 1.155 and
			// the target becomes 3464 x 2598, just under the budget.
			if(w * h > OCR_MAX_PIXELS)  //elaborate image only if too large
			{
				double scale = Math.sqrt((double)(w * h) / OCR_MAX_PIXELS);
				w = (int)((double) w / scale + 0.5);
				h = (int)((double) h / scale + 0.5);
				mScale = scale;
			}
			Bitmap bmp = img.getScaledBitmap(w, h, null, Image.RestrictMemory.NONE);
			// A bitmap larger than the target is resized with filtering; if that runs out of
			// memory, the larger bitmap is kept.
			if(bmp != null && (bmp.getHeight() > h || bmp.getWidth() > w)) {
				Bitmap lResizedBmp = null;
				try {
					lResizedBmp = Bitmap.createScaledBitmap(bmp, w, h, true);
				} catch (java.lang.OutOfMemoryError ignored) {}
				if(lResizedBmp != null && lResizedBmp != bmp) {
					bmp.recycle();
					bmp = lResizedBmp;
				}
			}
			return bmp;
		}


		/**
		 * Converts the page regions detected in the bitmap into rectangles to OCR
		 * @param bitmap
		 * @return the regions, or null if none could be detected
		 */
		private List<Rect> getRegionsToOCR(Bitmap bitmap)
		{
			// Regions arrive as a flat int array of five values each, in the order type, x, y,
			// width and height, as the fallback entry shows.
			int[]regions = null;
			try {
				// Any error from detection, including native failures, makes this method return
				// null.
				regions = OcrPageFragment.getPageRegions(bitmap);
			} catch(Throwable t) {
				mLog.e("TesseractPool::getRegionsToOCR: " + t.getMessage());
				return null;
			}
			if(regions == null) {
				// When no regions are detected, the whole bitmap becomes a single region of type
				// SIP_RT_TEXT.
				regions = new int[]{ OcrPageFragment.SIP_RT_TEXT , 0, 0, bitmap.getWidth(), bitmap.getHeight()};
			}
			List<Rect> rectRegions = null;
			// Trailing values short of a full five are ignored, and an empty array gives null.
			int regionCount = regions.length / 5;
			if(regionCount > 0) {
				rectRegions = new ArrayList<Rect>(regionCount);
				int xLimit = bitmap.getWidth() - 1;
				int yLimit = bitmap.getHeight() - 1;
				mRegionTypes = new int[regionCount];
				for(int j = 0, idx = 0; j < regionCount; j++, idx += 5) {
					mRegionTypes[j] = regions[idx];
					// Each box grows by one pixel at left and top and is clamped to the bitmap. x
					// 10, y 20, width 100 and height 50 in a 500 x 400 bitmap give Rect(9, 19,
					// 110, 70); the whole-bitmap fallback gives Rect(0, 0, 499, 399).
					rectRegions.add(new Rect(Math.max(0, regions[idx + 1] - 1), Math.max(0, regions[idx + 2] - 1), Math.min(xLimit, (int) Math.ceil(regions[idx + 1] + regions[idx + 3] - 1) + 1), Math.min(yLimit, (int) Math.ceil(regions[idx + 2] + regions[idx + 4] - 1) + 1)));
				}
			}
			return rectRegions;
		}
		private void releaseRequestSlot() {
			// Every early exit of run goes through this, so the request leaves the processing map
			// and the next waiting one can start.
			synchronized (mRequestsSynchronizer) {
				mMapProcessingRequests.remove(mRequest.getRequestId());
			}
			fetchRequest();
		}
		@Override
		public void run() {
			long timestamp = mRequest.getTimestamp();
			DocumentModel documentModel = new DocumentModel();
			// The request's timestamp selects the page whose cropped image is processed.
			Image img = documentModel.getCroppedImage(timestamp);
			if(img == null) {
				releaseRequestSlot();
				return;
			}
			Bitmap origBitmap = getImageBitmap(img);
			// A nonzero orientation has already been written into img, so the bitmap is loaded
			// again with the new rotation and size.
			if(origBitmap != null && getOrientation(img,origBitmap) != 0){
				origBitmap.recycle();
				origBitmap = getImageBitmap(img);
			}
			if(origBitmap == null) {
				releaseRequestSlot();
				return;
			}
			mBitmap = origBitmap;
			int width = origBitmap.getWidth();
			int height = origBitmap.getHeight();
			try {
				// Source and map sizes are both the bitmap size, with uneven illumination off,
				// orientation 4 and scale 0.
				ProcessImage(width, height, width, height, false, 4, 0.d);
			} catch(Throwable t) {
				mLog.e("TesseractPool::ProcessPreprocessPageRequestRunnable::run: jni threw: " + t.getMessage());
				releaseRequestSlot();
				return;
			}
			if(origBitmap != null) {
				origBitmap.recycle();
			}
			if(mOutBitmap == null) {
				releaseRequestSlot();
				return;
			}
			List<Rect> regions = getRegionsToOCR(mOutBitmap);
			if(regions == null || regions.size() == 0) {
				releaseRequestSlot();
				return;
			}

			//convert map to pix
			Pix pix = ReadFile.readBitmap(mOutBitmap);
			if(mOutBitmap != null) {
				mOutBitmap.recycle();
			}
			System.gc();
			//process all regions in Pix
			synchronized (this) {
				OcrRequest psm = null;
				for (int j = 0; j < regions.size(); j++) {
					// Each region request receives the previous request's group id (null for the
					// first), so all regions of the page share one group. The page's language tag,
					// mScale and the region type carry over.
					psm = new OcrRequest(pix, j, regions.size(), regions.get(j),  "", 10000, null, psm == null ? null : psm.getGroupId(), timestamp, mRequest.getTag(), false, mScale, mRegionTypes[j]);
					if(j == 0) {
						//The first request carries the runnable that saves the recognized content
						//once all regions of the page are finished
						psm.setRunnable(psm.new RequestRunnable(psm) {
							@Override
							public void run() {
								// Nothing is written for a missing request or a negative
								// timestamp.
								if(mOcrRequest == null || mOcrRequest.getTimestamp() < 0) {
									return;
								}
								OcrResults ocrResults = mOcrRequest.getResults();
								DocumentModel documentModel = new DocumentModel();
								// Looks up the tag in the language code array; its index selects
								// the OCRLanguage, and an unknown tag is stored as UNDEFINED.
								String[] lCodes = MyApplication.getAppContext().getResources().getStringArray(R.array.pref_ocr_lang_tess_codes);
								int lIndex = -1;
								String lTag = mOcrRequest.getTag();
								for (int i = 0; i < lCodes.length; i++) {
									if(lCodes[i].equals(lTag)) {
										lIndex = i;
										break;
									}
								}
								CommonPreferences.OCRLanguage language = lIndex >= 0 ? CommonPreferences.OCRLanguage.fromIndex(lIndex) : CommonPreferences.OCRLanguage.UNDEFINED;
								documentModel.setPageRecognizedContent(mOcrRequest.getTimestamp(), ocrResults.toString(), language);
							}
						});
					}
					TesseractPool.submitRequest(psm);
				}
			}

			// The preprocessing request frees its slot only after all region requests are queued.
			synchronized (mRequestsSynchronizer) {
				mMapProcessingRequests.remove(mRequest.getRequestId());
			}
			fetchRequest();
		}

	}

	/** 
	 * check if tesseract is processing
	 * @param timestamp
	 * @return
	 */
	public static boolean isProcessing(long timestamp){
		// Counts the page's requests across the queue, the processing map and the finished lists,
		// and compares the count with the region total in offsetY. Example: with 3 regions, one
		// waiting, one running and one finished give 3 == 3, which is true; no requests give 0
		// against the start value -2, which is false.
		int processingRequests = 0;
		int requestsCompleteCount = -2;
		synchronized (mRequestsSynchronizer) {

			Iterator<OcrRequest> it = mQueueWaitingRequests.iterator();
			while(it.hasNext())
			{
				OcrRequest item = it.next();
				if(item.getTimestamp() == timestamp)
				{
					processingRequests++;
					requestsCompleteCount = item.getOffsetY();
				}
			}
			for(OcrRequest item: mMapProcessingRequests.values()){
				if(item.getTimestamp() == timestamp){
					processingRequests++;
					requestsCompleteCount = item.getOffsetY();
				}
			}
			// Finished lists are keyed by group, so the first list whose first request matches the
			// timestamp is used and the search stops there.
			for(List<OcrRequest> items : mMapFinishedRequests.values()){
				if(items != null && items.size() > 0) {
					OcrRequest firstItem = items.get(0);
					if(firstItem.getTimestamp() == timestamp){
						processingRequests += items.size();
						if(items.size() > 0) {
							requestsCompleteCount = items.get(0).getOffsetY();
						}
						break;
					}
				}

			}
		}
		// A request whose offsetY equals OCR_FINISHED (-1) makes any nonzero count true.
		return ((processingRequests == requestsCompleteCount) || (processingRequests > 0 && requestsCompleteCount == OCR_FINISHED));
	}
	/**
	 * checks if uuid is processing, similar to timestamp
	 * @param uuid
	 * @return
	 */
	public static boolean isProcessing(UUID uuid){
		// Same count as the timestamp version, but by group id; with -1 as the start value, no
		// requests give 0 != -1, which is false.
		int processingRequests = 0;
		int requestsCompleteCount = -1;
		synchronized (mRequestsSynchronizer) {

			Iterator<OcrRequest> it = mQueueWaitingRequests.iterator();
			while(it.hasNext())
			{
				OcrRequest item = it.next();
				if(item.getGroupId().equals(uuid))
				{
					processingRequests++;
					requestsCompleteCount = item.getOffsetY();
				}
			}
			for(OcrRequest item: mMapProcessingRequests.values()){
				if(item.getGroupId().equals(uuid)){
					processingRequests++;
					requestsCompleteCount = item.getOffsetY();
				}
			}
			List<OcrRequest> finishedRequests = mMapFinishedRequests.get(uuid);
			if(finishedRequests != null){
				processingRequests += finishedRequests.size();
				if(finishedRequests.size() > 0) {
					requestsCompleteCount = finishedRequests.get(0).getOffsetY();
				}
			}
		}
		return processingRequests == requestsCompleteCount;
	}
	/** 
	 * Determines the number of CPU cores in device
	 * @return Number of CPU cores
	 */
	private static int getNumCores() {
		// Private Class to display only CPU devices
		// in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Only names cpu0 to cpu9 match, so at most ten cores are counted.
				if(Pattern.matches("cpu[0-9]", pathname.getName())) {
					return true;
				}
				return false;
			}   
		}
		try {
			File dir = new File("/sys/devices/system/cpu/");
			// listFiles returns null when the directory cannot be listed; the exception that
			// follows reaches the catch, and the method returns 1.
			File[] files = dir.listFiles(new CpuFilter());
			Log.d("getNumCores", "CPU Count: " + files.length);
			return files.length;
		} catch (Exception e) {
			Log.d("getNumCores", "CPU Count: Failed.");
			e.printStackTrace();
			return 1;
		}
	}


	public static void stopTesseracts() {
		// Stops recognition on every instance, busy or idle, without removing any from the pool.
		synchronized (mSynchronizer) {
			for(TessBaseAPI api : mAllTesseracts.keySet()) {
				api.stop();
			}
		}
	}
	/**
	 * Gets the path to Tesseract datapath
	 * @return Path to Tesseract datapath
	 */
	public static String getTessPath() {
		// Cached after the first call; the folder sits under the app's data directory.
		if(mTesseractPath != null) {
			return mTesseractPath;
		}
		mTesseractPath = FileUtils.getDataDirectory(MyApplication.getAppContext()).getAbsolutePath() + TESSERACT_OCR_SUBFOLDER;
		return mTesseractPath;
	}

	/*
	 * loading and features part
	 */
	private static class LoadSingleTesseract implements Runnable {
		private final String mLanguage;
		public LoadSingleTesseract(String language) {
			mLanguage = language;
		}
		@Override
		public void run() {

			// On success the instance joins the pool as idle, and waiters are woken when the
			// loaded count reaches the target. On failure the target drops, so LoadTesseracts
			// stops waiting for this instance.
			ProgressHandlerBridge phb = new ProgressHandlerBridge();
			TessBaseAPI tessApi = new TessBaseAPI(phb);
			boolean initializationOK = tessApi.init(getTessPath(), mLanguage);
			if(initializationOK) {
				synchronized (mSynchronizer) {
					mAllTesseracts.put(tessApi, phb);
					mAvailableTesseracts.add(tessApi);
					mTesseractsLoadedCount++;
					if(mTesseractsLoadedCount == mTesseractsToBeLoaded)
						mSynchronizer.notifyAll();
				}
			} else {
				synchronized (mSynchronizer) {
					mTesseractsToBeLoaded--;
					mSynchronizer.notifyAll();
				}
			}
		}
	}

	public static int GetAvailableTesseractsCount() {
		synchronized (mSynchronizer) {
			return mAvailableTesseracts.size();
		}
	}
	public static int GetLoadedTesseractsCount() {
		synchronized (mSynchronizer) {
			return mTesseractsLoadedCount;
		}
	}
	public static boolean DeleteAllTesseracts() {
		synchronized (mSynchronizer) {
			// True only if no instance was in use when deleted.
			boolean result = mAvailableTesseracts.size() == mAllTesseracts.size();
			for(TessBaseAPI api : mAllTesseracts.keySet()) {
				api.stop();
				api.end();
			}
			mAvailableTesseracts.clear();
			mAllTesseracts.clear();
			mTesseractsLoadedCount = 0;
			mTesseractsToBeLoaded = 0;
			// Instances still held by running requests are not in the new map, so ReleaseTesseract
			// later refuses them.
			mAllTesseracts = new HashMap<TessBaseAPI, TesseractPool.ProgressHandlerBridge>();
			mAvailableTesseracts = new HashSet<TessBaseAPI>();
			return result;
		}
	}


	/**
	 * Loads certain number of tesseracts
	 * blocking function
	 * @param number
	 * @return true if loaded tesseract number now is equal local work variable
	 */
	public static boolean LoadTesseracts(int number, String language) {
		synchronized (mSynchronizer) {
			// number is clamped to the range 1 to cores - 1. Four cores and number 5 give 3; a
			// single core gives 1.
			int currValue = Math.min(9999999, Math.max(1, Math.min(getNumCores() - 1, number)));
			if(currValue > mTesseractsToBeLoaded) {
				// While earlier loads are still pending, only the extra loaders start, and the
				// call returns false without waiting.
				if(mTesseractsLoadedCount < mTesseractsToBeLoaded) {
					int lImtNbOfTess = Math.max(mTesseractsToBeLoaded, currValue);
					for(int i = mTesseractsToBeLoaded; i < lImtNbOfTess; i++) {
						Thread th = new Thread(new LoadSingleTesseract(language));
						th.start();
					}
					mTesseractsToBeLoaded = lImtNbOfTess;
					return false;
				}
				mTesseractsToBeLoaded = currValue;
				System.nanoTime();
				for(int i = mTesseractsLoadedCount; i < mTesseractsToBeLoaded; i++) {
					Thread th = new Thread(new LoadSingleTesseract(language));
					th.start();
				}
				// Blocks until every requested instance loads. The loop checks the count again
				// after each wakeup. If an init fails, the loader lowers the target, so this wait
				// still returns.
				while (mTesseractsLoadedCount < mTesseractsToBeLoaded) {
					
					try {
						mSynchronizer.wait();
					} catch (InterruptedException ex) {
					}
				}
				return true;
			}
		}
		return false;

	}
	/**
	 * Returns tesseracts back to pool
	 * @param tessApi
	 * @return true if can return
	 */
	public static boolean ReleaseTesseract(TessBaseAPI tessApi) {
		// Instances outside the pool are refused, including null and those dropped by
		// DeleteAllTesseracts.
		if(!mAllTesseracts.containsKey(tessApi)) {
			return false;
		}
		synchronized (mSynchronizer) {
			// A second release of the same instance returns false and changes nothing.
			if(mAvailableTesseracts.contains(tessApi)) {
				return false;
			}
			mAvailableTesseracts.add(tessApi);
			// Waiting threads are woken only when the pool goes from empty to one instance.
			if(mAvailableTesseracts.size() == 1) {
				mSynchronizer.notifyAll();
			}
			return true;
		}
	}
	/**
	 * Checks tesseract and returns it if available, null if is no available
	 * blocking function
	 * @param forceReturn will wait for free instance if no one available
	 * @return TessBaseAPI instance to used for ocr of Null in case we have no loaded templates
	 */
	public static TessBaseAPI getTesseract(boolean forceReturn) {
		synchronized (mSynchronizer) {
			
			// With forceReturn false, an empty idle set gives null at once; with true, the call
			// waits for a release or a new load.
			if(!forceReturn && mAvailableTesseracts.size() == 0) {
				return null;
			}
			// An empty pool gives null even with forceReturn, including while its loaders are
			// still running.
			if(mAllTesseracts.size() == 0) {
				return null;
			}
			while (!mAvailableTesseracts.iterator().hasNext()) {
				try {
					mSynchronizer.wait();
				} catch (InterruptedException ex) {
				}
			}
			// HashSet order decides which idle instance is handed out.
			Iterator<TessBaseAPI> i = mAvailableTesseracts.iterator();
			TessBaseAPI tesseract = i.next();
			mAvailableTesseracts.remove(tesseract);
			return tesseract;
		}
	}

	/**
	 * Set progress handler for tesseract
	 * @param tessApi
	 * @param region
	 * @param handler
	 * @return false if the tesseract is not part of the pool
	 */
	
	public static boolean setOcrProgressHandler(TessBaseAPI tessApi, int region, OcrProgressHandler handler)
	{
		// Returns false for null or an instance outside the pool, and changes nothing in that
		// case.
		ProgressHandlerBridge bridge = mAllTesseracts.get(tessApi);
		if(bridge == null) {
			return false;
		}
		bridge.setRegion(region);
		bridge.setOcrProgressHandler(handler);
		return true;
	}

	/*
	 * Starts a thread that processes the request
	 * @param req
	 */
	private static void processRequest(OcrRequest req) {
		if(req == null){
			return;
		}
		Thread thread;
		// A negative offsetX marks a page preprocessing request, and any other value a region
		// request; each gets a new thread of its own.
		if(req.getOffsetX() < 0) {
			thread = new Thread(new ProcessPreprocessPageRequestRunnable(req));
		} else {
			thread = new Thread(new ProcessRequestRunnable(req));
		}
		thread.start();
	}

	/**
	 * Request state handling methods
	 * @param uuid
	 * @return
	 */

	public static RequestState getRequestState(UUID uuid)
	{
		// Requests in neither map, such as finished ones, report RS_UNKNOWN.
		synchronized (mRequestsSynchronizer) {
			OcrRequest req = mMapProcessingRequests.get(uuid);
			if(req != null)
			{
				return req.getState();
			}
			req = mMapWaitingRequests.get(uuid);
			if(req != null)
			{
				return req.getState();
			}
			return RequestState.RS_UNKNOWN;
		}
	}
	public static void cancelRequest(UUID uuid)
	{
		synchronized (mRequestsSynchronizer) {
			// A waiting request is removed and its handler is told OCR_CANCELLED at once. A
			// running request is flagged and its instance stopped, and its runnable then sends the
			// cancel; a running request with no instance yet is left as it is.
			OcrRequest req = mMapWaitingRequests.get(uuid);
			if(req != null)
			{
				req.setState(RequestState.RS_CANCELLED);
				mQueueWaitingRequests.remove(req);//needed
				mMapWaitingRequests.remove(uuid);
				if(req.getProgressHandler() != null){
					req.getProgressHandler().onOcrProgressValue(req.getOffsetX(), OCR_CANCELLED, 0,0,0,0, null);
				}
				return;
			}
			req = mMapProcessingRequests.get(uuid);
			if(req != null && req.getTessApi() != null) {
				req.setFinished(true);
				req.getTessApi().stop();
			}
		}
	}

	private final static int TOO_MUCH_WAITING_OCR_REQUESTS = 1000;

	public static boolean submitRequest(OcrRequest req) {
		if(req == null)
		{
			return false;
		}
		String tag = req.getTag();
		// Once any instance is loaded, these language tags get mode 10000, so their requests run
		// alone and behind all other work.
		if(mTesseractsLoadedCount > 0 && (tag.equals("chi_sim") || tag.equals("jpn") || tag.equals("ara") || tag.equals("ben") || tag.equals("hin"))) {
			req.setPageSegMode(10000);
		}
		req.setState(RequestState.RS_WAITING);
		synchronized (mRequestsSynchronizer) {
			// Up to 1001 requests can wait. Beyond that the request is refused, although its state
			// is already RS_WAITING.
			if(mQueueWaitingRequests.size() > TOO_MUCH_WAITING_OCR_REQUESTS){
				return false;
			}
			mMapWaitingRequests.put(req.getRequestId(), req);
			mQueueWaitingRequests.add(req);
		}
		fetchRequest();
		return true;
	}

	/**
	 * Starts processing of waiting requests while there are free threads
	 * @return
	 */
	public static boolean fetchRequest() {
		synchronized (mRequestsSynchronizer) {
			// The loop stops at the first head request that may not start, so that request also
			// holds back every request behind it.
			while (mQueueWaitingRequests.size() != 0) {
				OcrRequest req = mQueueWaitingRequests.peek();
				if (req == null) {

					return false;
				}

				int currentActiveThreadsNumber = mMapProcessingRequests.size();
				int reqPageSegMode = req.getPageSegMode();
				// At most cores minus one requests run at once, and never fewer than one.
				if(currentActiveThreadsNumber >= Math.max(1, mCPU_Cores - 1)){
					return false;
				}
				// Mode 10000 requests start only when nothing else is running.
				if(reqPageSegMode == 10000 && currentActiveThreadsNumber > 0){
					return false;
				}
				// Modes above 10 need more free cores the higher they are. With 4 cores, mode 200
				// and 2 running, 4 - 2 = 2 <= 200 / 100, so the request waits.
				if(reqPageSegMode > 10 && currentActiveThreadsNumber > 0 && mCPU_Cores - currentActiveThreadsNumber <= reqPageSegMode / 100){
					return false;
				}
				req.setState(RequestState.RS_IN_PROCESS);
				mMapProcessingRequests.put(req.getRequestId(), req);
				mQueueWaitingRequests.remove(req);
				mMapWaitingRequests.remove(req.getRequestId());
				// The request is already in the processing map when its thread starts, so the
				// thread's cleanup finds it there.
				processRequest(req);
			}
			return false;
		}
	}
	/**
	 * Change pageSegMode to 10000 (will go to background processing)
	 * @param uuid id of group to be moved in background
	 * @param runnable
	 */
	
	public static void moveToBackgroundProgressSend(UUID uuid, RequestRunnable runnable){
		if(mRequestsSynchronizer == null){
			mRequestsSynchronizer = new Object();
		}
		synchronized (mRequestsSynchronizer) {
			List<OcrRequest> movedItems = new ArrayList<OcrRequest>();
			// A queue element's priority is fixed when it is added, so changed requests are taken
			// out and re-added after the loop to reorder them.
			Iterator<OcrRequest> it = mQueueWaitingRequests.iterator();
			while(it.hasNext())
			{
				try {
					OcrRequest item = it.next();
					if(item.getGroupId().equals(uuid)) {
						item.setProgressHandler((OcrProgressHandler) null);
						// Only the offsetX 0 request gets the runnable, because postProcessRequest
						// runs the runnable of the lowest-offsetX request.
						if(item.getOffsetX() == 0) {
							item.setRunnable(runnable);
						}
						item.setPageSegMode(10000);
						it.remove();
						movedItems.add(item);
					}
				} catch(ConcurrentModificationException cme) {
					return;
				}
			}
			mQueueWaitingRequests.addAll(movedItems);
			// Running requests also lose their bridge handler, so no more progress is sent. With a
			// null handler and a set runnable, the group's results are saved when it completes.
			for(OcrRequest item: mMapProcessingRequests.values()){
				if(item.getGroupId().equals(uuid)) {
					if (item.getTessApi() != null) {
						ProgressHandlerBridge progressHandlerBridge = mAllTesseracts.get(item.getTessApi());
						if (progressHandlerBridge != null) {
							mAllTesseracts.get(item.getTessApi()).setOcrProgressHandler(null);
						}
					}
					item.setProgressHandler((OcrProgressHandler) null);
					if(item.getOffsetX() == 0) {
						item.setRunnable(runnable);
					}
					item.setPageSegMode(10000);
				}
			}
			// Finished requests get the same changes, since postProcessRequest may run the
			// runnable of one already in this list.
			List<OcrRequest> finishedRequests = mMapFinishedRequests.get(uuid);
			if(finishedRequests != null){
				for(OcrRequest item: finishedRequests){
					item.setProgressHandler((OcrProgressHandler) null);
					if(item.getOffsetX() == 0) {
						item.setRunnable(runnable);
					}
					item.setPageSegMode(10000);
				}
			}

		}
	}


	/**
	 * Compared with the DetectOrientation result in getOrientation; ROTATION_RIGHT + 1 = 4 is the
	 * modulus used when adding quarter turns.
	 */
	private static final int ROTATION_IDENTITY = 0;
	private static final int ROTATION_INVERT = 2;
	private static final int ROTATION_RIGHT = 3;

	
}
