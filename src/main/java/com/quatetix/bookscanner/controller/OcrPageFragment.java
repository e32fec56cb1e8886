/*
 * Runs OCR over one page, or over a list of document pages, and shows progress by drawing on a
 * screen-sized copy of the page. The steps run as a chain of AsyncTasks that each start the next
 * from onPostExecute: GetRawImageAsyncTask, GetInputStreamAsyncTask, an optional
 * DetectOrientationTask that reloads the bitmap, startThresholding with ThresholdAsync,
 * onThresholdFinished, GetRegionsAsyncTask, and finally startOCR, which hands the bitmap and
 * regions to an OcrExecutor. The executor reports words and completion through onOcrProgressValue.
 * In document mode mlPageIDs and mRecognizedPages pick the page; after each page the text is
 * written and the chain restarts for the next page. A two-minute timer offers to abandon a slow
 * page, and the user can move the work to the background, which makes every later step return
 * early.
 */
package com.quatetix.bookscanner.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.CommonPreferences;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.util.OcrExecutor;
import com.quatetix.bookscanner.common.util.OcrResults;
import com.quatetix.bookscanner.common.util.RegionsUpdateTask;
import com.quatetix.bookscanner.common.util.TesseractPool;
import com.quatetix.bookscanner.common.util.ThresholdNative;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.ImageOrientation;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;
import com.quatetix.bookscanner.view.OcrImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Passes itself to ThresholdAsync as the threshold listener and to OcrExecutor as the progress
 * handler, so those callbacks land in this instance.
 */
public class OcrPageFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, ThresholdNative.ThresholdListener,
        TesseractPool.OcrProgressHandler  {
	
	/**
	 * Runs once, when the class is initialised, so the library is loaded before any native method
	 * of this class is called.
	 */
	static
	{
		System.loadLibrary("jpeg-turbo");
	}

	private OcrImageView mImageView;
	private ProgressBar mProgressBar;
	private Button mCancelButton;
	private Button mToBackgroundButton;
	private TextView mTextView;
	private Button mViewTextButton;
	private View mProgressContainer;

	/**
	 * Cropped page image set by GetRawImageAsyncTask; DetectOrientationTask may change its
	 * orientation before the bitmap is decoded again.
	 */
	private Image mImage = null;
	/**
	 * Working bitmap of at most about 9,000,000 pixels; after thresholding it holds the
	 * thresholded output, and startOCR gives it to the executor and then clears this field.
	 */
	private Bitmap mBigBitmap;
	/**
	 * Size of mBigBitmap, kept after the bitmap field is cleared so that region and word
	 * coordinates can still be scaled to the animation bitmap.
	 */
	private int mBigBitmapWidth;
	private int mBigBitmapHeight;
	private OcrExecutor mOcrPageExecutor;
	/**
	 * Input to thresholding and then to region detection; it may be the same object as mBigBitmap
	 * or mAnimationBitmap, which is why each recycle first checks for that.
	 */
	private Bitmap mBitmapForRectification;
	/**
	 * Factor from the region-detection bitmap to big-bitmap coordinates; createSmallerBitmaps sets
	 * both factors to 1.0 because detection runs on the full bitmap.
	 */
	private double mRoiScaleX;
	private double mRoiScaleY;
	/**
	 * When this is non-null and regions are known, as after a restore, startThresholding redraws
	 * the finished page instead of running the pipeline again.
	 */
	private OcrResults mOcrResults = null;
	private ThresholdAsync mThresholdTask;
	private boolean mFirstProgress;
	/**
	 * Mutable, view-sized copy that receives region borders and tinted word boxes; OCR never reads
	 * it.
	 */
	private Bitmap mAnimationBitmap;

	/**
	 * Size of the bitmap once capped at 1024 and at the view's size, computed in
	 * GetInputStreamAsyncTask.
	 */
	private int mPreviewWidth;
	private int mPreviewHeight;

	private Bitmap mBitmap;

	private static final String mTesseractPath = "/sdcard/MyFiles/tesseract-ocr";
	private static final String mTesseractLanguage = "eng";
	public final static double ROI_MAX_PIXELS = 3000000.0;
	
	/**
	 * Set when the user moves work to the background; every pipeline step returns early once it is
	 * set, and onDestroy then leaves the executor running.
	 */
	private boolean mInBackGround = false;
	/**
	 * Index in mlPageIDs of the page being recognized, which is also the number of pages already
	 * finished; it is saved and restored with the instance state.
	 */
	private int mRecognizedPages;
	
	/**
	 * Static, so an executor that onDestroy cancels while it is still running stays referenced
	 * after this fragment is gone.
	 */
	public static OcrExecutor mNotFinishedExecutor;
	
	/**
	 * Word boxes in big-bitmap coordinates that have already been tinted; drawAnimationRects
	 * replays them onto a new animation bitmap.
	 */
	public List<Rect> mAnimationRects = new ArrayList<Rect>();
	private static final String ANIMATION_RECTS_ARRAY = "ANIMATION_RECTS_ARRAY";
	private List<Rect> mPageRegions;
	private static final String REGIONS_ARRAY = "REGIONS_ARRAY";

	/**
	 * Factor by which the stored image was shrunk to make mBigBitmap, 1.0 when it already fits; it
	 * is passed to OcrExecutor.
	 */
	private double mScale = 1.0;

	// Region types
	public static final int SIP_RT_UNKNOWN = 4;
	public static final int SIP_RT_TEXT = 1;
	public static final int SIP_RT_IMAGE = 2;
	public static final int SIP_RT_TABLE = 3;

	public static final String USE_LANGUAGE = "USE_LANGUAGE";
	public static final String RECOGNIZE_DOCUMENT = "RECOGNIZE_DOCUMENT";
    public static final String PAGES_TO_RECOGNIZE = "PAGES_TO_RECOGNIZE";
    private static final String RECOGNIZED_PAGES_COUNT = "RECOGNIZED_PAGES_COUNT";
	public static final String DOCUMENT_ALREADY_RECOGNIZED = "DOCUMENT_ALREADY_RECOGNIZED";

	public static final String RECOGNIZED_TEXT = "RECOGNIZED_TEXT";
	public static final String RECOGNIZED_DATA_UUID = "RECOGNIZED_DATA_UUID";

	public static final String IS_BACKGROUND_RECOGNITION = "IS_BACKGROUND_RECOGNITION";
	private static final String OCR_RESULT_SAVED = "OCR_RESULT_SAVED";
	
	/**
	 * Each channel of a recognized word's pixels is multiplied by its factor; white (255,255,255)
	 * becomes (234,203,131) after the int truncation.
	 */
	public static final double ANIMATION_RED = 0.9182;
	public static final double ANIMATION_GREEN = 0.7995;
	public static final double ANIMATION_BLUE = 0.5164;

	private boolean mFirstAnimation = true;

	private AlertDialog mTimeoutAlertDialog;
	private Handler mHandler = new Handler();
	private Runnable mTimeOutTask;
	private boolean mTimeoutPassed;
	/**
	 * 120,000 ms, used both for the first timeout and for each repost after the user chooses to
	 * continue.
	 */
	private static final long MAX_TIME_FOR_OCR = 2 * 60 * 1000; //2 minutes

	private PageProperties mPage;
	/**
	 * Page IDs to recognize in document mode; null means a single page built from the fragment
	 * arguments.
	 */
	private long [] mlPageIDs;
	/**
	 * Pages abandoned from the timeout dialog; once this equals doc_num_pages, the whole document
	 * is reported as not recognizable.
	 */
	private int mCanNotRecognizePagesCount;
	protected static final String PAGE_INDEX_WITHIN_DOC = "PAGE_INDEX_WITHIN_DOC";
	private int mDocMode = 1;
	protected static final String DOCUMENT_OR_PAGE_NAME = "DOCUMENT_OR_PAGE_NAME";

    private static final String QUERY_LANG_URL = "http://ocr-data.example/tesslanguages/get_ocr_language_url.php";

	private String mLanguage;
	private final LogHelper mLog = new LogHelper(this);
	private boolean mCancelled = false;
	private boolean mRecognizeDocument = false;
    private static final int OUR_BACKGROUNDCOLOR = 0xFF1E8399;
    /**
     * True from startOCR until the final progress callback; it decides whether moving to the
     * background saves partial results and from which page index the remaining pages are
     * submitted.
     */
    private boolean mOcrStarted = false;

	private static final int UNACTIVE_COLOR = 0xFFCCCCCC;

	/**
	 * With setRetainInstance the same executor survives activity recreation, so it is resumed here
	 * after onDetach paused it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (mOcrPageExecutor != null) {
			mOcrPageExecutor.resume();
		}
	}
	
	/**
	 * Pauses recognition while no activity is attached.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		if (mOcrPageExecutor != null) {
			mOcrPageExecutor.pause();
		}
	}

	/**
	 * Background mode returns first so the executor keeps working after the activity finishes;
	 * otherwise it is paused, cancelled, and kept in the static field if it has started but not
	 * finished.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mInBackGround) {
			return;
		}
		mCancelled = true;
		if (mOcrPageExecutor != null) {
			mOcrPageExecutor.pause();
			mOcrPageExecutor.cancel();
			// keep a reference to an executor that is still running
			if (mOcrPageExecutor.isStarted() && !mOcrPageExecutor.isFinished()) {
				mNotFinishedExecutor = mOcrPageExecutor;
			}
		}
	}

    public boolean getRecognizeDocument() {
        return mRecognizeDocument;
    }

	public OcrResults getOcrResults() {
		return mOcrResults;
	}

	private static final int OCR_VIEW_RESULTS = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Wires the views; the progress bar is indeterminate until the first recognized word hides
		// it.
		View view = inflater.inflate(R.layout.fragment_ocr_page, container, false);
		
		mImageView = (OcrImageView)view.findViewById(R.id.ocrImageView);
		mProgressBar = (ProgressBar)view.findViewById(R.id.ocr_page_progress);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.VISIBLE);
		
		mCancelButton = (Button)view.findViewById(R.id.cancelOCRButton);
		mCancelButton.setVisibility(View.VISIBLE);
		// Sets mCancelled, which the onPostExecute of each pipeline task checks in order to finish
		// the activity, and removes any pending timeout so its dialog cannot appear later.
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCancelled = true;
				if (mOcrPageExecutor != null) {
					mOcrPageExecutor.cancel();
				}
				if (mTimeOutTask != null && mHandler != null) {
					mHandler.removeCallbacks(mTimeOutTask);
				}
			}
		});

		// A missing OCR_CONTEXT_MODE extra counts as mode 1, single mode; only in single mode can
		// the user move the work to the background.
		boolean bSingleMode = true;
		Activity parentActivity = getActivity();
		if(parentActivity != null) {
			Intent intent = parentActivity.getIntent();
			if (intent != null) {
				bSingleMode = intent.getIntExtra("OCR_CONTEXT_MODE", 1) == 1;
			}
		}
		mToBackgroundButton = (Button)view.findViewById(R.id.moveToBackGroundButton);
		if (bSingleMode) {
			mToBackgroundButton.setVisibility(View.VISIBLE);
			
			mToBackgroundButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A second tap is ignored because the result has already been set and the
					// activity is finishing.
					if (mInBackGround) {
						return;
					}

					// Removes the timeout so its dialog is not shown for work that continues in
					// the background.
					if (mTimeOutTask != null && mHandler != null) {
						mHandler.removeCallbacks(mTimeOutTask);
						mTimeOutTask = null;
					}

					mInBackGround = true;				
					UUID responseUUID = null;
					// When OCR has not started yet the executor is built here with no progress
					// handler, using whatever bitmap and regions exist at this point, which may
					// still be null.
					if (mOcrPageExecutor == null) {
						mOcrPageExecutor = new OcrExecutor(mPage, mBigBitmap, 
															  mPageRegions, 
															  			null,
															  			getActivity(), mLanguage, mScale, mRegionTypes);
					}
					// Only a started executor has results to save; the returned UUID goes into the
					// result intent, or an empty string when there is none.
					if(mOcrStarted) {
						responseUUID = mOcrPageExecutor.saveResultsInBackground();
					}

					Intent intent = new Intent();
					intent.putExtra(RECOGNIZED_TEXT, "");
					intent.putExtra(RECOGNIZED_DATA_UUID, responseUUID != null ? responseUUID.toString() : "");
					intent.putExtra(IS_BACKGROUND_RECOGNITION, true);
					// Submits the remaining document pages from the current index, skipping the
					// current page if OCR already runs on it; with 5 IDs, mRecognizedPages 2 and
					// OCR started, submission starts at index 3.
					if (mRecognizeDocument) {
						if(mlPageIDs != null) {
							mOcrPageExecutor.submitPages(mlPageIDs, mRecognizedPages + (mOcrStarted ? 1 : 0), 10000);
						}
					} else {
						// A single page is submitted only when its OCR has not started; a started
						// executor just continues.
						if (mOcrStarted == false) {
							mOcrPageExecutor.submitPage(mPage.getId(), 10000);
						}
					}
					Activity activity = getActivity();
					if (activity != null) {
						Intent currentIntent = activity.getIntent();
						if (currentIntent != null) {
							// Echoes the caller's mode and document flag so the caller can tell
							// which kind of run the result belongs to.
							intent.putExtra("OCR_CONTEXT_MODE", currentIntent.getIntExtra("OCR_CONTEXT_MODE", 1));
							intent.putExtra("RECOGNIZE_DOCUMENT", currentIntent.getBooleanExtra("RECOGNIZE_DOCUMENT", false));
						}
					}
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			});
		} else {
			mToBackgroundButton.setVisibility(View.GONE);
		}

		mViewTextButton = (Button)view.findViewById(R.id.ocrViewText);
		mViewTextButton.setVisibility(View.GONE);
		
		mTextView = (TextView)view.findViewById(R.id.ocrStatusLine);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps fields, bitmaps and running tasks across configuration changes; the saved bundle
		// is read only when onSaveInstanceState wrote results.
		setRetainInstance(true);
		if(savedInstanceState != null) {
			if(savedInstanceState.getBoolean(OCR_RESULT_SAVED, false)) {
				mPageRegions = savedInstanceState.getParcelableArrayList(REGIONS_ARRAY);
				mAnimationRects = savedInstanceState.getParcelableArrayList(ANIMATION_RECTS_ARRAY);
				// Payload ID 0 means nothing was stored; a results object already kept by the
				// retained instance is reused, otherwise an empty one is created.
				long nPayLoadID = savedInstanceState.getLong("OCR_RESULTS_PAYLOAD_ID", 0);
				if(nPayLoadID != 0) {
					mOcrResults = (OcrResults) MyApplication.getInstance().loadPayload(nPayLoadID); 
				} else if(mOcrResults == null) {
					mOcrResults = new OcrResults();
				}

                mRecognizedPages = savedInstanceState.getInt(RECOGNIZED_PAGES_COUNT, 0);
			}
		}
		mLanguage = getActivity().getIntent().getStringExtra(USE_LANGUAGE);
		mRecognizeDocument = getActivity().getIntent().getBooleanExtra(RECOGNIZE_DOCUMENT, false);
        mlPageIDs = getActivity().getIntent().getLongArrayExtra(PAGES_TO_RECOGNIZE);

        // Document mode needs a non-negative doc_id and finishes at once without it; with no
        // explicit page list all of the document's page IDs are loaded, and a null answer becomes
        // an empty array.
        if(mRecognizeDocument) {
			long nDocID = getActivity().getIntent().getLongExtra("doc_id", -1);
			if (nDocID < 0) {
				getActivity().finish();
				return;
			}
			if (mlPageIDs == null) {
				mlPageIDs = AppUtils.getDocumentPageIds(nDocID);
				if (mlPageIDs == null)
					mlPageIDs = new long[0];
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
			case OCR_VIEW_RESULTS : {
				if (data != null) {
					if(data.getBooleanExtra("RERUN_OCR_REQUEST", false)) {
						final Intent requestRerunIntent = new Intent();
						requestRerunIntent.putExtra("RERUN_OCR_REQUEST", true);
						getActivity().setResult(Activity.RESULT_OK, requestRerunIntent);
					}
				}
				getActivity().finish();
				break;
			}
		}
	}

	/**
	 * Returns a flat array of five ints per region, read by reduceRegions as type, left, top,
	 * width and height.
	 */
	public static native int[] getPageRegions(Bitmap bitmap);

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancelOCRButton) {
			mCancelled = true;
			if (mOcrPageExecutor != null) {
				mOcrPageExecutor.cancel();
			}
			if (mTimeOutTask != null && mHandler != null) {
				mHandler.removeCallbacks(mTimeOutTask);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// At this point create the current page
		constructCurrentPage();

		if (mPage != null && mPage.getId() >= 0 ) {
			startPageImageLoad();
		} else {
            mProgressBar.setVisibility(View.VISIBLE);

            if(mlPageIDs != null && mlPageIDs.length == 0){
				Intent intent = new Intent();
				intent.putExtra(RECOGNIZED_TEXT, "");
				intent.putExtra(RECOGNIZED_DATA_UUID, "");
				intent.putExtra(DOCUMENT_ALREADY_RECOGNIZED, true);
				intent.putExtra(IS_BACKGROUND_RECOGNITION, true);
				Activity activity = getActivity();
				if (activity != null) {
					Intent currentIntent = activity.getIntent();
					if (currentIntent != null) {
						intent.putExtra("OCR_CONTEXT_MODE", currentIntent.getIntExtra("OCR_CONTEXT_MODE", 1));
						intent.putExtra("RECOGNIZE_DOCUMENT", currentIntent.getBooleanExtra("RECOGNIZE_DOCUMENT", false));
					}
				}
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
				return;
			}
		}
	}

    /**
     * This method creates the current {@link mPage} from the page IDs
     * to recognize or from the fragment arguments.
     */
    private void constructCurrentPage() {
    	// Cleanup older page reference first.
        mPage = null;
        // No page list means the page comes from the fragment arguments.
        if(mlPageIDs == null) {
        	// There is at most one page.
        	// Here a page will be created from bundle arguments. 
        	mPage =  new PageProperties(getArguments());
		}else{
        	// Takes the next unrecognized page; once all are done the last page is taken, so mPage
        	// stays non-null.
        	if(mRecognizedPages < mlPageIDs.length) {
        		// at least one more page for recognition
        		mPage = new DocumentModel().getPage(mlPageIDs[mRecognizedPages]); 
        	}else if(mlPageIDs.length > 0){
        		mPage = new DocumentModel().getPage(mlPageIDs[mlPageIDs.length-1]);
        	}
		}
		if(mPage != null){
			// Finds the USE_LANGUAGE code in the language code array and sets that index as the
			// page's content language; an unmatched or null code leaves the page's language as it
			// was.
			String [] langCodes = MyApplication.getAppContext().getResources().getStringArray(R.array.pref_ocr_lang_tess_codes);
			int oldLangIndex = -1;
			String oldtessOcrLangCode = mLanguage;
			for(int iLang = 0; iLang < langCodes.length; ++iLang){
				if(langCodes[iLang].equals(oldtessOcrLangCode)){
					oldLangIndex = iLang;
					break;
				}
			}
			if(oldLangIndex >= 0){
				mPage.setRecognizedContentLang(CommonPreferences.OCRLanguage.fromIndex(oldLangIndex));
			}
        }
    }

	/**
	 * Fills the parallel language and page-ID arrays whose size the caller takes from
	 * getPageCount. A single page fills index 0 only, with "eng" when the page has no valid
	 * language index. In document mode, when the arrays are longer than mlPageIDs, every page of
	 * the document is listed in cursor order; otherwise the first nKnownPages listed IDs are used.
	 */
	private void FillLandAndPageIDsArrays(String [] languages, final long[]    pageIDs){
		String [] lngTessCodes = MyApplication.getAppContext().getResources().getStringArray(R.array.pref_ocr_lang_tess_codes);

		if(!mRecognizeDocument){
			if(mPage != null){
				CommonPreferences.OCRLanguage ocrLanguage = mPage.getRecognizedContentLang();
				String tessOcrLang = "eng";
				if(ocrLanguage != null && lngTessCodes != null){
					int tessLangIndex = ocrLanguage.getIndex();
					if(tessLangIndex >= 0 && tessLangIndex < lngTessCodes.length){
						tessOcrLang = lngTessCodes[tessLangIndex];
					}
				}
				languages[0] = tessOcrLang;
				pageIDs[0] = mPage.getId();
			}else{
				languages[0] = "eng";
				pageIDs[0] = -1;
			}
		}else{
			if(mlPageIDs != null){
				DocumentModel docModel= new DocumentModel();

				int nKnownPages = Math.min(mlPageIDs.length, pageIDs.length);
				// For example, a document of 6 pages with 4 listed IDs gives arrays of 6, so all 6
				// pages are read from the cursor instead of the list.
				boolean bEnumerateDocument = (pageIDs.length != nKnownPages && mlPageIDs.length != 0);
				if(bEnumerateDocument){
					long nDocID = docModel.getPage(mlPageIDs[0]).getDocument().getId();
					Cursor pagesCursor = docModel.getPageList(nDocID);
					pagesCursor.getCount();
					boolean bIsPages = pagesCursor.moveToFirst();
					int iPage = 0;
					while (bIsPages) {
						long nPageID = pagesCursor.getLong(pagesCursor.getColumnIndex("_id"));

						pageIDs[iPage] = nPageID;
						PageProperties page = docModel.getPage(nPageID);
						int tessLangIndex = -1;
						String tessOcrLang = "eng";
						if(page != null) {
							CommonPreferences.OCRLanguage ocrLanguage = page.getRecognizedContentLang();

							if (ocrLanguage != null && lngTessCodes != null) {
								tessLangIndex = ocrLanguage.getIndex();
							}
							if (tessLangIndex >= 0 && tessLangIndex < lngTessCodes.length) {
								tessOcrLang = lngTessCodes[tessLangIndex];
							}
						}
						languages[iPage] = tessOcrLang;
						bIsPages = pagesCursor.moveToNext();
						iPage++;
						// Stops at the array length, so a cursor with more rows than getPageCount
						// reported cannot write past the end.
						if(iPage >= pageIDs.length){
							break;
						}
					}
					pagesCursor.close();
				}else {
					for (int iPage = 0; iPage < nKnownPages; ++iPage) {
						PageProperties page = docModel.getPage(mlPageIDs[iPage]);
						if(page != null) {
							int tessLangIndex = -1;  //use english
							String tessOcrLang = "eng";

							CommonPreferences.OCRLanguage ocrLanguage = page.getRecognizedContentLang();

							if (ocrLanguage != null && lngTessCodes != null) {
								tessLangIndex = ocrLanguage.getIndex();
							}

							if (tessLangIndex >= 0 && tessLangIndex < lngTessCodes.length) {
								tessOcrLang = lngTessCodes[tessLangIndex];
							}
							languages[iPage] = tessOcrLang;
						}else{
							languages[iPage] = "eng";
						}
						pageIDs[iPage] = mlPageIDs[iPage];
					}
				}
			}else{
				// With no page list every entry is a placeholder: ID -1 and "eng".
				for (int iPage = 0; iPage < pageIDs.length; ++iPage) {
					languages[iPage] = "eng";
					pageIDs[iPage] = -1;
				}
			}
		}
	}

	/**
	 * Get bitmap from the model and load it into an imageview
	 */
	private void startPageImageLoad() {
		if(mInBackGround) {
			return;
		}
		
		// Starts the chain; the image is read off the UI thread and onPostExecute moves on to
		// decoding.
		new GetRawImageAsyncTask().execute(mPage.getId());
	}

	/**
	 * Detect regions in page and draw the borders
	 */
	private void startRegionDetection() {
		if(mInBackGround) {
			return;
		}
		
		// Without a thresholded bitmap there is nothing to detect, and the chain stops here.
		if(mBitmapForRectification != null) {
	    	new GetRegionsAsyncTask().execute(mBitmapForRectification);
		}
	}

	/**
	 * OCR the page and receive feedback in a callback
	 */
	private void startOCR() {
 		// The timeout is set before any other check; it is removed on cancel, on moving to the
 		// background, or when the final progress callback arrives.
 		mTimeoutPassed = false;
		setTimeoutTask();
		if(mInBackGround) {
			return;
		}
		
		System.gc();
		
		if (mCancelled) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
			return;
		}
		mImageView.post(new Runnable() {
			@Override
			public void run() {
				if (mTextView != null) mTextView.setText(R.string.loading_ocr_engine);
			}
		});
		mFirstProgress = true;
		mFirstAnimation = true;
		// A local copy is needed for the validity check, because the field is cleared right after
		// the executor takes the bitmap.
		Bitmap bitmap = mBigBitmap;
		mOcrPageExecutor = new OcrExecutor(
				mPage,
				mBigBitmap,
				mPageRegions,
				this,
				this.getActivity(),
				mLanguage, mScale, mRegionTypes);

		mBigBitmap = null;
        mOcrStarted = true;
		// Starts only with a bitmap that is present, not recycled and has a config; a missing
		// bitmap or any throwable from start shows the failure message and leaves the activity
		// open.
		try {
			if (bitmap != null && !bitmap.isRecycled() && bitmap.getConfig() != null) {
				mOcrPageExecutor.start();
			} else {
				abortOnBadImage();
			}
		} catch (Throwable e) {
			abortOnBadImage();
		}
	}

	private void abortOnBadImage() {
		mProgressBar.setVisibility(View.GONE);
		if (mImageView != null) {
			mImageView.post(new Runnable() {
				@Override
				public void run() {
					if (mTextView != null) mTextView.setText(R.string.can_not_recognize_document);
				}
			});
		}
	}

	/**
	 * Returns the image's orientation value, which DetectOrientationTask adds to its result as
	 * quarter turns.
	 */
	private int imageSipOrientation() {
		return mImage.getSize().getOrientation().getValue();
	}

	/**
	 * Show threshold results in the imageview
	 */
	private void startThresholding() {
		if(mInBackGround) {
			return;
		}
		
		// Builds the animation bitmap and makes the big bitmap the threshold input.
		createSmallerBitmaps(mBigBitmap); 
		
    	mImageView.setImageBitmap(mAnimationBitmap);

        // Restored results take the redraw path: draw regions and word boxes, report the result
        // and write or continue; otherwise the page is thresholded at full size.
        if(mPageRegions != null && mPageRegions.size() > 0 && mOcrResults != null){
    		drawRegions(mAnimationBitmap);
    		drawAnimationRects();

    		// While more document pages follow, the view-text button stays hidden and the next
    		// page is started below instead.
    		if(!willContinueOcrDocument()){
	    		mProgressBar.setVisibility(View.INVISIBLE);
            	mCancelButton.setVisibility(View.GONE);
            	mToBackgroundButton.setVisibility(View.GONE);
            	mViewTextButton.setVisibility(View.VISIBLE);

            	mViewTextButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Activity activity = getActivity();

						Intent intent = new Intent(activity, PageOcrResultsActivity.class);
						intent.putStringArrayListExtra("ocr text results", mOcrResults.getText());
						putIntentLanguagesAndPageIDs(intent);

						Intent oldActivityIntent = activity != null ? activity.getIntent() : null;
						if(oldActivityIntent != null) {
							String documentName = oldActivityIntent.getStringExtra("doc_name");
							// A single page gets its index appended to the document name when the
							// index is above 0, so "Book" with index 3 becomes "Book_3".
							if(! mRecognizeDocument) {
								int iPageWithinDoc = oldActivityIntent.getIntExtra("page_idx_within_doc", -1);
								if(iPageWithinDoc > 0){
									documentName += "_" + String.valueOf(iPageWithinDoc);
								}
							}
							intent.putExtra(DOCUMENT_OR_PAGE_NAME, documentName);
						}
						startActivityForResult(intent, OCR_VIEW_RESULTS);
					}
				});
            	mTextView.setText(R.string.ocr_done);
    		}
    		// The caller's result is refreshed after every page, so finishing at any point still
    		// returns the latest text.
    		Intent intent = new Intent();
    		intent.putExtra(RECOGNIZED_TEXT, mOcrResults.toString());
    		intent.putExtra(RECOGNIZED_DATA_UUID, mOcrResults.getUUID().toString());
    		intent.putExtra(IS_BACKGROUND_RECOGNITION, false);
    		if (mRecognizeDocument) {
    			intent.putExtra("RECOGNIZE_DOCUMENT", true);
    		}
			Activity activity = getActivity();
			if (activity != null) {
				Intent currentIntent = activity.getIntent();
				if (currentIntent != null) {
					intent.putExtra("OCR_CONTEXT_MODE", currentIntent.getIntExtra("OCR_CONTEXT_MODE", 1));
				}
			}
    		getActivity().setResult(Activity.RESULT_OK, intent);
			writePageResultsToDatabaseAndContinueWithNextPage();
        }else {
        	// Target size equals the source size, so the native step does not shrink the image;
        	// preview is off and the listener is this fragment.
        	mThresholdTask = new ThresholdAsync(mBitmapForRectification,
        			mBitmapForRectification.getWidth(),
        			mBitmapForRectification.getHeight(),
					false,
					4, this);
        	mThresholdTask.execute();
        }
	}

	/**
	 * True while the current page is not the last: with 3 IDs it is true at index 1 (2 < 3) and
	 * false at index 2; mlPageIDs must be non-null in document mode.
	 */
	protected boolean willContinueOcrDocument() {
		return mRecognizeDocument && ((mRecognizedPages+1) < mlPageIDs.length);
	}

	/**
	 * Writes the current page first; in document mode the index is incremented even when no page
	 * is left. Returns true when a next page was set up and its load started, false for a single
	 * page or after the last page.
	 */
	protected boolean writePageResultsToDatabaseAndContinueWithNextPage() {
		writePageResults();
		if(mRecognizeDocument && (++mRecognizedPages) < mlPageIDs.length){
			constructCurrentPage();
            mProgressBar.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);
            boolean bSingleMode = true;
        	Activity activity = getActivity();
        	if(activity != null) {
    			Intent intent = activity.getIntent();
    			if (intent != null) {
    				bSingleMode = intent.getIntExtra("OCR_CONTEXT_MODE", 1) == 1;
    			}
    		}
            // Shows the background button again according to the mode, since the finished page may
            // have hidden it.
            mToBackgroundButton.setVisibility(bSingleMode ? View.VISIBLE : View.GONE);
            mViewTextButton.setVisibility(View.GONE);

            // Clearing mOcrResults and the regions makes startThresholding take the full path for
            // the new page instead of the restored-results path.
            initMembersWithoutDocumentRecognitionData();
            startPageImageLoad();
			return true;
		}
		return false;
	}

    private void putIntentLanguagesAndPageIDs(Intent intent){
    	// Both arrays share one size so FillLandAndPageIDsArrays can fill them index by index.
    	int pageCount = getPageCount();
        String [] languges = new String[pageCount];
        long [] pageIDs = new long[pageCount];
        FillLandAndPageIDsArrays(languges, pageIDs);
        intent.putExtra("OCR_RESULTS_PAGE_LANGUAGES", languges);
        intent.putExtra("OCR_RESULTS_PAGE_IDS", pageIDs);
    }

	/**
	 * Returns 1 without a page list; in document mode it counts the rows of the document's page
	 * list and falls back to the list length when that count is 0 or less.
	 */
	private int getPageCount() {
		int pageCount = 1;
		if(mlPageIDs != null && mlPageIDs.length > 0){
			if( mRecognizeDocument) {
				DocumentModel docModel = new DocumentModel();
				long nDocID = docModel.getPage(mlPageIDs[0]).getDocument().getId();
				Cursor pagesCursor = docModel.getPageList(nDocID);
				pageCount = pagesCursor.getCount();
				if(pageCount <= 0){
					pageCount = mlPageIDs.length >= 1 ? mlPageIDs.length : 1;
				}
			}else{
				pageCount = mlPageIDs.length >= 1 ? mlPageIDs.length : 1;
			}
		}
		return pageCount;
	}

	private void initMembersWithoutDocumentRecognitionData() {
		mAnimationRects = new ArrayList<Rect>();
		
		mPageRegions = null;
		mRegionTypes = null;
		mOcrResults = null;
		mImage = null;
		mBigBitmap = null;
		mBitmapForRectification = null;
		mAnimationBitmap = null;
		mBitmap = null;
		mOcrPageExecutor = null;
		
		mRoiScaleX = 0;
		mRoiScaleY = 0;
		
		mFirstAnimation = true;
		mFirstProgress = true;
		mInBackGround = false;
		mScale = 1.0;
	}

    /**
     * Stores the text on mPage and in the model; nothing is written when there are no results, the
     * UUID string is empty, or there is no page ID. The page's language is passed only when the
     * page has a document, otherwise UNDEFINED.
     */
    private void writePageResults() {
        if(mOcrResults != null) {
            String text = mOcrResults.toString();
            String uuid = mOcrResults.getUUID().toString();
            if(text != null && uuid != null && uuid.length() > 0){

                long nPageId = -1;
                DocumentModel model = new DocumentModel();

                if(mPage != null) {
                    nPageId = mPage.getId();
                    mPage.setRecognizedContent(text != null ? text : "");
                }

                if(nPageId != -1) {
                	CommonPreferences.OCRLanguage tessOcrCode = CommonPreferences.OCRLanguage.UNDEFINED;
                    if (mPage != null) {
                        if(mPage.getDocument() != null){
                            tessOcrCode = mPage.getRecognizedContentLang();
                        }
                    }
                    model.setPageRecognizedContent(nPageId, text != null ? text : "", tessOcrCode);
                }
            }
        }
    }

	
	/**
	 * After MAX_TIME_FOR_OCR the task shows a dialog: cancelling abandons the page through
	 * cancelOCR, and continuing posts the same runnable again for another two minutes. With no
	 * activity attached it simply posts itself again.
	 */
	private void setTimeoutTask() {
		mTimeOutTask = new Runnable() {
			// Captured when the task is created; cancelOCR reads doc_num_pages from this captured
			// intent.
			final Activity activity = getActivity();
			final Intent intent = ((activity != null) ? activity.getIntent() : null);
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity != null) {
					final Runnable thisTask = this;
					mTimeoutAlertDialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.ocr_taking_too_long)
						.setMessage(R.string.ask_for_cancel_page_ocr)		
						.setPositiveButton(R.string.cancel_OCR, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cancelOCR();
								mTimeoutAlertDialog = null;
							}
						})
						.setNegativeButton(R.string.continue_page_ocr, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (mHandler != null) { // Re-post the task. 
									mHandler.postDelayed(thisTask, MAX_TIME_FOR_OCR);
								}
								mTimeoutAlertDialog = null;
							}
						})
						.show();
				} else { //Re-post the task.
					if (mHandler != null) {
						mHandler.postDelayed(this, MAX_TIME_FOR_OCR);
					}
					mTimeoutAlertDialog = null;
				}
			}

				// Sets mTimeoutPassed first so a later abort callback (-2) from the cancelled
				// executor is ignored.
				private void cancelOCR() {
					//Stop OCR: Similar to one of OCR's routines. The following will be done:
					//cancel the task.
					//write empty results for the page.
					//move on to the next page or to tell the main app that we are done (failure).
					mTimeoutPassed = true;
					mCanNotRecognizePagesCount++;
					// Stays -1 outside document mode or when the extra is missing, so in those
					// cases only the single-page test below can end the run.
					int pageCount = -1;
					if(mRecognizeDocument && (intent != null)) {
						pageCount = intent.getIntExtra("doc_num_pages",  -1);
					} //else = -1

					if (mOcrPageExecutor != null) {
						mOcrPageExecutor.cancel();
					}
					
					long nPageId = -1;
					if(mRecognizeDocument ){
						if( (mlPageIDs != null) && (mlPageIDs.length > mRecognizedPages) ) {
							nPageId = mlPageIDs[mRecognizedPages];
						}
					}else{
						if(mPage != null) {
							nPageId = mPage.getId();
						}
					}
					// Empty results with a new UUID; they are saved for a valid page only when the
					// user has not cancelled and no results file exists yet.
					OcrResults ocrResults = new OcrResults();
					ocrResults.setIsTitle(false);
					ocrResults.setPageID(nPageId);
					ocrResults.setUUID(UUID.randomUUID());
					ocrResults.setInited(true);
					Activity activity = getActivity();
					if (nPageId >= 0 && !mCancelled && ocrResults.getFilePath() == null)
						ocrResults.save(activity);

					// If the page would not be recognized and we have more than one page,
					// we will skip this page and continue with next one.
					if( ((pageCount == 1) || (mCanNotRecognizePagesCount == pageCount)) || !mRecognizeDocument){
						// Tell the user that the page could not be recognized.
						if(mRecognizeDocument) {
							mTextView.setText(R.string.can_not_recognize_document);
						}else{
							mTextView.setText(R.string.can_not_recognize_page);
						}
						// Outside single mode the empty result is returned at once; in single mode
						// the background button becomes a Back button that returns the empty
						// result.
						boolean bReturnImmediatelly = false;
						if(activity != null) {
							Intent intent = activity.getIntent();
							if (intent != null) {
								int nOcrMode = intent.getIntExtra("OCR_CONTEXT_MODE", 1);
								bReturnImmediatelly = nOcrMode != 1;
							}
						}
						if(bReturnImmediatelly){
							setEmptyResult(ocrResults.getUUID().toString());
							if(activity != null) {
								activity.finish();
							}
							return;
						}
						mCancelButton.setVisibility(View.GONE);
						mToBackgroundButton.setText(R.string.btn_back);
						final OcrResults frOcrResult = ocrResults;
						mToBackgroundButton.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										setEmptyResult(frOcrResult.getUUID().toString());
										Activity finishActivity = getActivity();
										if(finishActivity != null){
											finishActivity.finish();
										}
									}
								});
					}else{
						if(activity != null) {
							Toast.makeText(activity, R.string.can_not_recognize_page, Toast.LENGTH_LONG).show();
						}
						// Feeds the empty results in as a finished page (-1), so the normal
						// completion path writes empty text and moves to the next page.
						onOcrProgressValue(-1, -1, -1, -1, -1, -1, ocrResults);
					}
					// Cleared because this run is not posted again; the completion path checks the
					// field before removing callbacks.
					mTimeOutTask = null;
				}
		};
		mHandler.postDelayed(mTimeOutTask, MAX_TIME_FOR_OCR);
	}

	/**
	 * Reports success with empty text and the given UUID; a null UUID becomes an empty string.
	 */
	private void setEmptyResult(String stringUUID) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		if(stringUUID == null){
			stringUUID = new String();
		}
		Intent intent = new Intent();
		intent.putExtra(RECOGNIZED_TEXT, "");
		intent.putExtra(RECOGNIZED_DATA_UUID, stringUUID);
		intent.putExtra(IS_BACKGROUND_RECOGNITION, false);
		Intent currentIntent = activity.getIntent();
		int modeOCR = currentIntent.getIntExtra("OCR_CONTEXT_MODE", 1);
		if (currentIntent != null) {
			intent.putExtra("OCR_CONTEXT_MODE", modeOCR);
		}
		if (mRecognizeDocument) {
			intent.putExtra("RECOGNIZE_DOCUMENT", true);
		}
		getActivity().setResult(Activity.RESULT_OK, intent);
	}

	/**
	 * One type code per entry of mPageRegions, in the same order; GetRegionsAsyncTask fills it and
	 * OcrExecutor receives it.
	 */
	private int[] mRegionTypes;

    /**
     * Runs on the UI thread for each recognized word. The box arrives in big-bitmap coordinates
     * and is divided by the scale to the animation bitmap: with a 2000-pixel-wide big bitmap and a
     * 500-pixel animation bitmap, scaleX is 4, so x 400..799 tints columns 100..199.
     */
    class OcrAnimator implements Runnable {
		int mLeft;
		int mRight;
		int mTop;
		int mBottom;
		int mPercent;
		int mRegion;

		OcrAnimator(int region, int percent, int left, int top, int right, int bottom) {
			mLeft = left;
			mRight = right;
			mTop = top;
			mBottom = bottom;
			mRegion = region;
			mPercent = percent;
		}

		@Override
		public void run() {
			// The box is stored before the bitmap checks, so drawAnimationRects can still replay
			// it when the bitmap is unusable now.
			if (mAnimationRects == null) {
				return;
			}
			
			mAnimationRects.add(new Rect(mLeft, mTop, mRight, mBottom));
			
			// The first word replaces the indeterminate bar as the progress display.
			if (mFirstAnimation == true) {
				mProgressBar.setVisibility(View.INVISIBLE);
				mFirstAnimation = false;
			}			
			
			if (mAnimationBitmap == null || mAnimationBitmap.getHeight() == 0 || mAnimationBitmap.getWidth() == 0 || mAnimationBitmap.isRecycled() || !mAnimationBitmap.isMutable()) {
				return;
			}
			
			double scaleX = (double)mBigBitmapWidth/(double)mAnimationBitmap.getWidth();
			double scaleY = (double)mBigBitmapHeight/(double)mAnimationBitmap.getHeight();
			
			int startX = Math.max(0, (int)(((double)mLeft) / scaleX));
			int endX = Math.min(mAnimationBitmap.getWidth()-1, (int)(((double)mRight) / scaleX));
			int startY = Math.max(0, (int)(((double)mTop) / scaleY));
			int endY = Math.min(mAnimationBitmap.getHeight()-1, (int)(((double)mBottom) / scaleY));
			
			for (int x = startX; x <= endX; x++) {
				for (int y = startY; y <= endY; y++) {
					int pxlColor = mAnimationBitmap.getPixel(x, y); 
					int r = Color.red(pxlColor);
					int g = Color.green(pxlColor);
					int b = Color.blue(pxlColor);
					
					// Compound assignment truncates back to int, so every channel stays within
					// 0..255.
					r *= ANIMATION_RED;
					g *= ANIMATION_GREEN;
					b *= ANIMATION_BLUE;
					
					int newCol = Color.argb(255, r, g, b);
					
					mAnimationBitmap.setPixel(x, y, newCol);
				}
			}

	    	mImageView.setImageBitmap(mAnimationBitmap);
		}
	}

	/**
	 * Three cases by resultNum: -2 aborts, -1 reports a finished page with its results, and any
	 * other value reports a word within region regionID. UI changes are posted through mImageView;
	 * the method is synchronized so callbacks do not interleave.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public synchronized void onOcrProgressValue(int regionID, int resultNum, 
	        int left, int top, int right, int bottom, final OcrResults ocrResults) {
		if (mFirstProgress == true) {
			mFirstProgress = false;

			mImageView.post(new Runnable() {
				@Override
				public void run() {
					if (mTextView != null) mTextView.setText(R.string.performing_ocr);
				}
			});
		}

		// An abort that follows a timeout cancel is ignored, because cancelOCR has already
		// produced the result; otherwise any open dialog is closed, non-single mode reports
		// RESULT_CANCELED, and the activity finishes.
		if (resultNum == -2) {
			if(mTimeoutPassed){
				return;
			}
			mImageView.post(new Runnable() {
				@Override
				public void run() {
					if(mTimeoutAlertDialog != null) {
						mTimeoutAlertDialog.dismiss();
						mTimeoutAlertDialog = null;
					}
					Activity activity = getActivity();
					if(activity != null) {
						Intent intent = activity.getIntent();
						if (intent != null) {
							boolean bSingleMode = intent.getIntExtra("OCR_CONTEXT_MODE", 1) == 1;
							boolean bReturnImmediatelly = !bSingleMode;
							if (bReturnImmediatelly) {
								Intent newIntent = new Intent();
								newIntent.putExtra(IS_BACKGROUND_RECOGNITION, false);
								int modeOCR = 1;
								if (activity != null) {
									modeOCR = intent.getIntExtra("OCR_CONTEXT_MODE", 1);
									newIntent.putExtra("OCR_CONTEXT_MODE", modeOCR);
								}
								if (mRecognizeDocument) {
									newIntent.putExtra("RECOGNIZE_DOCUMENT", true);
								}
								getActivity().setResult(Activity.RESULT_CANCELED, newIntent);
							}
						}
						activity.finish();
					}
				}
			});
		} else	if (resultNum == -1) {
			// The page is done, so the pending timeout is removed.
			if(mTimeOutTask != null){
				mHandler.removeCallbacks(mTimeOutTask);
				mTimeOutTask = null;
			}
			mOcrResults = ocrResults;
			boolean bNotSingleMode = false;
			int modeOCR = 1;
			Activity activity = getActivity();
			if(activity != null) {
				Intent intent = activity.getIntent();
				if (intent != null) {
					modeOCR = intent.getIntExtra("OCR_CONTEXT_MODE", 1);
					bNotSingleMode = modeOCR != 1;
				}
			}

			// Outside single mode, after the last page, the result goes straight back to the
			// caller and the activity finishes; results are written to the model only in document
			// mode here.
			if(bNotSingleMode && !willContinueOcrDocument()) {
				Intent newIntent = new Intent();
				newIntent.putExtra(RECOGNIZED_TEXT, mOcrResults.toString());
				newIntent.putExtra(RECOGNIZED_DATA_UUID, mOcrResults.getUUID().toString());
				newIntent.putExtra(IS_BACKGROUND_RECOGNITION, false);
				if (activity != null && activity.getIntent() != null) {
					newIntent.putExtra("OCR_CONTEXT_MODE", modeOCR);
				}
				if(mRecognizeDocument){
					newIntent.putExtra("RECOGNIZE_DOCUMENT", true);
					writePageResults();
				}
				getActivity().setResult(Activity.RESULT_OK, newIntent);

                mOcrStarted = false;

				mImageView.post(new Runnable() {
					@Override
					public void run() {
						if(mTimeoutAlertDialog != null) {
							mTimeoutAlertDialog.dismiss();
							mTimeoutAlertDialog = null;
						}
						activity.finish();
					}
				});
				return;
			}

			final int nOcrMode = modeOCR;
			final boolean bReturnImmediatelly = bNotSingleMode;

			mImageView.post(new Runnable() {
				@Override
				public void run() {
					if(mTimeoutAlertDialog != null) {
						mTimeoutAlertDialog.dismiss();
						mTimeoutAlertDialog = null;
					}
					Intent intent = null;
					// After the last page or a single page, this enables the view-text button and
					// prepares the results-viewer intent.
					if(!willContinueOcrDocument()) {
						mCancelButton.setVisibility(View.GONE);
						mToBackgroundButton.setVisibility(View.GONE);
						mViewTextButton.setVisibility(View.VISIBLE);
						mViewTextButton.setFocusable(true);
						mViewTextButton.setClickable(true);
						mViewTextButton.setActivated(true);

						// Keeps the failure message set by cancelOCR instead of overwriting it
						// with the done message.
						if(!(mTextView.getText().equals(getString(R.string.can_not_recognize_document)))) {
							mTextView.setText(R.string.ocr_done);
						}

						final Activity activity = getActivity();
						if (activity == null)
							return;

						intent = new Intent(activity, PageOcrResultsActivity.class);

						// For a document other than a one-page list, texts come from each page's
						// saved results file, with an empty line between pages but not after the
						// last: pages A (two lines) and B (one line) give A1, A2, "", B1. Pages
						// without a file contribute nothing.
						if ( mRecognizeDocument && ((mlPageIDs == null) || (mlPageIDs.length != 1)) ){
							DocumentModel docModel = new DocumentModel();

							Intent activityIntent = activity.getIntent();
							if (activityIntent == null){
								return;
							}
							long nDocID = activityIntent.getLongExtra("doc_id", -1);

							if ( nDocID < 0 ){
                                return;
							}

							List<Long> arrPageIDs = new ArrayList<Long>();
							Cursor pagesCursor = docModel.getPageList(nDocID);
							ArrayList<String> arrResultTexts = new ArrayList<String>();
							for(boolean bIsPages = pagesCursor.moveToFirst(); bIsPages; bIsPages = pagesCursor.moveToNext()) {
								long nPageID = pagesCursor.getLong(pagesCursor.getColumnIndex("_id"));
								OcrResults ocrResults = new OcrResults();
								ocrResults.setIsTitle(false);
								ocrResults.setPageID(nPageID);
								arrPageIDs.add(nPageID);
								if (ocrResults.getFilePath() != null) {
									ocrResults.load(activity);
									List<String> pageList = ocrResults.getText();
									arrResultTexts.addAll(pageList);
									if(!pagesCursor.isLast()){
										arrResultTexts.add("");
									}
								}
							}
							intent.putStringArrayListExtra("ocr text results", arrResultTexts);
							//update mlPageIDs if needed
							if(arrPageIDs.size() > mlPageIDs.length ){
								mlPageIDs = new long[arrPageIDs.size()];
								for(int iIdx = 0; iIdx < arrPageIDs.size(); ++iIdx){
									mlPageIDs[iIdx] = arrPageIDs.get(iIdx);
								}
							}

						}else{
							intent.putStringArrayListExtra("ocr text results",mOcrResults.getText());
						}

						putIntentLanguagesAndPageIDs(intent);

						Intent oldActivityIntent = activity != null ? activity.getIntent() : null;
						if(oldActivityIntent != null) {
							String documentName = oldActivityIntent.getStringExtra("doc_name");
							if(! mRecognizeDocument) {
								int iPageWithinDoc = oldActivityIntent.getIntExtra("page_idx_within_doc", -1);
								if(iPageWithinDoc > 0){
									documentName += "_" + String.valueOf(iPageWithinDoc);
								}
							}
							intent.putExtra(DOCUMENT_OR_PAGE_NAME, documentName);
						}
					}
					
					// The caller's result is set after every finished page, not only the last.
					Intent newIntent = new Intent();
					newIntent.putExtra(RECOGNIZED_TEXT, mOcrResults.toString());
					newIntent.putExtra(RECOGNIZED_DATA_UUID, mOcrResults.getUUID().toString());
					newIntent.putExtra(IS_BACKGROUND_RECOGNITION, false);
					Activity activity = getActivity();
					if (activity != null) {
						if (activity.getIntent() != null) {
							newIntent.putExtra("OCR_CONTEXT_MODE", nOcrMode);
						}
						if (mRecognizeDocument) {
							newIntent.putExtra("RECOGNIZE_DOCUMENT", true);
						}
						activity.setResult(Activity.RESULT_OK, newIntent);


                        mOcrStarted = false;

                        // goto next page or write phase, if the case
                        if(!writePageResultsToDatabaseAndContinueWithNextPage()) {

                            if (bReturnImmediatelly) {
                                activity.finish();
                            }
                        }
					} else {
						mOcrStarted = false;
					}

					// The intent is non-null only after the last page; single mode then opens the
					// results viewer and finishes when it returns.
					if(intent != null) {
						startActivityForResult(intent, OCR_VIEW_RESULTS);
					}
				}
			});
		} else {
			// Word coordinates are made absolute horizontally by adding the region's left edge,
			// while top and bottom are used unchanged. postOnAnimation, available above API 15,
			// runs the tint with the next frame.
			if (regionID >= 0 && regionID < mPageRegions.size()) {
				Rect region = mPageRegions.get(regionID);
				if (Build.VERSION.SDK_INT > 15) {
					mImageView.postOnAnimation(new OcrAnimator(regionID, resultNum, region.left+left, top, region.left+right, bottom));
				} else {
					mImageView.post(new OcrAnimator(regionID, resultNum, region.left+left, top, region.left+right, bottom));
				}
			}
		}
	}

	/**
	 * Maps each region from big-bitmap to animation-bitmap coordinates with rounding and clamping,
	 * then draws a two-pixel blue border using the line and its outer neighbour. With a scale of
	 * 4, a left edge of 401 gives 100.25 + 0.5, truncated to 100.
	 */
	private void drawRegions(final Bitmap bitmap) {
		if (bitmap.isRecycled() || bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0 || !bitmap.isMutable()) {
			return;
		}
		
        int maxH = bitmap.getHeight() - 1;
        int maxW = bitmap.getWidth() - 1;
        int maxW2 = mAnimationBitmap.getWidth() - 1;
        int maxH2 = mAnimationBitmap.getHeight() - 1;
		for (int i=0; i<mPageRegions.size(); ++i) {
			Rect region = mPageRegions.get(i);
			Rect region2 = new Rect();
			double scaleX = (double)mBigBitmapWidth/(double)mAnimationBitmap.getWidth();
			double scaleY = (double)mBigBitmapHeight/(double)mAnimationBitmap.getHeight();

            region2.left = Math.min(Math.max((int)((region.left)/scaleX + 0.5),0), maxW2);
			region2.right = Math.min(Math.max((int)((region.right)/scaleX + 0.5),0), maxW2);
			region2.top = Math.min(Math.max((int)((region.top)/scaleY + 0.5),0), maxH2);
			region2.bottom = Math.min(Math.max((int)((region.bottom)/scaleY + 0.5),0), maxH2);
			for (int x=region2.left; x<=region2.right; ++x) {
			    bitmap.setPixel(x, region2.top, Color.BLUE);
                bitmap.setPixel(x, Math.max(0, region2.top - 1), Color.BLUE);
                bitmap.setPixel(x, region2.bottom, Color.BLUE);
                bitmap.setPixel(x, Math.min(region2.bottom+1, maxH), Color.BLUE);
			}
			for (int y=region2.top; y<=region2.bottom; ++y) {
				bitmap.setPixel(region2.left, y, Color.BLUE);
				bitmap.setPixel(Math.max(0, region2.left - 1), y, Color.BLUE);
				bitmap.setPixel(region2.right, y, Color.BLUE);
				bitmap.setPixel(Math.min(region2.right + 1, maxW), y, Color.BLUE);
			}
		}
		mImageView.setImageBitmap(bitmap);
	}
	
	/**
	 * Tints every stored word box again, as OcrAnimator does one at a time; used when results are
	 * restored onto a new animation bitmap.
	 */
	private void drawAnimationRects() {
		if (mAnimationBitmap == null || mAnimationBitmap.getHeight() == 0 || mAnimationBitmap.getWidth() == 0 || !mAnimationBitmap.isMutable() || mAnimationBitmap.isRecycled()) {
			return;
		}
		
		double scaleX = (double)mBigBitmapWidth/(double)mAnimationBitmap.getWidth();
		double scaleY = (double)mBigBitmapHeight/(double)mAnimationBitmap.getHeight();
		
		for (Rect rect : mAnimationRects) {
			int startX = Math.max(0, (int)(((double)rect.left) / scaleX));
			int endX = Math.min(mAnimationBitmap.getWidth()-1, (int)(((double)rect.right) / scaleX));
			int startY = Math.max(0, (int)(((double)rect.top) / scaleY));				
			int endY = Math.min(mAnimationBitmap.getHeight()-1, (int)(((double)rect.bottom) / scaleY));				
		
			for (int x = startX; x <= endX; x++) {
				for (int y = startY; y <= endY; y++) {
					int pxlColor = mAnimationBitmap.getPixel(x, y); 
					int r = Color.red(pxlColor);
					int g = Color.green(pxlColor);
					int b = Color.blue(pxlColor);

					r *= ANIMATION_RED;
					g *= ANIMATION_GREEN;
					b *= ANIMATION_BLUE;
					
					int newCol = Color.argb(255, r, g, b);
					mAnimationBitmap.setPixel(x, y, newCol);
				}
			}
		}
		
		mImageView.setImageBitmap(mAnimationBitmap);
	}
	
	/**
	 * Fits the bitmap to the view with its long side along the view's long side, keeping its
	 * aspect ratio. For a 1080x1920 view and a 2000x3000 bitmap, 1.5 < 1.78, so the width is 1080
	 * and the height 1620.
	 */
	private void createSmallerBitmaps(final Bitmap bitmap) {
		int sourceWidth = bitmap.getWidth();
		int sourceHeight = bitmap.getHeight();

		mRoiScaleX = 1.0;
		mRoiScaleY = 1.0;
		
		// The full bitmap itself is the threshold input, which is why both ROI scales are 1.0.
		mBitmapForRectification = bitmap; 

		getActivity().getWindowManager().getDefaultDisplay(); 
		float actualWidth = (float)mImageView.getWidth(); 
		float actualHeight = (float)mImageView.getHeight();
		
		float bigSide = Math.max(actualWidth, actualHeight);
		float smallSide = Math.min(actualWidth, actualHeight);
		float bitmapSideL = Math.max((float)sourceWidth, (float)sourceHeight);
		float bitmapSideS = Math.min((float)sourceWidth, (float)sourceHeight);
		 
		int desiredWidth = 1;
		int desiredHeight = 1;
		if (sourceWidth < sourceHeight) {
			if ((double)bitmapSideL / bitmapSideS < (double)bigSide / smallSide) {
				desiredWidth = (int)smallSide;
				desiredHeight = (int)	((double)smallSide * bitmapSideL / bitmapSideS);
			} else {
				desiredWidth = (int)	((double)bigSide * bitmapSideS / bitmapSideL);
				desiredHeight = (int)bigSide;
			}
		} else {
			if ((double)bitmapSideL / bitmapSideS < (double)bigSide / smallSide) {
				desiredWidth = (int)	((double)smallSide * bitmapSideL / bitmapSideS);
				desiredHeight = (int)smallSide;
			} else {
				desiredWidth = (int)bigSide;
				desiredHeight = (int)	((double)bigSide * bitmapSideS / bitmapSideL);
			}
		}

		// A zero-sized source gives a 1x1 placeholder instead of a scaled copy.
		if (bitmap == null || bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0) {
			mAnimationBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			mAnimationBitmap = Bitmap.createScaledBitmap(bitmap, Math.max(desiredWidth,1), Math.max(desiredHeight,1), true);
		}
		
		// make sure the animation bitmap is a mutable copy
		if ((mAnimationBitmap == bitmap) || (mAnimationBitmap.isMutable() == false)) {
			mAnimationBitmap = bitmap.copy(bitmap.getConfig(), true);
			if (mAnimationBitmap == null) {
				mAnimationBitmap = bitmap;
			}
		}
	}
	
	/**
	 * Reads the cropped image on a worker thread and also stores it in mImage, which the decoding
	 * and orientation steps read directly.
	 */
	private class GetRawImageAsyncTask extends AsyncTask<Long, Void, Image> {

		@Override
		protected void onPreExecute() {
			mTextView.setText(R.string.loading_image);
			super.onPreExecute();
		}
		
		@Override
		protected Image doInBackground(Long ... arg0) {
			Long pageID = arg0[0];
			DocumentModel model = new DocumentModel();
			// Chains to decoding unless cancelled, which finishes the activity, or moved to the
			// background, which stops here.
			mImage = model.getCroppedImage(pageID);
			return mImage;
		}

		@Override
		protected void onPostExecute(final Image result) {
			if (mCancelled) {
				Activity activity = getActivity();
				if (activity != null) {
					activity.finish();
				}
				return;
			}
			
			if (mInBackGround) {
				return;
			}
			
			new GetInputStreamAsyncTask(true).execute(result);
		}
		
	}

	/**
	 * Decodes mImage at its orientation, capped near 9,000,000 pixels. The first run may start
	 * orientation detection; the reload after a rotation passes false so detection is not
	 * repeated.
	 */
	private class GetInputStreamAsyncTask extends AsyncTask<Image, Void, Bitmap> {

		int mDegrees = 0;
		Bitmap mBitmap = null;
		boolean mFirstRun = false;
		
		GetInputStreamAsyncTask(boolean firstRun) {
			mFirstRun = firstRun;
		}
		
	    @Override
		protected Bitmap doInBackground(Image... params) {
	    	Image img = params[0];
	    	
	    	if (img == null) {
	    		return null;
	    	}
			
			ImageOrientation orientation = img.getSize().getOrientation();
			
			switch (orientation) {
				case ROTATE_90 : mDegrees = 90; break;
				case ROTATE_180 : mDegrees = 180; break;
				case ROTATE_270 : mDegrees = 270; break;
				default: break;
			}
			
			// Reads the size from mImage rather than the parameter; in this chain both refer to
			// the same image.
			Image.ImageSize imgSize = mImage.getSize();
	        int imgWidth = imgSize.getWidth();
	        int imgHeight = imgSize.getHeight(); 
	        int desiredWidth = imgWidth;
	        int desiredHeight = imgHeight;
	        
	        // A quarter turn swaps width and height, so the target matches the rotated bitmap.
	        if (mDegrees == 90 || mDegrees == 270) {
		        imgWidth = imgSize.getHeight();
		        imgHeight = imgSize.getWidth();
		        
		        desiredWidth = imgWidth;
		        desiredHeight = imgHeight;
	        }

			// Scales both sides by the square root of the excess: 4000x3000 is 12,000,000 pixels,
			// a ratio of 1.333, a factor of 1.1547, giving 3464x2598 and mScale 1.1547.
			double imgsize = imgWidth*imgHeight;
	        double roiScale = imgsize / 9000000.0;
	        if (roiScale > 1 ) {
	        	roiScale = Math.sqrt(roiScale);
	        	desiredWidth = (int)((double)imgWidth / roiScale + 0.5);
				desiredHeight = (int)((double)imgHeight / roiScale + 0.5);
				mScale = roiScale;
	        }

			mBitmap = mImage.getScaledBitmap(desiredWidth, desiredHeight, null, Image.RestrictMemory.NONE);
		
			if (mBitmap == null) {
				return null;
			}
			
			// The decoder may return a larger bitmap, so it is scaled to the exact target, and the
			// original is recycled only when a new bitmap was created.
			if (mBitmap.getHeight() > desiredHeight || mBitmap.getWidth() > desiredWidth) {
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(mBitmap, 
						desiredWidth, 
						desiredHeight, true);
				if (scaledBitmap != mBitmap) {
					mBitmap.recycle();
					mBitmap = scaledBitmap;
				}
			}

			mLog.d("Big bitmap (source " + imgWidth + "x" + imgHeight + ", requested " + desiredWidth + "x" + desiredHeight + ", actual " + mBitmap.getWidth() + "x" + mBitmap.getHeight() + ")");
			return mBitmap;
	    }
	   
	    @Override
		protected void onPostExecute(Bitmap result) {
	    	if (mCancelled) {
				Activity activity = getActivity();
				if (activity != null) {
					activity.finish();
				}
				return;
			}
	    	
	    	// Checks the task's own bitmap field; on failure only a toast is shown and the chain
	    	// stops.
	    	if (mBitmap == null) {
	    		Activity activity = getActivity();
	    		if (activity == null) {
	    			return;
	    		}
	    		Toast.makeText(activity, R.string.could_not_load_page, Toast.LENGTH_LONG).show();
	    		return;
	    	}
	    	
	    	mPreviewWidth = mBitmap.getWidth();
	    	mPreviewHeight = mBitmap.getHeight();
	    	
	    	// For a 720x1200 view and a 3464x2598 bitmap the limits are 720 and 1024, the scale is
	    	// min(0.2079, 0.3941), and the preview is 720x540.
	    	int maxW = Math.min(1024, mImageView.getWidth());
	    	int maxH = Math.min(1024, mImageView.getHeight());
	    	
	    	if (mBitmap.getWidth() > maxW || mBitmap.getHeight() > maxH) {
	    		double scale = Math.min((double)maxW/mBitmap.getWidth(), (double)maxH/mBitmap.getHeight());
	    		mPreviewWidth = (int)(mBitmap.getWidth() * scale + 0.5);
	    		mPreviewHeight = (int)(mBitmap.getHeight() * scale + 0.5);
	    		mLog.d("Preview bitmap (scaled to " + mPreviewWidth + "x" + mPreviewHeight + ")");
	    	}

			mBigBitmap = mBitmap;
			
			if (mBitmap == null) {
				return;
			}
			
			mBigBitmapHeight = mBigBitmap.getHeight();
			mBigBitmapWidth = mBigBitmap.getWidth();
			
			if(mInBackGround) {
	    		return;
	    	}
			
	    	// Detects orientation only on the first run and only for pages whose orientation has
	    	// not been set yet; otherwise thresholding starts directly.
	    	if (mFirstRun && mPage.isOrientationSet() != true) {
	    		new DetectOrientationTask().execute();
	    	} else {
		        startThresholding();
	    	}
	    }

		/**
		 * The native result is read as quarter turns: 0 and a half turn (2) leave the image
		 * unchanged, while 1 or 3 are added to the image's current orientation modulo 4, so an
		 * orientation of 1 plus 3 gives 0. A change clears mBigBitmap so onPostExecute decodes
		 * again.
		 */
		private class DetectOrientationTask extends AsyncTask<Void,Void,Void> {
			@Override
			protected void onPreExecute() {
				if (mPageRegions == null || mPageRegions.size() <= 0 || mOcrResults == null) {
					mTextView.setText(R.string.preprocessing_image);
				}
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				long startTime = System.nanoTime();
				int rot = 0;
				try {
					// A native failure keeps the current bitmap, and thresholding proceeds on it.
					rot = ThresholdNative.DetectOrientation(mBigBitmap);
				} catch (Throwable e) {
					mLog.e("OcrPageFragment::GetInputStreamAsyncTask::DetectOrientationTask: DetectOrientation threw " + e.getMessage());
					return null;
				}
				long endTime = System.nanoTime();
				long elapsedTime = endTime - startTime;
				mLog.d("Orientation detection CPU time " + (elapsedTime/1000000));
				mLog.d("Orientation detection result " + rot);

				int orientation = -1;
				if (rot != 0 && rot != 2) {
					int sip = imageSipOrientation();
					if (sip < 0) {
						sip = 0;
					}
					rot += sip;
					rot %= 4;
					orientation = rot;
				}

				if(orientation >= 0) {
					// If orientation changed,
					// send rotation information to model.
					ImageOrientation iOrientation = ImageOrientation.fromQuarterTurns(orientation);
					mImage.setOrientation(iOrientation);

					// The bitmap must be reloaded with the new orientation
					mBigBitmap = null;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (mCancelled) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.finish();
					}
					return;
				}

				if (mBigBitmap == null) {
					new GetInputStreamAsyncTask(false).execute(mImage);
				} else {
					startThresholding();
				}
			}
		}
	}
	
	private class GetRegionsAsyncTask extends AsyncTask<Bitmap, Void, ArrayList<Rect> > {

		GetRegionsAsyncTask() {
			mLog.d("GetRegionsAsyncTask:constructor");
		}

    	/**
    	 * Repeatedly merges pairs of overlapping regions whose overlap covers at least half of the
    	 * smaller one into their bounding box, stored in the larger one's record, which keeps its
    	 * type. Passes repeat until none merges. Example: A at 0,0 size 100x100 and B at 80,0 size
    	 * 40x100 overlap 20x100 = 2000, and 2*2000 is not below B's 4000, so A grows to 120 wide.
    	 */
    	private int[] reduceRegions(int []regionData, int width, int height) {
    		int count = regionData.length / 5;

    		// With more than 100 regions the pairwise passes are skipped, and the whole page
    		// becomes one region of type SIP_RT_TEXT at 0,0 with the given width and height.
    		boolean bTooMuchRegions = (count > 100);
    		final int noChange[] = { SIP_RT_TEXT, 0, 0, width, height };
    		if(bTooMuchRegions){
    			return noChange;
    		}

    		boolean keep[] = new boolean[count];

    		while (true) {
		        // Reset on each pass because compaction renumbers the surviving records.
		        Arrays.fill(keep, 0, count, true);

		        int newcount = count;
		        boolean changed = false;

		        for (int i=0,bi=0; i<count; ++i,bi+=5) {
		        	if (!keep[i]) {
		        		continue;
		        	}

		        	int top1 = regionData[bi+2];
		        	int bottom1 = regionData[bi+2] + regionData[bi+4] - 1;
		        	int left1 = regionData[bi+1];
		        	int right1 = regionData[bi+1] + regionData[bi+3] - 1;

		        	int area1 = regionData[bi+3] * regionData[bi+4];

		        	for (int j=i+1,bj=bi+5; j<count; ++j,bj+=5) {
		        		if (!keep[j]) {
		        			continue;
		        		}

		        		int top2 = regionData[bj+2];
		        		int bottom2 = regionData[bj+2] + regionData[bj+4] - 1;
		        		int left2 = regionData[bj+1];
		        		int right2 = regionData[bj+1] + regionData[bj+3] - 1;

			            int area2 = regionData[bj+3] * regionData[bj+4];

			            // check if 1 intesec/contained 2
			            int top3 = Math.max(top1,top2);
			            int bottom3 = Math.min(bottom1, bottom2);
			            int left3 = Math.max(left1, left2);
			            int right3 = Math.min(right1, right2);

			            // Disjoint pairs are never merged.
			            if (right3 < left3 || bottom3 < top3) {
			            	continue;
			            }

			            int area3 = (right3 - left3 + 1) * (bottom3 - top3 + 1);

			            if (area1 >= area2) {
			            	// Overlap under half of the smaller area keeps both regions.
			            	if (2*area3 < area2) {
			            		continue;
			            	}

			            	keep[j] = false;

			            	regionData[bi+1] = Math.min(left1, left2);
			            	regionData[bi+2] = Math.min(top1, top2);
			            	int mergedRight = Math.max(right1, right2);
			            	int mergedBottom = Math.max(bottom1, bottom2);
			            	regionData[bi+3] = mergedRight - regionData[bi+1] + 1;
			            	regionData[bi+4] = mergedBottom - regionData[bi+2] + 1;
			            	--newcount;
			            	changed = true;
			            } else {
			            	if (2*area3 < area1) {
			            		continue;
			            	}

				            // Region i is absorbed into j, so the inner loop stops: i no longer
				            // exists to compare.
				            keep[i] = false;

				            regionData[bj+1] = Math.min(left1, left2);
				            regionData[bj+2] = Math.min(top1, top2);
			            	right2 = Math.max(right1, right2);
			            	bottom2 = Math.max(bottom1, bottom2);
			            	regionData[bj+3] = right2 - regionData[bj+1] + 1;
			            	regionData[bj+4] = bottom2 - regionData[bj+2] + 1;
			            	--newcount;
			            	changed = true;
			            	break;
			            }
		        	}
		        }

		        if (changed) {
		        	// compact the kept regions to the front of the array
		        	for (int i=0, src=0, dst=0, moved=0; i<count; ++i, src+=5) {
		        		if (!keep[i]) {
		        			// Once a record has been dropped, every later kept record is copied
		        			// down; records before the first drop stay in place.
		        			moved = 1;
		        			continue;
		        		}
		        		if (moved != 0) {
		        			for (int k=0; k<5; ++k) {
		        				regionData[dst+k] = regionData[src+k];
		        			}
		        		}
		        		dst += 5;
		        	}
		        }

		        if (!changed) {
		        	break;
		        }

		        count = newcount;
		   }

		   // Trims the array to the records left after the last pass.
		   return Arrays.copyOf(regionData, count*5);
    	}

	    @Override
		protected void onPreExecute() {
			mTextView.setText(R.string.detecting_regions);
			super.onPreExecute();
		}

	    @Override
		protected ArrayList<Rect> doInBackground(Bitmap ... params) {
	    	Bitmap bitmap = params[0];
	    	if (bitmap == null){
	    		return null;
	    	}

			int regionData[] = null;

			// Starts as true, so an exception from isRecycled skips native detection and falls
			// through to the whole-page region.
			boolean recycled = true;
			try {
				recycled = bitmap.isRecycled();
			} catch (Throwable t) {
				mLog.e("OcrPageFragment::GetRegionsAsyncTask::doInBackground: " + t.getMessage());
			}
			try {
				if(!recycled && bitmap.getConfig() != null){
					regionData = OcrPageFragment.getPageRegions(bitmap);
				}
			} catch (Throwable t) {
				regionData = null;
			}

			// If native detection is unavailable, throws or returns null, the whole bitmap is used
			// as one region of type SIP_RT_TEXT.
			if (regionData == null) {
				regionData = new int[5];
				regionData[0] = SIP_RT_TEXT;
				regionData[1] = 0;
				regionData[2] = 0;
				regionData[3] = bitmap.getWidth();
				regionData[4] = bitmap.getHeight();
			}

			int count = regionData.length / 5;

			// A native array shorter than five ints gives no region; returning null stops the
			// chain before OCR.
			if (count <= 0) {
				return null;
			}

			regionData = reduceRegions(regionData, bitmap.getWidth(), bitmap.getHeight());

			int regionCount = regionData.length / 5;
			if (regionCount <= 0) {
				return null;
			}

			ArrayList<Rect> rects = new ArrayList<Rect>(regionCount);

			// Converts each record to a Rect in big-bitmap coordinates with a one-pixel margin,
			// clamped to the bitmap: with scale 1, left 10 and width 50 become left 9 and right
			// ceil(59) + 1 = 60.
			int maxW = mBigBitmapWidth - 1;
	    	int maxH = mBigBitmapHeight - 1;
			
			// Filled on the worker thread before the result reaches onPostExecute, and in the same
			// order as the returned list.
			mRegionTypes = new int[regionCount];
			for (int i=0,ii=0; i<regionCount; ++i,ii+=5) {
				mRegionTypes[i] = regionData[ii];
				int left = Math.max(0, (int)((double)regionData[ii+1]*mRoiScaleX) - 1);
				int top = Math.max(0, (int)((double)regionData[ii+2]*mRoiScaleY) - 1);
				int right = Math.min(maxW, (int)Math.ceil(((double)(regionData[ii+1]+regionData[ii+3]-1))*mRoiScaleX) + 1);
				int bottom = Math.min(maxH, (int)Math.ceil(((double)(regionData[ii+2]+regionData[ii+4]-1))*mRoiScaleY) + 1);
				
				rects.add(new Rect(left, top, right, bottom));
			}
			
			return rects;
	    }

	    @Override
		protected void onPostExecute(ArrayList<Rect> result) {
	    	if (mCancelled) {
				Activity activity = getActivity();
				if (activity != null) {
					activity.finish();
				}
				return;
			}
	    	
	    	if (result == null) {
	    		return;
	    	}
	    	
    		mPageRegions = result;
    		drawRegions(mAnimationBitmap);
    		
    		// Must run before startOCR, which clears mBigBitmap; afterwards this comparison could
    		// no longer protect the bitmap handed to OCR.
    		if (mBitmapForRectification != null && mBitmapForRectification != mBigBitmap && mBitmapForRectification != mAnimationBitmap) {
    			mBitmapForRectification.recycle();
    		} 
    		mBitmapForRectification = null;
    		
    		// Start the OCR
	    	startOCR();
	    	
	    	// update regions for the page in background
	    	new RegionsUpdateTask().execute(new RegionsUpdateTask.RegionsUpdateParams(mPage.getId(), mBigBitmapWidth, mBigBitmapHeight, result));
	    }
	}

	@Override
	public void onThresholdProgress(long percent) {
	}
	
	@Override
	public void onThresholdFinished(boolean success, Bitmap smallBitmap, byte[] imageData) {
		if ((mBitmapForRectification != null)  && !mBitmapForRectification.isRecycled() && 
				(mBitmapForRectification != mBigBitmap) && 
				(smallBitmap != null)	&&!smallBitmap.isRecycled()) {
			if (mBitmapForRectification != mAnimationBitmap) {
				mBitmapForRectification.recycle();
			}
		}
		if(smallBitmap != null && !smallBitmap.isRecycled()){
			if(mBitmapForRectification != mBigBitmap){
				mBitmapForRectification = smallBitmap;
			} else {
				if (mBitmapForRectification != null && mBitmapForRectification != mAnimationBitmap
						&& mBitmapForRectification != smallBitmap) {
					mBitmapForRectification.recycle();
				}
				mBigBitmap = smallBitmap;
				mBitmapForRectification = smallBitmap;
			}
		} else if(mBitmapForRectification.isRecycled()){
			mBitmapForRectification = null;
		}

		startRegionDetection();
	}

	@Override
	public void onThresholdCancelled() {
	}

	/**
	 * The native ProcessImage calls back into the private methods below by name to get input and
	 * output bitmaps and to report progress; the allocated output is kept in mOutBitmap for
	 * onPostExecute.
	 */
	private class ThresholdAsync extends AsyncTask<Void, Long, Void> implements TessBaseAPI.ProgressNotifier {
		double 		mUserBrightnessParam = 0; // use default settings
		boolean		mQuickPreview;
		int			mMode;
		int			mTargetWidth;
		int			mTargetHeight;
		int			mResult;
		Bitmap		mBitmap;
		Bitmap		mOutBitmap;
		ThresholdNative.ThresholdListener	mListener;
		
		int mode() {
			return mMode;
		}
		
		ThresholdAsync(Bitmap src, int targetWidth, int targetHeight, boolean quickPreview, int mode, ThresholdNative.ThresholdListener listener) {
			mBitmap = src;
			mTargetWidth = targetWidth;
			mTargetHeight = targetHeight;
			mQuickPreview = quickPreview;
			mMode = mode;
			mListener = listener;
		}
		
		@SuppressWarnings("unused") // used in native code
		private Object AllocBitmapCallback(int width, int height) {
			mOutBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			return mOutBitmap;
		}
		
		@SuppressWarnings("unused") // used in native code
		private Object AllocScaledBitmapCallback(int width, int height, int sampleSize) {
			if (mBitmap == null) {
				return null;
			}
			
			if (width == mBitmap.getWidth() && height == mBitmap.getHeight()) {
				return mBitmap;
			}
			else
				return Bitmap.createScaledBitmap(mBitmap, width, height, false);
		}
		
		@SuppressWarnings("unused") // used in native code
		private void DiscardBitmapCallback(int width) {
			mBitmap = null;
		}

		@SuppressWarnings("unused") // used in native code
		private boolean ProgressCallback(int percent) {
			publishProgress(Long.valueOf(percent));
			return !mCancelled && !isCancelled();
		}

		@SuppressWarnings("unused") // used in native code
		private boolean CancelCallback() {
			return !mCancelled && !isCancelled();
		}
		
		@Override
		protected void onCancelled() {
			if (mListener != null) {
				mListener.onThresholdCancelled();
			}
			mThresholdTask = null;
		}

	    @Override
		protected void onPreExecute() {
	    	if (mPageRegions == null || mPageRegions.size() <= 0 || mOcrResults == null) {
	    		mTextView.setText(R.string.preprocessing_image);
	    	}
			super.onPreExecute();
		}

		final TessBaseAPI baseApi = new TessBaseAPI(this);
		
		@Override
		public void onProgressValues(TessBaseAPI.ProgressValues progressValues) {
			mLog.d("tesseract progress: " + progressValues.getPercent());
			mLog.d("tesseract bounding box left: " + progressValues.getCurrentWordRect().left);			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			mLog.d("Threshold processing start (src size: " + mBitmap.getWidth() + "," + mBitmap.getHeight() + 
					 " target size " + mTargetWidth + "x" + mTargetHeight + " " + " mode: " + mMode + " preview: " + mQuickPreview + ")");

			long startTime = System.nanoTime();
			try {
				mResult = ProcessImage(mBitmap.getWidth(), mBitmap.getHeight(), mTargetWidth, mTargetHeight, mQuickPreview, mMode, mUserBrightnessParam);
			} catch (Throwable t) {
				mResult = -1;
			}
			long endTime = System.nanoTime();
			long elapsedTime = endTime - startTime;
			mLog.d("Threshold processing CPU time " + (elapsedTime/1000000));
			mLog.d("Threshold result " + mResult);
			return null;
		}
		
		private void writeBitmapToFile(Bitmap bitmap, String fileName){
			final String imageFileName = fileName;
	    	
		    try {
		    	File localFile = new File(imageFileName);
				FileOutputStream fileOutputStream = new FileOutputStream(localFile);

				bitmap.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);
		    	fileOutputStream.flush();
		    	fileOutputStream.close();
		    } catch (IOException e) {
				return;
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (mCancelled) {
				Activity activity = getActivity();
				if (activity != null) {
					activity.finish();
				}
				return;
			}
			
			Bitmap bitmap = mOutBitmap;
			if ((bitmap == null) || bitmap.isRecycled()) {
				bitmap = mBitmap;
			}
			mOutBitmap = null;
			mBitmap = null;
			if (mListener != null) {
				mListener.onThresholdFinished(mResult == 0, bitmap, null);
			}
			mThresholdTask = null;
		}
		
		@Override
		protected void onProgressUpdate(Long... progress) {
			if (mListener != null) {
				mListener.onThresholdProgress(progress[0].longValue());
			}
		}

		/**
		 * Returns a status that onPostExecute treats as success only when it is 0.
		 */
		private native int ProcessImage(int fullWidth, int fullHeight, int targetWidth, int targetHeight, boolean quickPreview, int mode, double brightness);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	if(mOcrResults == null || outState == null) {
     		return;
    	}
    	outState.putBoolean(OCR_RESULT_SAVED, true);
		outState.putParcelableArrayList(REGIONS_ARRAY, (ArrayList<Rect>)mPageRegions);
		outState.putParcelableArrayList(ANIMATION_RECTS_ARRAY, (ArrayList<Rect>)mAnimationRects);
        outState.putInt(RECOGNIZED_PAGES_COUNT, mRecognizedPages);

		long storageKey = MyApplication.getInstance().storePayload(mOcrResults);
		
		outState.putLong("OCR_RESULTS_PAYLOAD_ID", storageKey);
		super.onSaveInstanceState(outState);
    }
}
