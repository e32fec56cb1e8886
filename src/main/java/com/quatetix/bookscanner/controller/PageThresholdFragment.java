/*
 * Shows a cropped page, lets the user pick one of five document modes and, for some of them, a
 * brightness, and turns the choice into a processed image that is stored for the page. Input is
 * either a source bitmap or an Image set by the caller, or an Image that ImageLoadTask reads from
 * DocumentModel by page id. PreviewLoadTask builds a preview, onImageLoaded may run
 * OrientationDetectTask, and setMode runs ThresholdNative on the preview. onThresholdFinished then
 * calls applyThreshold, which starts ThresholdApplyTask for a full-size file kept in tempFiles by
 * mode. requestSave writes the crop geometry and hands that file to FileSaveImageTask, which
 * finishes the activity. The callbacks are chained through shared fields: thresholdMode, the
 * pending* values describing the last stored file, and the delayedApply, restartThreshold and
 * saveRequested flags.
 */
package com.quatetix.bookscanner.controller;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatetix.TargetConfig;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.util.BitmapNative;
import com.quatetix.bookscanner.common.util.OcrResults;
import com.quatetix.bookscanner.common.util.PageOutline;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.common.util.ThresholdNative;
import com.quatetix.bookscanner.common.util.ThumbnailSaveTask;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.ImageOrientation;
import com.quatetix.bookscanner.image.ImageRotator;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;
import com.quatetix.bookscanner.view.ProgressOverlay;
import com.quatetix.bookscanner.view.RecyclingTouchImageView;
import com.quatetix.config.BuildSettings;
import com.fenlerel.photoimageview.PhotoLoader;
import com.fenlerel.photoimageview.TouchImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Acts as the listener for every asynchronous step (threshold, apply, photo load, slider, zoom
 * reset), so all results come back through the callbacks below and change the shared fields in
 * place.
 */
public class PageThresholdFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, ThresholdNative.ThresholdListener, ThresholdApplyTask.ThresholdApplyListener, SeekBar.OnSeekBarChangeListener, TouchImageView.ResetListener, PhotoLoader.PhotoLoadListener {

    /**
     * Runs in parallel with DOC_MODE_VALUES: the button at index i selects the mode at index i.
     * Both the grey and the black-and-white buttons map to values that are not their array index.
     */
    static final int[] DOC_MODE_BUTTON_IDS = new int[] {
        R.id.docModeOriginal,
        R.id.docModeWb,
        R.id.docModeMagic,
        R.id.docModeGray,
        R.id.docModeBw
    };
    /**
     * These values are what thresholdMode holds, and they also index tempFiles, so they must stay
     * within 0..4.
     */
    static final int[] DOC_MODE_VALUES = new int[] {
        0, // DOC_MODE_ORIG
        1, // DOC_MODE_WB
        2, // DOC_MODE_MAGIC
        4, // DOC_MODE_GRAY
        3  // DOC_MODE_BW
    };

    /**
     * Zoomable view that shows first the preview bitmap and then the full-size JPEG loaded from a
     * temp file.
     */
    private RecyclingTouchImageView imageView;

    private PageProperties pageProperties;

    /**
     * When non-null, rotation is tracked in currentRotation and bitmapRotationBase rather than on
     * the Image.
     */
    private Bitmap sourceBitmap;

    /**
     * Used when no source bitmap is set; its orientation is both read and changed by rotateTo.
     */
    private Image image;
    /**
     * Last preview output of ThresholdNative, passed on to ThresholdApplyTask together with
     * thresholdData.
     */
    private Bitmap thresholdBitmap;
    private QuadInfo quadInfo;
    private PageOutline bookInfo;
    /**
     * Set only when the host is a PageThresholdActivity and cleared in onDetach, so every use of
     * it first checks for null.
     */
    private PageThresholdActivity activity;

    private ProgressBar progressBar;

    /**
     * Rotation already applied to the pixels of sourceBitmap, while currentRotation is the target.
     * PreviewLoadTask rotates by the difference and then moves the base up to the target.
     */
    private int bitmapRotationBase = 0;
    private int currentRotation = 0;
    /**
     * Size at which ThresholdNative processes the preview. It is written by PreviewLoadTask on its
     * background thread before onPostExecute runs.
     */
    int previewWidth, previewHeight;

    /**
     * Kept in the range -1..1, which the slider maps onto 0..1000.
     */
    private double brightness = 0;
    /**
     * Null after a failed threshold run.
     */
    private byte[] thresholdData = null;
    /**
     * Preview bitmap that thresholding works on; it is null while a rotated preview is being
     * reloaded, and the slider and mode logic wait for it.
     */
    private Bitmap currentBitmap;
    private ThresholdNative thresholdTask;
    private ThresholdApplyTask applyTask;
    private ProgressOverlay progressOverlay;

    private ViewGroup sliderBar;
    private SeekBar brightnessSeekBar;
    private boolean bitmapLoaded;
    private Matrix imageMatrix;
    private boolean showCropRate = true;
    private boolean saved = false;
    /**
     * Overwritten in onActivityCreated from the saved preference.
     */
    private int thresholdMode = 2; //DOC_MODE_MAGIC
    /**
     * Mode of the full-size file last stored in tempFiles, or -1 when none is stored.
     * pendingOrientation and pendingBrightness record the parameters it was made with, and
     * applyThreshold compares all three against the current state.
     */
    private int pendingMode = -1;
    private int pendingOrientation = 0;
    private double pendingBrightness = 0;
    /**
     * One slot per mode value 0..4. storeTempFile deletes an existing file before replacing its
     * slot.
     */
    private File[] tempFiles = new File[ 5 ]; //Store results of thresholds temporary
    /**
     * Set when a running apply task is cancelled because the mode changed; onApplyCancelled then
     * starts a new task for the current mode.
     */
    private boolean delayedApply = false;
    /**
     * Set when a threshold run is cancelled for a different mode, so onThresholdCancelled starts a
     * new one instead of hiding the progress bar.
     */
    private boolean restartThreshold = false;
    /**
     * Once set it stays set, so every later completed apply run checks again whether the save can
     * go ahead.
     */
    private boolean saveRequested = false;

    private final LogHelper log = new LogHelper(this, true);

    /**
     * Clears the zoom and JPEG-size state that showJpeg and onPhotoLoaded pass between them.
     */
    public PageThresholdFragment() {
        super();

        imageMatrix = null;
        jpegWidth = 0;
        jpegHeight = 0;
        pendingMatrix = null;
    }

    /**
     * Marks the button of the current thresholdMode. With the AD_FREE flavor the unselected
     * buttons are darkened with a MULTIPLY filter and the selected one is left unfiltered; with
     * other flavors the selected one is tinted and the rest are left unfiltered. Index 1 of
     * getCompoundDrawables is the top drawable.
     */
    private void updateModeButtons()
    {
        if( getView() == null )
            return;

        for( int i = 0; i < DOC_MODE_BUTTON_IDS.length; ++i )
        {
            int viewId = DOC_MODE_BUTTON_IDS[ i ];
            Button button = (Button) getView().findViewById( viewId );
            if( button == null )
                continue;

            // The two branches use opposite schemes, so a change to the highlight logic has to be
            // made in both.
            if( BuildSettings.flavor == TargetConfig.Flavor.AD_FREE )
            {
                if( DOC_MODE_VALUES[ i ] == thresholdMode )
                {
                    button.getCompoundDrawables()[1].setColorFilter(null);
                    button.setTextColor( Color.parseColor( "#FFFFFF" ) );
                }
                else {
                    button.getCompoundDrawables()[1].setColorFilter( Color.parseColor("#333333"), PorterDuff.Mode.MULTIPLY );
                    button.setTextColor( Color.parseColor("#333333") );
                }
            }
            else {
                if( DOC_MODE_VALUES[ i ] == thresholdMode ) {
                    button.getCompoundDrawables()[1].setColorFilter( Color.parseColor("#0DAFCA"), PorterDuff.Mode.MULTIPLY );
                    button.setTextColor( Color.parseColor("#0DAFCA") );
                } else {
                    button.getCompoundDrawables()[1].setColorFilter( null );
                    button.setTextColor( Color.parseColor("#FFFFFF") );
                }
            }
        }
    }

    /**
     * Deletes every stored result but leaves pendingMode as it is; storeTempFile(-1) does both.
     */
    private void clearTempFiles()
    {
        for( int i = 0; i < tempFiles.length; ++i )
            deleteTempFile( i );
    }

    /**
     * Clearing the field lets showProgress build a new overlay on the next save.
     */
    private void dismissProgress()
    {
        if( progressOverlay != null )
        {
            progressOverlay.hide();
            progressOverlay = null;
        }
    }

    private void updateBrightnessIndicator()
    {
        TextView label = (TextView) sliderBar.findViewById( R.id.brightnessIndicator );
        // Maps brightness -1..1 to a percentage clamped to 0..100; for example, 0.3 gives (1.3)*50
        // = 65, shown as "65 %".
        if( label != null )
            label.setText( new String( String.valueOf( Math.min( 100, Math.max( 0, (int)((brightness + 1) * 50) ) ) ) + " %" ) );
    }

    private void hideBrightnessIndicator()
    {
        TextView label = (TextView) sliderBar.findViewById( R.id.brightnessIndicator );
        if( label != null )
            label.setVisibility( View.GONE );
    }

    /**
     * With a source bitmap this returns the target rotation even before the preview has been
     * rotated; with an Image it reads the orientation stored on the Image, and a negative degree
     * value counts as 0.
     */
    private int getRotation()
    {
        if( sourceBitmap != null )
            return currentRotation;
        else if( image != null )
        {
            ImageOrientation orient = image.getSize().getOrientation();
            int rotation = orient.toDegrees();
            return rotation >= 0 ? rotation : 0;
        }
        else
            return 0;
    }

    /**
     * Only modes 1, 3 and 4 use brightness, so other modes are processed with 0 and the slider
     * position does not affect them.
     */
    private double getEffectiveBrightness()
    {
        if( thresholdMode == 1 || thresholdMode == 3 || thresholdMode == 4 ) // DOC_MODE_WB, DOC_MODE_BW or DOC_MODE_GRAY
            return brightness;
        else
            return 0;
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it returns RESULT_OK, with
     * CROP_SHOW_RATE set to false only when the quality check found the crop poor.
     */
    private void finishWithResult()
    {
        if( activity == null )
            return;

        if( !showCropRate )
        {
            Intent data = new Intent();
            data.putExtra( "CROP_SHOW_RATE", false );
            activity.setResult( Activity.RESULT_OK, data );
        }
        else
            activity.setResult( Activity.RESULT_OK );

        activity.finish();
    }

    // Updates the slider and its label
    private void updateBrightnessSlider()
    {
        // Maps brightness -1..1 to 0..1000 and caps progress at 999; for example, 0.3 gives 650,
        // and 1.0 gives 1000, which is shown as 999.
        brightnessSeekBar.setMax( 1000 );
        int progress = (int)( ( brightness + 1 ) * 500 );
        brightnessSeekBar.setProgress( Math.min( 999, Math.max( 0, progress ) ) );
        updateBrightnessIndicator();
    }

    @Override
    public void onReset() {
        // Puts back the zoom matrix saved by showBitmap or onPhotoLoaded when the view resets
        // itself. The matrix is first set to null, the same order used wherever a matrix is
        // applied in this class.
        if( imageMatrix != null )
        {
            imageView.setImageMatrix(null);
            imageView.setImageMatrix(imageMatrix);
            log.d("onReset() - matrix " + imageMatrix + ", size: " + imageView.getDrawableIntrinsicWidth() + "x" + imageView.getDrawableIntrinsicHeight());
        }
    }

    /**
     * Must be called before onActivityCreated for the page to skip ImageLoadTask.
     */
    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * When null, saveEdits writes a placeholder quad with -1 coordinates and the quality check
     * falls back to the quad stored in DocumentModel.
     */
    public void setQuadInfo(QuadInfo info) {
        quadInfo = info;
    }

    /**
     * Counterpart of setQuadInfo for book crop mode, with the same fallbacks.
     */
    public void setBookInfo(PageOutline info) {
        bookInfo = info;
    }

    /**
     * Reached both when a task is really cancelled and from onApplyFinished for a stale result. A
     * new task starts only if applyThreshold asked for it through delayedApply, and it uses the
     * mode, rotation and brightness current at that moment.
     */
    @Override
    public void onApplyCancelled() {
        applyTask = null;

        log.d("ThresholdApplyTask is cancelled");
        if( delayedApply )
        {
            delayedApply = false;
            applyTask = new ThresholdApplyTask(activity, image, sourceBitmap, thresholdMode, getRotation(), getEffectiveBrightness(), thresholdData, thresholdBitmap, this);
            applyTask.execute();

            log.d("Start delayed ThresholdApplyTask for mode " + thresholdMode);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        log.d("onActivityCreated called, savedInstanceState=" + AppUtils.bundleToString(savedInstanceState));
        super.onActivityCreated(savedInstanceState);

        // The page id, title text and crop mode all come from the fragment arguments.
        pageProperties = new PageProperties(getArguments());
        String fileName = pageProperties.getTitleText();
        // A page whose title text has been read already counts as saved, and ThumbnailSaveTask
        // (which reads it) is not run again.
        saved = ( pageProperties != null && !fileName.isEmpty() );

        // Without a bitmap or image set by the caller, the cropped image is first loaded from the
        // model by page id.
        if( sourceBitmap == null && image == null )
            new ImageLoadTask().execute(pageProperties.getId());
        else {
            // Passing true makes this first preview run the crop-quality check and allows
            // orientation detection.
            new PreviewLoadTask(true).execute();
        }

        imageView = (RecyclingTouchImageView) getView().findViewById(R.id.imageViewThresholdPageDetail);
        imageView.setResetListener(this);

        progressBar = (ProgressBar) getView().findViewById(R.id.progressBarPageDetail);

        sliderBar = (ViewGroup) getView().findViewById(R.id.sliderBar);
        // The instance is retained across activity recreation, so the seek bar can be a new view;
        // the listener is attached only when the view has changed.
        if( brightnessSeekBar != (SeekBar) sliderBar.findViewById(R.id.brightnessSeekBar) )
        {
            brightnessSeekBar = (SeekBar) sliderBar.findViewById(R.id.brightnessSeekBar);
            brightnessSeekBar.setOnSeekBarChangeListener( this );
        }

        for( int i = 0; i < DOC_MODE_BUTTON_IDS.length; ++i ) {
            int viewId = DOC_MODE_BUTTON_IDS[i];
            View view = getView().findViewById(viewId);
            if( view != null )
            {
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }
        }

        // Restores the last mode the user chose, which setMode saves. PreviewLoadTask finishes on
        // the main thread after this method returns, so this value is in place before applyMode
        // reads it.
        thresholdMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("PREF_INITIAL_THRESHOLD_MODE", 2);  // default DOC_MODE_MAGIC

        // Out-of-range stored values would index past tempFiles, so they fall back to mode 2.
        if( thresholdMode < 0 || thresholdMode > 4 )
            thresholdMode = 2;

        // The bar stays visible until the first result is shown. changeOrientation ignores taps
        // while the bar is visible.
        setProgressVisibility(View.VISIBLE);
        updateModeButtons();
    }

    @Override
    public void onAttach(Activity activity) {
        log.d("onAttach called");
        super.onAttach(activity);
        // For any other host the field stays null, and finishing and the saving overlay then do
        // nothing.
        if (PageThresholdActivity.class.isInstance(activity)) {
            this.activity = (PageThresholdActivity) activity;
        }
    }

    @Override
    public void onClick(View v) {
        // Finds which mode button was tapped and selects its mode; tapping the current mode does
        // nothing, because setMode returns early when modeOnly is false.
        if( getView() == null )
            return;

        for( int i = 0; i < DOC_MODE_BUTTON_IDS.length; ++i ) {
            int viewId = DOC_MODE_BUTTON_IDS[i];
            if (v == getView().findViewById(viewId)) {
                setMode(DOC_MODE_VALUES[i], false);
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        log.d("onConfigurationChanged called, orientation = " + newConfig.orientation);
        // Drops the saved zoom so that onReset does not restore a matrix from the old orientation.
        imageMatrix = null;

        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.d("onCreate called, savedInstanceState=" + AppUtils.bundleToString(savedInstanceState));
        super.onCreate(savedInstanceState);
        // The instance, its fields and its running tasks survive activity recreation; onAttach and
        // onDetach swap the activity reference.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onCreateView called, savedInstanceState=" + AppUtils.bundleToString(savedInstanceState));
        View view = inflater.inflate(R.layout.fragment_page_threshold, container, false);
        return view;
    }

    @Override
    public void onDestroy()
    {
        // Releases the displayed drawable; dismiss is used here rather than hide.
        imageView.setImageDrawable(null);
        if( progressOverlay != null )
        {
            progressOverlay.dismiss();
            progressOverlay = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        log.d("onDetach called");
        super.onDetach();
        activity = null;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so no click follows the tooltip.
        AppUtils.showToolTip( getActivity(), v );
        return true;
    }

    @Override
    public void onPause()
    {
        log.d("onPause called");

        super.onPause();

        // Deletes every stored full-size result and resets pendingMode to -1, so after resuming, a
        // save has to run the apply task again.
        storeTempFile( -1, null, 0, 0 );

        // Only a task that is still running is cancelled; the cancellation reaches
        // onApplyCancelled.
        if( applyTask != null && applyTask.isRunning() )
            applyTask.cancelTask();

        if( thresholdTask != null )
            thresholdTask.cancel();
    }

    @Override
    public void onResetStarted()
    {
    }

    @Override
    public void onProgressChanged( final SeekBar bar, int value, boolean fromUser )
    {
        // Reacts only to drags. The setProgress inside updateBrightnessSlider calls back here with
        // fromUser false, which stops the loop. Processing waits for onStopTrackingTouch; for
        // example, value 750 gives brightness 0.5.
        if( fromUser )
        {
            // Slider range [0, 1000] maps to brightness [-1, 1]
            double log2Brightness = (double) value / 500.0f - 1.0f;

            brightness = log2Brightness;

            updateBrightnessSlider();

            showBrightnessIndicator();
        }
    }

    @Override
    public void onResume()
    {
        log.d("onResume called");
        super.onResume();
    }

    @Override
    public void onStartTrackingTouch( SeekBar bar )
    {
    }

    @Override
    public void onStopTrackingTouch( SeekBar bar )
    {
        // Reprocesses once when the drag ends, and only if a preview is loaded.
        hideBrightnessIndicator();

        if( currentBitmap != null )
        {
            // Keeps a running apply task whose parameters still match and cancels one that is
            // stale.
            cancelApplyTask();

            if( thresholdTask != null )
                thresholdTask.cancel();

            // Clears all stored results and thresholds the preview again with the new brightness.
            applyMode();
        }
    }

    @Override
    public void onThresholdCancelled()
    {
        log.d("onThresholdCancelled");

        thresholdTask = null;

        // A restart is requested only by setMode when it switched away from a running task's mode.
        if( restartThreshold )
        {
            restartThreshold = false;
            startThreshold();
        }
        else
            setProgressVisibility( View.INVISIBLE );
    }

    @Override
    public void onThresholdFinished( boolean success, Bitmap bitmap, byte[] thresholdData )
    {
        log.d("translate onThresholdFinished " + success);

        // The preview result is shown at once, while the full-size result is produced next.
        showBitmap(bitmap);

        thresholdTask = null;

        // On failure the data is dropped but the bitmap is still kept and passed to the apply
        // task.
        this.thresholdData = success ? thresholdData : null;
        this.thresholdBitmap = bitmap;

        // false means a running task for another mode may be cancelled and restarted through
        // delayedApply.
        applyThreshold(false);
    }

    @Override
    public void onThresholdProgress( long progress )
    {
        log.d("onThresholdProgress " + progress);
    }

    // Delete the unneeded temp files and set the new one
    private void storeTempFile( int mode, File tempFile, int orient, double brightnessParam )
    {
        // A negative mode clears every slot and the pending record; onPause uses this.
        if( mode < 0 )
        {
            clearTempFiles();
            pendingMode = -1;
        }
        else
        {
            // Deletes any older file for this mode before the slot is overwritten, so the older
            // file is not left behind.
            deleteTempFile(mode);

            tempFiles[ mode ] = tempFile;
            pendingMode = mode;
            pendingOrientation = orient;
            pendingBrightness = brightnessParam;
        }
    }

    private boolean isSameBrightness( int mode, double brightnessParam )
    {
        // Modes that ignore brightness always match.
        if( mode != 1 && mode != 3 && mode != 4 ) // DOC_MODE_WB, DOC_MODE_BW or DOC_MODE_GRAY
            return true;
        // The tolerance is one slider step (1/500); for example, slider 750 against 760 gives 0.5
        // against 0.52, which does not match and requires a new apply.
        return Math.abs( brightnessParam - brightness  ) < 1.0 / 500.0;
    }

    void applyThreshold( boolean onClick )
    {
        // The overlay is shown on every pass while a save is pending, and again below if the call
        // returns early.
        if( saveRequested )
            showProgress(false);

        // && binds tighter than ||, so this returns early when a task is running or when no
        // preview has loaded yet.
        if( applyTask != null && applyTask.isRunning() ||
            !bitmapLoaded )
        {
            // A running task for the current mode is left alone; its result will come back through
            // onApplyFinished.
            if( applyTask != null && applyTask.getMode() != thresholdMode )
            {
                // A user's save tap (onClick) never cancels the running task; the cancellation and
                // delayed restart happen only on calls from processing results.
                if( !onClick )
                {
                    applyTask.cancelTask();
                    delayedApply = true;
                }
                if( saveRequested )
                  showProgress( true );
            }
            return;
        }

        // A new full-size run is needed when the stored file was made for another mode, rotation
        // or brightness; for example, pendingMode -1 after onPause always starts one.
        boolean startApplyTask = pendingMode != thresholdMode ||
                                 pendingOrientation != getRotation() ||
                                 !isSameBrightness(thresholdMode, pendingBrightness);
        if( startApplyTask )
        {
            applyTask = new ThresholdApplyTask(activity, image, sourceBitmap, thresholdMode, getRotation(), getEffectiveBrightness(), thresholdData, thresholdBitmap, this);
            applyTask.execute();

            log.d("Start ThresholdApplyTask for mode " + thresholdMode);
        }

        // Saves only when the stored file already matches. Otherwise onApplyFinished calls back
        // here once the new file is stored.
        if( pendingMode == thresholdMode && saveRequested && !startApplyTask )
            saveEdits();
    }

    @Override
    public void onApplyFinished(Bitmap bitmap, File file, int mode, int orientation, double brightnessParam )
    {
        // A null file means the apply task failed; a file whose mode or rotation no longer matches
        // is thrown away.
        applyTask = null;

        if( file != null )
        {
            log.d("ThresholdApplyTask finished, mode " + mode);

            // Brightness is not compared here; a brightness change is handled when the slider is
            // released, which cancels a stale task there.
            if( mode != thresholdMode || orientation != getRotation() )
            {
                file.delete();

                onApplyCancelled();
                return;
            }

            // Replaces the preview with the full-size result; progress is hidden once the load
            // finishes.
            showJpeg(file);

            storeTempFile( mode, file, orientation, brightnessParam );

            // A pending save can now go ahead, since pendingMode matches.
            if( saveRequested )
                applyThreshold( false );

            // The thumbnail task runs once per page and only for a page that has a positive id.
            if( !saved && pageProperties.getId() > 0 && bitmap != null) {
                saved = true;
                new ThumbnailSaveTask( bitmap, pageProperties.getId() ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
            }
        }
        else
        {
            // On failure the activity is finished with CROP_ERROR_SAVE, without saving.
            log.d("ThresholdApplyTask failed, mode " + mode);

            Intent data = new Intent();
            data.putExtra( "CROP_ERROR_SAVE", true );
            if( activity != null )
            {
                activity.setResult( Activity.RESULT_OK, data );
                activity.finish();
            }
        }
    }

    private void saveEdits() {
        // Falls back to the application context when called after detach, for example from
        // onApplyFinished during a pending save.
        Context context = getActivity();
        if( context == null )
            context = MyApplication.getAppContext();

        if( context != null )
        {
            // For example, page id 12345 uses folder 12 and the file 12345.crop_rect or
            // 12345.crop_book_pts. An IOException from getDir is caught at the end and still lets
            // the image save below go ahead.
            try {
                // Folder names use the page id divided by 1000. File names use the full id.
                File procImageDir = AppUtils.getDir( context, "proc_images", String.valueOf( pageProperties.getId()/1000 ) );

                // With no folder, no geometry is written, but the temp image is still saved.
                if( procImageDir == null )
                    ;
                else if( pageProperties.getCropMode() == PageProperties.PageCropMode.PAGE_CROP_MODE_QUAD )
                {
                    // The crop_rect record holds two ints (source width and height), eight ints (x
                    // and y of four points, interleaved) and one double.
                    File quadFile = new File( procImageDir.getAbsolutePath(), pageProperties.getId() + ".crop_rect" );
                    // Without a quad set by the caller, a placeholder with -1 coordinates is
                    // compared and written.
                    QuadInfo info = quadInfo != null ? quadInfo : new QuadInfo(-1, -1, new int[]{-1, -1, -1, -1, -1, -1, -1, -1}, 0, 0);

                    OcrResults ocrResults = new OcrResults( );
                    ocrResults.setIsTitle( false );
                    ocrResults.setPageID( pageProperties.getId() );
                    String ocrFilePath = ocrResults.getFilePath( );

                    // The previous record is read only so that it can be compared with the new
                    // geometry.
                    if( quadFile.exists( ) && ocrFilePath != null && info != null )
                    {
                        FileInputStream fis = null;
                        DataInputStream dis = null;
                        try {
                            fis = new FileInputStream(quadFile);
                            dis = new DataInputStream( new BufferedInputStream(fis) );

                            // The read order must match the write order below, or the comparison
                            // uses shifted values.
                            int srcW = dis.readInt( );
                            int srcH = dis.readInt( );
                            int[] points = new int[8];
                            for( int i = 0; i < 8; ++i )
                                points[i] = dis.readInt( );
                            double error = dis.readDouble( );

                            QuadInfo oldInfo = new QuadInfo(srcW, srcH, points, 0, error );

                            // OCR results become invalid only when the crop geometry changed; the
                            // OCR file is deleted and the native page reloaded.
                            if( !oldInfo.isEquivalentOf( info ) )
                            {
                                new File( ocrFilePath ).delete( );
                                PageOcrResultsFragment.reloadNativePage( pageProperties.getId( ) );
                            }
                        } catch( FileNotFoundException e ) {
                        } catch( IOException e ) {
                        } finally {
                            if( fis != null )
                                try {
                                    fis.close( );
                                } catch( IOException e ) {
                                    e.printStackTrace( );
                                }
                            if( dis != null )
                                try {
                                    dis.close( );
                                } catch( IOException e ) {
                                    e.printStackTrace( );
                                }
                        }
                    }

                    // Always writes the current geometry, replacing the old record.
                    if( info != null )
                    {
                        FileOutputStream fos = null;
                        DataOutputStream dos = null;
                        try
                        {
                            // Opening the output stream truncates any existing record.
                            fos = new FileOutputStream( quadFile );
                            dos = new DataOutputStream( new BufferedOutputStream(fos) );

                            dos.writeInt( info.getSrcWidth( ) );
                            dos.writeInt( info.getSrcHeight( ) );
                            List<Point> cornerPoints = info.getPoints( );
                            // Writes four points as interleaved x and y, so getPoints must return
                            // at least four entries.
                            for( int i = 0; i < 4; ++i )
                            {
                                dos.writeInt( cornerPoints.get(i).x );
                                dos.writeInt( cornerPoints.get(i).y );
                            }
                            dos.writeDouble( info.getError( ) );

                        } catch( FileNotFoundException e ) {
                        } catch( IOException e ) {
                        } finally {
                            // Closing the DataOutputStream flushes the buffer and closes the file
                            // stream beneath it.
                            if( dos != null )
                                try {
                                    dos.close( );
                                } catch( IOException e ) {
                                    e.printStackTrace( );
                                }
                        }
                    }
                }
                else if( pageProperties.getCropMode() == PageProperties.PageCropMode.PAGE_CROP_MODE_BOOK )
                {
                    // The crop_book_pts record holds two ints, six points as twelve ints, four
                    // edges as two points each (sixteen ints), four booleans and one double, in
                    // that order.
                    File bookFile = new File( procImageDir.getAbsolutePath(), pageProperties.getId() + ".crop_book_pts" );
                    // The placeholder has six corner points, four edges and four false flags, all
                    // coordinates -1.
                    PageOutline info = bookInfo != null ? bookInfo : new PageOutline(-1, -1, new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, new boolean[]{false, false, false, false}, 0, 0);

                    OcrResults ocrResults = new OcrResults( );
                    ocrResults.setIsTitle( false );
                    ocrResults.setPageID( pageProperties.getId() );
                    String ocrFilePath = ocrResults.getFilePath( );

                    // The reader mirrors the writer below; any change to the layout must be made
                    // in both.
                    if( bookFile.exists( ) && ocrFilePath != null && info != null )
                    {
                        FileInputStream fis = null;
                        DataInputStream dis = null;
                        try
                        {
                            fis = new FileInputStream( bookFile );
                            dis = new DataInputStream( new BufferedInputStream(fis) );

                            int srcW = dis.readInt( );
                            int srcH = dis.readInt( );
                            int[] points = new int[12];
                            for( int i = 0; i < 12; ++i )
                                points[i] = dis.readInt( );

                            int[] edges = new int[16];
                            for( int i = 0; i < 16; ++i )
                                edges[i] = dis.readInt( );

                            boolean[] edgeFlags = new boolean[4];
                            for( int i = 0; i < 4; ++i )
                                edgeFlags[i] = dis.readBoolean( );
                            double error = dis.readDouble( );

                            PageOutline oldInfo = new PageOutline(srcW, srcH, points, edges, edgeFlags, 0, error );

                            // Same rule as the quad case: OCR results are dropped only when the
                            // outline changed.
                            if( !oldInfo.matches( info ) )
                            {
                                new File( ocrFilePath ).delete( );
                                PageOcrResultsFragment.reloadNativePage( pageProperties.getId( ) );
                            }
                        } catch( FileNotFoundException e ) {
                        } catch( IOException e ) {
                        } finally {
                            if( fis != null )
                                try {
                                    fis.close( );
                                } catch( IOException e ) {
                                    e.printStackTrace( );
                                }
                            if( dis != null )
                                try {
                                    dis.close( );
                                } catch( IOException e ) {
                                    e.printStackTrace( );
                                }
                        }
                    }

                    if( info != null )
                    {
                        FileOutputStream fos = null;
                        DataOutputStream dos = null;
                        try
                        {
                            fos = new FileOutputStream( bookFile );
                            dos = new DataOutputStream( new BufferedOutputStream(fos) );

                            // Writes the fields in the order the block above reads them.
                            dos.writeInt( info.getWidth( ) );
                            dos.writeInt( info.getHeight( ) );
                            List<Point> cornerPoints = info.getCorners( );
                            for( int i = 0; i < 6; ++i )
                            {
                                dos.writeInt( cornerPoints.get(i).x );
                                dos.writeInt( cornerPoints.get(i).y );
                            }
                            List<Point[]> pageEdges = info.getEdges( );
                            for( int i = 0; i < 4; ++i )
                            {
                                dos.writeInt( pageEdges.get(i)[0].x );
                                dos.writeInt( pageEdges.get(i)[0].y );
                                dos.writeInt( pageEdges.get(i)[1].x );
                                dos.writeInt( pageEdges.get(i)[1].y );
                            }
                            List<Boolean> boolFlags = info.getEdgeFlags( );
                            for( int i = 0; i < 4; ++i )
                                dos.writeBoolean( boolFlags.get(i) );
                            // The final double is what the reader passes as the last PageOutline
                            // constructor argument.
                            dos.writeDouble( info.getAngle( ) );

                        } catch( FileNotFoundException e ) {
                        } catch( IOException e ) {
                        } finally {
                            if( dos != null )
                                try {
                                    dos.close( );
                                } catch( IOException e ) {
                                    e.printStackTrace( );
                                }
                        }
                    }
                }
            } catch( IOException ioe ) {
                // Reached only through getDir; the image save below still runs.
                ioe.printStackTrace();
            }
        }

        // Commits the current mode's temp file. When none is stored, the activity finishes without
        // replacing the page image.
        if( tempFiles[ thresholdMode ] != null )
        {
            File file = tempFiles[ thresholdMode ];
            // The slot is cleared before the task starts, so a later clearTempFiles or onPause
            // cannot delete the file being committed.
            tempFiles[ thresholdMode ] = null;
            pendingMode = -1;

            // The page id serves as the task's key; the task finishes the activity when done.
            new FileSaveImageTask( file, pageProperties.getId() ).execute();

            log.d("FileSaveImageTask started");
        }
        else
            finishWithResult();
    }

    private void startThreshold()
    {
        // Processes the preview at previewWidth x previewHeight. Raw brightness is passed here,
        // unlike the effective brightness used for apply. Results arrive through
        // onThresholdFinished or onThresholdCancelled.
        thresholdTask = new ThresholdNative();
        thresholdTask.start( currentBitmap, previewWidth, previewHeight, true, null, thresholdMode, brightness, null, this );
    }

    private void applyMode()
    {
        // modeOnly true skips the same-mode early return and clears the stored results, forcing a
        // complete reprocess of the current mode.
        setMode( thresholdMode, true );
    }

    private void cancelApplyTask()
    {
        // Cancels only a running task whose mode, rotation or brightness differs from the current
        // state.
        if( applyTask != null && applyTask.isRunning() &&
            ( applyTask.getMode() != thresholdMode ||
              applyTask.getRotation() != getRotation() ||
              !isSameBrightness( thresholdMode, applyTask.getBrightness() ) ) )
            applyTask.cancelTask();
    }

    protected void setProgressVisibility( int visibility )
    {
        if( progressBar != null )
        {
            // Indeterminate, because the tasks report no usable progress here.
            progressBar.setIndeterminate( true );
            progressBar.setVisibility( visibility );
        }
    }

    void requestSave()
    {
        // Only the first request counts. true keeps a running task for another mode alive; the
        // save then happens when a matching result arrives through onApplyFinished.
        if( !saveRequested )
        {
            saveRequested = true;
            // May save at once if the matching file is already stored.
            applyThreshold(true);
        }
    }

    private void showProgress(boolean onClick)
    {
        if( activity == null )
            return;

        // Created once and reused on later calls until dismissProgress clears it.
        if( progressOverlay == null )
        {
            // The overlay needs the activity, so nothing is shown after detach.
            progressOverlay = new ProgressOverlay( activity, 200 );
            progressOverlay.setIndeterminate( true );
            progressOverlay.setMessage( "Saving..." );
        }

        if( onClick )
            progressOverlay.show();
        else
            progressOverlay.show();
    }

    private void showBitmap(Bitmap bitmap)
    {
        // A null result (for example after a failed load) leaves the current image in place.
        if( bitmap == null )
            return;

        log.d("showBitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());

        // Keeps the user's zoom when the new bitmap differs in size: the current matrix is
        // rescaled and stored for onReset.
        Matrix matrix = imageView.getImageMatrix();
        if( matrix == null )
        {
            imageMatrix = null;

            imageView.setImageBitmap( bitmap );
            imageView.setImageMatrix( null );
        }
        else
        {
            // This copy is replaced on the next line by the rescaled matrix.
            imageMatrix = new Matrix(matrix);

            int currentWidth = imageView.getDrawableIntrinsicWidth();
            int currentHeight = imageView.getDrawableIntrinsicHeight();
            int newWidth = bitmap.getWidth();
            int newHeight = bitmap.getHeight();

            log.d("Current size " + currentWidth + "x" + currentHeight);
            // For example, a 1024-wide preview replaced by another 1024-wide bitmap keeps the
            // matrix unchanged.
            imageMatrix = rescaleMatrix(matrix, currentWidth, currentHeight, newWidth, newHeight);

            imageView.setImageBitmap( bitmap );
            // The matrix is cleared before the stored one is applied, the same order as in onReset
            // and onPhotoLoaded.
            imageView.setImageMatrix( null );
            imageView.setImageMatrix( imageMatrix );
        }
    }

    private void showBrightnessIndicator()
    {
        TextView label = (TextView) sliderBar.findViewById(R.id.brightnessIndicator);
        if (label != null)
            label.setVisibility(View.VISIBLE);
    }

    private void deleteTempFile( int mode )
    {
        // Safe to call on an empty slot.
        File tempFile = tempFiles[ mode ];
        if( tempFile != null )
        {
            String debugFileName = tempFile.getAbsolutePath();
            boolean success = tempFile.delete();
            // The slot is cleared even when the delete fails; the result is only logged.
            tempFiles[ mode ] = null;

            log.d("ApplyTask: delete the temp file '" + debugFileName + "' for mode " + mode + ", success: " + success );
        }
    }

    void changeOrientation(int angle)
    {
        // Ignores rotation while any processing is shown as running.
        if( progressBar.getVisibility() == View.VISIBLE )
            return;
        // Adds the step to the current rotation and normalizes the sum; a step of 90 from 0 gives
        // 90.
        int origRotation = getRotation();
        int rotation = ImageOrientation.normalizeDegrees(origRotation + angle);

        log.d("Change orientation from " + origRotation + " to " + rotation );

        setProgressVisibility(View.VISIBLE);

        // rotateTo fails when a source bitmap's earlier rotation has not been applied yet or when
        // there is no image; the bar is then hidden again.
        if( rotateTo( rotation ) )
        {
            cancelApplyTask();
            // Clearing the preview blocks slider processing and makes setMode wait until the
            // rotated preview arrives through onImageLoaded.
            currentBitmap = null;

            // Reload the preview with the new rotation
            new PreviewLoadTask(false).execute();
        }
        else
            setProgressVisibility( View.INVISIBLE );
    }

    private void setMode( int mode, boolean modeOnly )
    {
        // A user tap on the active mode does nothing. applyMode passes modeOnly true to reprocess
        // anyway.
        if( mode == thresholdMode && !modeOnly )
            return;

        thresholdMode = mode;

        // Persists the choice so the next page opens in the same mode.
        Activity activity = getActivity();
        if( activity != null )
            PreferenceManager.getDefaultSharedPreferences( activity ).edit().putInt( "PREF_INITIAL_THRESHOLD_MODE", thresholdMode ).apply();

        updateModeButtons();

        // Only mode 1 shows the slider; brightness still applies in modes 3 and 4 through
        // getEffectiveBrightness.
        if( thresholdMode ==  1 ) // DOC_MODE_WB
        {
            sliderBar.setVisibility( View.VISIBLE );
            updateBrightnessSlider();
        }
        else
            sliderBar.setVisibility( View.GONE );

        cancelApplyTask();

        // Reprocessing discards all stored results. A user pick instead reuses a stored result for
        // the chosen mode if there is one.
        if( modeOnly )
            clearTempFiles();
        else
        {
            // A stored file for this mode is shown at once; any threshold run is cancelled without
            // restart, and pendingMode is pointed at the stored file so that a save can use it.
            if( tempFiles[ mode ] != null )
            {
                if( thresholdTask != null )
                {
                    thresholdTask.cancel();
                    restartThreshold = false;
                }

                pendingMode = thresholdMode;
                setProgressVisibility( View.VISIBLE );
                showJpeg( tempFiles[ mode ] );
                return;
            }
        }

        // Mode 0 needs no thresholding: the preview is shown as is, and applyThreshold makes the
        // full-size file.
        if( mode ==  0 ) // DOC_MODE_ORIG
        {
            if( thresholdTask != null )
                thresholdTask.cancel();

            if( currentBitmap != null )
            {
                showBitmap(currentBitmap);
                setProgressVisibility(View.INVISIBLE);

                applyThreshold( false );
            }
        }
        else
        {
            // With no preview yet and no task, nothing starts here; onImageLoaded calls applyMode
            // later.
            if( thresholdTask != null || currentBitmap == null )
            {
                if( thresholdTask != null )
                {
                    // A run for the same mode is left to finish.
                    if( thresholdTask.mode() == mode )
                        return;

                    thresholdTask.cancel();
                    // The new run starts from onThresholdCancelled once the old one has stopped.
                    restartThreshold = true;
                }
            }
            else
            {
                // The bar is hidden again by onPhotoLoaded after the full-size result loads, or by
                // onThresholdCancelled.
                setProgressVisibility( View.VISIBLE );
                startThreshold();
            }
        }
    }

    private void resetBitmap( Bitmap bitmap )
    {
        log.d("resetBitmap " + ( bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "null" ));

        // A fresh preview drops the saved zoom, so onReset does not restore a stale matrix.
        imageMatrix = null;
        imageView.setImageBitmap( bitmap );
    }

    /**
     * Drawable size and matrix captured by showJpeg before a load, and used in onPhotoLoaded to
     * carry the zoom over to the loaded JPEG.
     */
    private int jpegWidth, jpegHeight;
    private Matrix pendingMatrix;

    @Override
    public void onPhotoLoaded( PhotoLoader loader )
    {
        // Clears whatever matrix the loader left before the rescaled or saved one is applied.
        imageView.setImageMatrix( null );
        if( pendingMatrix != null )
        {
            // Rescales from the previous drawable's size to the JPEG's size; for example, a
            // 1024-wide preview at scale 2.0 becomes scale 0.5 for a 4096-wide JPEG.
            imageMatrix = rescaleMatrix( pendingMatrix, jpegWidth, jpegHeight, imageView.getDrawableIntrinsicWidth(), imageView.getDrawableIntrinsicHeight() );
            pendingMatrix = null;
        }

        if( imageMatrix != null )
            imageView.setImageMatrix( imageMatrix );

        // Undoes the hiding done in showJpeg.
        imageView.setIsCurrentlyVisible( true );

        // Ends the progress shown while a mode result was being made or loaded.
        setProgressVisibility( View.INVISIBLE );
    }

    private Matrix rescaleMatrix(Matrix matrix, int currentWidth, int currentHeight, int newWidth, int newHeight)
    {
        // Equal sizes return an unchanged copy.
        Matrix newMatrix = new Matrix(matrix);

        if( currentWidth != newWidth || currentHeight != newHeight )
        {
            float[] values = new float[9];
            // Only the width ratio is used, so the aspect ratio is assumed to be the same. The
            // result keeps the translation and a uniform scale only, dropping any other matrix
            // terms.
            float delta = (float) newWidth / currentWidth;

            newMatrix.getValues(values);
            float translateX = values[Matrix.MTRANS_X];
            float translateY = values[Matrix.MTRANS_Y];
            float scale = values[Matrix.MSCALE_X];

            log.d("Current scale: " + scale + " translate: " + translateX + ", " + translateY);

            // For example, scale 2.0 with a width going from 1000 to 4000 gives delta 4 and a new
            // scale of 0.5, so the image keeps its on-screen size.
            scale /= delta;
            newMatrix = new Matrix();
            newMatrix.postScale( scale, scale, 0, 0 );
            newMatrix.postTranslate( translateX, translateY );

            newMatrix.getValues(values);
            translateX = values[Matrix.MTRANS_X];
            translateY = values[Matrix.MTRANS_Y];
            scale = values[Matrix.MSCALE_X];
            log.d("New scale: " + scale + " translate: " + translateX + ", " + translateY);
        }

        return newMatrix;
    }

    private void showJpeg(File tempFile)
    {
        log.d("showJpeg");

        // Kept hidden until onPhotoLoaded, so the image is not shown before its matrix is applied.
        imageView.setIsCurrentlyVisible( false );

        // With no current matrix, the JPEG is shown at its default fit and no zoom is carried
        // over.
        Matrix matrix = imageView.getImageMatrix();
        if( matrix == null )
        {
            imageMatrix = null;
            PhotoLoader.load(imageView, tempFile.getAbsolutePath(), null, this, null, 0);
        }
        else {
            // The size of the drawable being replaced, which is the source size for rescaleMatrix.
            jpegWidth = imageView.getDrawableIntrinsicWidth();
            jpegHeight = imageView.getDrawableIntrinsicHeight();

            pendingMatrix = new Matrix(matrix);
            log.d("Current size " + jpegWidth + "x" + jpegHeight);

            PhotoLoader.load(imageView, tempFile.getAbsolutePath(), null, this, null, 0);
        }
    }

    boolean rotateTo( int rotation )
    {
        // With a source bitmap only the target is recorded; PreviewLoadTask rotates the pixels and
        // then moves bitmapRotationBase up.
        if( sourceBitmap != null )
        {
            // Refuses a new turn until the previous one has been applied to the bitmap.
            if( bitmapRotationBase != currentRotation )
                return false;

            currentRotation = rotation;
            return true;
        }
        else if( image != null )
        {
            // With an Image, the new orientation is set directly on it and getRotation reads it
            // back from there.
            ImageOrientation imageOrient = ImageOrientation.fromDegrees(rotation);
            image.setOrientation( imageOrient );
            return true;
        }
        else
            return false;
    }

    /**
     * A bitmap set from outside counts as unrotated, so both rotation fields restart at 0.
     */
    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
        bitmapRotationBase = 0;
        currentRotation = 0;
    }

    /**
     * Registers the committed temp file as the page's cropped image in the background, then
     * dismisses the overlay and finishes the activity.
     */
    private class FileSaveImageTask extends AsyncTask<Void, Void, Void>
    {
        private long timestamp;
        private File file;
        FileSaveImageTask( File f, long lTimestamp )
        {
            super();
            file = f;
            timestamp = lTimestamp;
        }

        @Override
        protected Void doInBackground( Void... v )
        {
            // The page id serves as the timestamp; an id of 0 or less skips the model update, and
            // the activity still finishes.
            if( timestamp > 0 )
            {
                DocumentModel model = new DocumentModel();
                model.addCroppedImage( timestamp, file.getAbsolutePath(), false );
                // The stored orientation is set to NORMAL together with the new file.
                model.setProcessedImageOrientation( timestamp, ImageOrientation.NORMAL );
            }
            log.d( "ApplyTask - the temp file '" + file.getAbsolutePath() + "' is permanently set as cropped image" );

            return null;
        }

        @Override
        protected void onPostExecute( Void v )
        {
            // Runs on the main thread, so the overlay can be closed here.
            dismissProgress();
            log.d("FinalSaveImageTask finished successfully");

            finishWithResult();
        }
    }

    /**
     * Reads the page's cropped Image by page id in the background, then starts the first preview
     * load.
     */
    private class ImageLoadTask extends AsyncTask<Long, Void, Void>
    {
        private Image image;

        @Override
        protected Void doInBackground(Long... thisTimestamp) {
            long timestamp = thisTimestamp[0];
            // The model is read off the main thread; the result is handed over in onPostExecute.
            image = new DocumentModel().getCroppedImage( timestamp );

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            PageThresholdFragment.this.image = image;
            // Drops the task's own reference once the fragment holds the image.
            image = null;

            new PreviewLoadTask(true).execute();
        }
    }

    /**
     * Captures its inputs on the main thread when constructed, builds a capped working bitmap and
     * the preview size in the background, and, on the first load, judges crop quality.
     */
    private class PreviewLoadTask extends AsyncTask<Void, Void, Bitmap>
    {
        int rotation = 0;
        Bitmap bitmap = null;
        int orientation = 0;
        Image image = null;
        boolean checkQuality = false;
        boolean goodQuality = true;

        /**
         * Must be constructed on the main thread, because it reads the fragment's rotation and
         * bitmap fields.
         */
        PreviewLoadTask( boolean checkQuality )
        {
            this.checkQuality = checkQuality;

            bitmap = sourceBitmap;
            // Rotation still to be applied; for example, base 90 with target 180 gives 90.
            orientation = ImageOrientation.normalizeDegrees( currentRotation - bitmapRotationBase );

            image = PageThresholdFragment.this.image;
        }

        @Override
        protected Bitmap doInBackground(Void... v) {
            // A source bitmap is rotated if needed; if rotation returns null, the unrotated bitmap
            // is used.
            if( bitmap != null ) {
                // A source bitmap is used at full size; only the Image branch below caps its area.
                if( orientation != 0 ) {
                    Bitmap bitmap1 = ImageRotator.rotate(bitmap, orientation);
                    if (bitmap1 != null) {
                        bitmap = bitmap1;
                        orientation = 0;
                    }
                }
            }
            else if( image != null )
            {
                // Orientations other than the three listed leave the rotation at 0.
                ImageOrientation fileOrientation = image.getSize().getOrientation();
                switch( fileOrientation )
                {
                    case ROTATE_90:         rotation = 90;  break;
                    case ROTATE_180:        rotation = 180; break;
                    case ROTATE_270:        rotation = 270; break;
                }

                // The Image is decoded at no more than 3 megapixels; for example, 4000x3000 gives
                // ratio 4, r = 2 and a request of 2000x1500.
                final double MAX_AREA = 3.0;//Mpixels
                final double threshold = MAX_AREA * 1000000.0;
                Image.ImageSize size = image.getSize();

                int w = size.getWidth(), h = size.getHeight();
                // For 90 and 270 the width and height are swapped, so the requested size is given
                // in the turned orientation.
                if( rotation == 90 || rotation == 270 )
                {
                    w = size.getHeight();
                    h = size.getWidth();
                }

                // Rounding is to the nearest pixel, and images already within the cap keep their
                // size.
                double curArea = w * h;
                int reqW = w, reqH = h;
                if( curArea / threshold > 1 )
                {
                    double r = Math.sqrt( curArea / threshold );
                    reqW = (int)( w / r + 0.5 );
                    reqH = (int)( h / r + 0.5 );
                }

                // May return null, which leads to onImageLoaded with a null preview.
                bitmap = image.getScaledBitmap( reqW, reqH, null, Image.RestrictMemory.NONE );

                log.d("Big bitmap (source " + w + "x" + h + ", requested " + reqW + "x" + reqH + ", actual " + ( bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "null" ) + ")" );
            }

            // A null bitmap skips the size and quality work, and previewWidth and previewHeight
            // keep their old values.
            if( bitmap == null )
                return null;

            // The preview size starts as the full bitmap size and is reduced below only when it is
            // larger than the limit.
            previewWidth = bitmap.getWidth();
            previewHeight = bitmap.getHeight();

            // The limit is 1024 per side, or the view size where smaller; for example, 2000x1500
            // in a 1080x1800 view gives ratio min(0.512, 0.683) = 0.512, so 1024x768.
            final int MAX_BUTTON_SIZE = 1024;
            int width = MAX_BUTTON_SIZE;
            int height = MAX_BUTTON_SIZE;
            // A view that has not been measured reports 0, and only the 1024 cap is used.
            if( previewMaxWidth > 0 )
            {
                width = Math.min( MAX_BUTTON_SIZE, previewMaxWidth );
                height = Math.min( MAX_BUTTON_SIZE, previewMaxHeight );
            }

            // Only the target size is computed here; ThresholdNative receives both the bitmap and
            // this size.
            if( bitmap.getWidth() > width || bitmap.getHeight() > height )
            {
                double ratio = Math.min( (double)width / bitmap.getWidth(), (double)height / bitmap.getHeight() );

                previewWidth = (int)( (double)bitmap.getWidth() * ratio + 0.5 );
                previewHeight = (int)( (double)bitmap.getHeight() * ratio + 0.5 );

                log.d( "Preview bitmap (scaled to " + previewWidth + "x" + previewHeight + ")" );
            }

            // Runs only on the first load and when the quality check is enabled; a reload after a
            // turn keeps the earlier verdict.
            if( checkQuality )
            {
                // getActivity is called from the background thread.
                if( AppUtils.isQualityCheckEnabled( getActivity() ) )
                {
                    if( pageProperties.getCropMode() == PageProperties.PageCropMode.PAGE_CROP_MODE_QUAD )
                    {
                        // A quad set by the caller is used first, then the stored one if the page
                        // has crop data.
                        QuadInfo quad = quadInfo;
                        if( quad == null && pageProperties.getHasCropData() > 0 )
                        {
                            DocumentModel model = new DocumentModel();
                            quad = model.getCropQuad( pageProperties.getId() );
                        }

                        if( quad != null )
                        {
                            // Counts the four edges whose bit in the mask is clear; more than one
                            // such edge sets goodQuality to false, and otherwise the quad is
                            // tested for blur.
                            int edgeErrorMask = quad.getEdgeErrorMask( );
                            int goodEdgeCount = 0;
                            for( int i = 0; i < 4; ++i )
                            {
                                if( ( edgeErrorMask & ( 1 << i ) ) == 0 )
                                    ++goodEdgeCount;
                            }
                            if( goodEdgeCount > 1 )
                            {
                                goodQuality = false;
                            }
                            else
                            {
                                // The native call takes four x values followed by four y values,
                                // not interleaved pairs.
                                int[] pointCoords = new int[8];
                                List<Point> quadPoints = quad.getPoints( );
                                for( int i = 0; i < 4; ++i )
                                {
                                    pointCoords[i] = quadPoints.get( i ).x;
                                    pointCoords[i + 4] = quadPoints.get( i ).y;
                                }
                                if( BitmapNative.isQuadBlurred( quad.getSrcWidth( ), quad.getSrcHeight( ), pointCoords ) )
                                    goodQuality = false;
                            }
                        }
                        else
                            log.d("No quad info 1");
                    }
                    else if( pageProperties.getCropMode() == PageProperties.PageCropMode.PAGE_CROP_MODE_BOOK )
                    {
                        // The book outline follows the same steps, with its six flag bits and six
                        // corners.
                        PageOutline quad = bookInfo;
                        if( quad == null && pageProperties.getHasCropBookData() > 0 )
                        {
                            DocumentModel model = new DocumentModel();
                            quad = model.getCropBookQuad( pageProperties.getId() );
                        }

                        if( quad != null )
                        {
                            // Checks six bits here, against four in the quad case.
                            int edgeErrorCode = quad.getFlags( );
                            int goodEdgesCount = 0;
                            for( int i = 0; i < 6; ++i )
                            {
                                if( ( edgeErrorCode & ( 1 << i ) ) == 0 )
                                    ++goodEdgesCount;
                            }
                            if( goodEdgesCount > 1 )
                            {
                                goodQuality = false;
                            }
                            else
                            {
                                int[] pointCoords = new int[8];
                                List<Point> quadPoints = quad.getCorners( );
                                // Corners 0, 2, 3 and 5 of the six form the quad that is tested
                                // for blur.
                                int[] indexes = new int[] { 0, 2, 3, 5 };
                                for( int i = 0; i < 4; ++i )
                                {
                                    pointCoords[i] = quadPoints.get( indexes[ i ] ).x;
                                    pointCoords[i + 4] = quadPoints.get( indexes[ i ] ).y;
                                }
                                if( BitmapNative.isQuadBlurred( quad.getWidth( ), quad.getHeight( ), pointCoords ) )
                                    goodQuality = false;
                            }
                        }
                        else
                            log.d("No quad info 1");
                    }
                }
            }

            return bitmap;
        }

        /**
         * Written in onPreExecute on the main thread before doInBackground reads them; both stay 0
         * when the view is missing.
         */
        int previewMaxWidth;
        int previewMaxHeight;

        @Override
        protected void onPreExecute() {
            // Reads the view's current size for the preview cap.
            if( imageView != null )
            {
                previewMaxWidth = imageView.getWidth();
                previewMaxHeight = imageView.getHeight();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            // When working from a source bitmap, the rotated bitmap replaces it and the base moves
            // up to the target, so rotateTo accepts the next turn.
            if( sourceBitmap != null && bitmap != null )
            {
                sourceBitmap = bitmap;
                bitmapRotationBase = currentRotation;
            }

            // Only the first load judges the quality; a reload after a turn keeps its verdict.
            if( checkQuality )
                PageThresholdFragment.this.showCropRate = goodQuality;

            onImageLoaded( bmp, checkQuality );
        }
    }

    /**
     * detectOrientation is true only for the first load; reloads after a turn go straight to
     * processing.
     */
    private void onImageLoaded( Bitmap bitmap, boolean detectOrientation )
    {
        // From here on, applyThreshold can start full-size tasks.
        bitmapLoaded = true;

        currentBitmap = bitmap;

        log.d("translate onImageLoaded");

        resetBitmap( currentBitmap );

        // Detection runs once when the page has no stored orientation; otherwise the current mode
        // is processed at once.
        if( detectOrientation && !pageProperties.isOrientationSet() )
            new OrientationDetectTask().execute();
        else
            applyMode();
    }

    /**
     * Runs native orientation detection on the preview in the background and turns the image when
     * the result calls for it; onPostExecute either reloads the preview or processes the current
     * mode.
     */
    private class OrientationDetectTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... v)
        {
            long startCpuTime = System.nanoTime();

            int orient;
            try {
                // Any Throwable, including native errors, is caught, and the preview is kept
                // unturned.
                orient = ThresholdNative.DetectOrientation(currentBitmap);
            }
            catch (Throwable t) {
                log.e("PageThresholdFragment::DetectOrientationTask::doInBackground: DetectOrientation threw " + t.getMessage());
                return null;
            }

            long cpuTime = System.nanoTime() - startCpuTime;
            log.d("Orientation detection CPU time " + (cpuTime / 1000000));
            log.d("Orientation detection result " + orient);

            int deltaOrientation = getRotation();
            // A negative result or 2 means no rotation. Any other value, in quarter turns, is added
            // to the current rotation in degrees and normalized. A nonzero result that is accepted
            // clears currentBitmap, and onPostExecute then reloads the preview.
            if( orient >= 0 && orient != 2 )
            {
                orient = orient * 90 + getRotation();

                deltaOrientation = ImageOrientation.normalizeDegrees( orient );
            }

            // For example, result 1 with rotation 90 gives 180; a refused turn keeps the current
            // preview.
            if( deltaOrientation != getRotation() && rotateTo( deltaOrientation ) )
                currentBitmap = null;

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // A cleared preview means a turn was accepted, so a new preview is loaded without a
            // second quality check or detection.
            if( currentBitmap == null )
                new PreviewLoadTask(false).execute();
            else
                applyMode();
        }
    }

}
