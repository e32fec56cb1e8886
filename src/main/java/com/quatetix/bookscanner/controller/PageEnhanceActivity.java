/*
 * Runs the crop step for scanned pages: it shows one page at a time in a PageEnhanceFragment,
 * keeps the crop the user edits, and hands the result to PageThresholdActivity. There are two crop
 * shapes. When quadMode is true it uses a PageOutline for a book spread; otherwise it uses a
 * four-corner QuadInfo. Each shape has a saved copy (detected or loaded) and a current copy
 * (edited), and cropReset marks that the preset was cleared. onCreate reads the page from the
 * intent, and onResume builds the fragment through showCurrentPage. applyCrop then either sends
 * the raw image straight on or runs a crop task whose callback starts thresholding with request
 * code 1 (quad) or 2 (book). onActivityResult then moves to the right half, the next listed page,
 * export or finish.
 */
package com.quatetix.bookscanner.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quatetix.TargetConfig.Flavor;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.CommonPreferences.Keys;
import com.quatetix.bookscanner.common.IoUtils;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.OperationStatus;
import com.quatetix.bookscanner.common.util.PageOutline;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.error.CrashHandler;
import com.quatetix.bookscanner.image.CropView;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;
import com.quatetix.bookscanner.model.PageProperties.PageBookModeType;
import com.quatetix.bookscanner.model.PageProperties.PageCropMode;
import com.quatetix.config.BuildSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user adjust the crop area of a page before it is thresholded.
 */
public class PageEnhanceActivity extends ToolbarActivity implements CropView.CropActionListener,
        View.OnClickListener, View.OnLongClickListener, CropApplyTask.ResultCallback,
        CropBookApplyTask.ResultCallback,
        ActivityCallbacks, TaskListener<Bundle> {
    /**
     * Debug logger for this activity, used to trace lifecycle calls and crop values.
     */
    private final LogHelper log = new LogHelper(this, true);
    private PageEnhanceFragment fragment;
    /**
     * Quad as detected or loaded from the page's stored crop data; the restore actions copy it
     * back into currentQuadInfo.
     */
    private QuadInfo savedQuadInfo;
    /**
     * Editable quad: onCropPointsChanged writes the user's moves here, and applyCrop reads it
     * first.
     */
    private QuadInfo currentQuadInfo;
    /**
     * Book outline as reported by onBookQuadAvailable, kept apart so it can be restored after the
     * user clears or edits the crop.
     */
    private PageOutline savedBookOutline;
    /**
     * Editable book outline, built or updated from the fragment's points in onCropPointsChanged.
     */
    private PageOutline bookOutline;
    /**
     * Ids of bitmaps held by MyApplication, read from the intent; 0 means none was passed. Only
     * the first fragment built gets one.
     */
    private long previewBitmapId;
    private long fullResBitmapId;
    /**
     * 0 for a single page or the left half of a spread, 1 while the right half of a two-page
     * spread is being processed.
     */
    private int rightPageStep = 0;
    /**
     * True selects the book-outline path and false the single-quad path, in applyCrop,
     * showCurrentPage and the toggles.
     */
    private boolean quadMode = true;
    private boolean externalScan;
    /**
     * Set once export starts and kept across recreation, so showCurrentPage stops rebuilding the
     * fragment.
     */
    private boolean deactivated;
    /**
     * Set from the configuration in onCreate and reset to 0 (equal to ORIENTATION_UNDEFINED) when
     * the next listed page is loaded.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * From the IS_NEW_IMAGE extra; when set, back offers to discard the page or document instead
     * of leaving.
     */
    private boolean newImage = false;
    private Menu menu;
    public Handler handler = new Handler();
    private PageBookModeType bookModeType = PageBookModeType.PAGE_BOOK_MODE_TYPE_BOTH_PAGES;
    /**
     * Copied from the page in onCreate and takePageModes; it decides the starting value of
     * quadMode.
     */
    private PageCropMode cropMode = PageCropMode.PAGE_CROP_MODE_UNKNOWN;
    /**
     * Ratios set by setCropRatio or left null; null makes showCurrentPage fall back to the page's
     * stored ratio. A user edit of the points clears the matching field.
     */
    private Float cropRatio;
    private Float bookCropRatio;

    private DocumentInfo documentInfo;
    private PageProperties pageProperties;
    /**
     * Ids of the pages to crop in turn, from CROP_PAGE_LIST; null when a single page was opened.
     */
    private ArrayList<Long> pageIds;
    /**
     * Position in pageIds; saved in onSaveInstanceState so a recreated activity resumes at the
     * same page.
     */
    private int pageListIndex;
    /**
     * True when no preset crop applies or the user cleared it. applyCrop then ignores any quad or
     * outline and sends the whole raw image on.
     */
    private boolean cropReset;
    /**
     * Guards the one-time handoff of the intent's preloaded bitmap to the first fragment.
     */
    private boolean initialBitmapLoaded;
    /**
     * True from applyCrop (or onComplete) until a threshold start; while set, back cancels the
     * work instead of leaving.
     */
    private boolean applying;
    /**
     * Set when back is pressed during an apply. The next startThreshold or startThresholdBook
     * redisplays the page instead of opening thresholding, and applyCrop is blocked until then.
     */
    private boolean backRequested;
    private ImportPagesTask importTask = null;
    private CropBookApplyTask applyTask = null;

    /**
     * Passed to the fragment on each showCurrentPage. It is turned off for book mode, after a crop
     * is applied, and after a back press during an apply.
     */
    private boolean autoSkipCrop = true;

    /**
     * In the AD_FREE flavor the icon is on an options menu item, either the one given or one
     * looked up in the stored menu. Other flavors keep it on an ImageButton with the same id in
     * the title bar.
     */
    private void updateQuadModeIcon(final MenuItem item) {
        final int iconId = quadMode ? R.drawable.lab_book : R.drawable.lab_doc;
        if (BuildSettings.flavor == Flavor.AD_FREE) {
            if (item != null) {
                setMenuIcon(item, iconId);
            } else {
                setMenuIconById(R.id.quadMode, iconId);
            }
        } else {
            final ImageButton titleBarButton = (ImageButton) findViewById(R.id.quadMode);
            if (titleBarButton != null) {
                titleBarButton.setImageResource(iconId);
            }
        }
    }

    /**
     * Removing the fragment and setting the flag leaves the screen empty while the export dialog
     * runs. Later onResume calls return early in showCurrentPage.
     */
    private void deactivate() {
        log.d("Deactivate");
        deactivated = true;
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
            fragment = null;
        }
    }

    private void exportScan() {
        // Exports the whole document under the tag DOCUMENT_SCAN. onDialogPositiveAction later
        // matches that tag to return the file name.
        IoUtils.startDocumentTask(
                this, new long[]{documentInfo.getId()}, new DocumentExportDialogFragment(), "DOCUMENT_SCAN", true);
        deactivate();
    }

    /**
     * Builds the fragment only when none exists. Since onPause removes it, each resume gets a
     * fresh one for the current pageProperties, while an existing fragment only gets its auto-crop
     * flag refreshed.
     */
    private void showCurrentPage() {
        if (deactivated) {
            log.d("Skip show current page - deactivated");
            return;
        }
        if (fragment == null) {
            fragment = new PageEnhanceFragment();
            fragment.setAutoCrop(autoSkipCrop);
            final DocumentModel model;
            // Stored crop data is read only when neither quad is known, so edits kept in the
            // fields survive pause and resume. A value of -1 shows the toast, and a value above 0
            // loads the stored quad.
            if (savedQuadInfo == null && currentQuadInfo == null) {
                model = new DocumentModel();
                if (pageProperties.getHasCropData() == -1) {
                    Toast.makeText(this, "AutoCrop in progress", Toast.LENGTH_LONG).show();
                } else if (pageProperties.getHasCropData() > 0) {
                    savedQuadInfo = model.getCropQuad(pageProperties.getId());
                    // The editable copy is made only when the loaded quad has points. Otherwise
                    // currentQuadInfo stays null and the preset below falls to cropReset = true.
                    if (savedQuadInfo != null && savedQuadInfo.getPoints() != null) {
                        currentQuadInfo = new QuadInfo(savedQuadInfo);
                    }
                }
            }

            // A ratio set on this activity wins over the page's stored one. Only positive values
            // reach the fragment, so null, 0 or negative leave it unset.
            Float ratio = this.cropRatio;
            if (ratio == null) {
                ratio = pageProperties.getCropDataRatio();
            }
            if (ratio != null && 0.0f < ratio) {
                fragment.setCropRatio(ratio);
            }

            ratio = this.bookCropRatio;
            if (ratio == null) {
                ratio = pageProperties.getCropBookDataRatio();
            }
            if (ratio != null && 0.0f < ratio) {
                fragment.setBookCropRatio(ratio);
            }

            // Only the shape for the current mode is preset. With nothing to preset, cropReset
            // becomes true, and applyCrop will send the whole image.
            if (quadMode) {
                if (bookOutline != null) {
                    // Preset edge to detected quad
                    fragment.applyBookQuadInfo(bookOutline, false);
                    cropReset = false;
                } else {
                    cropReset = true;
                }
            } else {
                if (currentQuadInfo != null) {
                    // Preset edge to detected quad
                    fragment.applyQuadInfo(currentQuadInfo, false);
                    cropReset = false;
                } else {
                    cropReset = true;
                }
            }
            updateQuadSelectorIcon(null);

            log.d("showCurrentPage " + pageProperties.getId());
            final Bundle args = new Bundle();
            pageProperties.saveToBundle(args);
            fragment.setArguments(args);
            // Full resolution is preferred over the preview, and the flag tells the fragment which
            // one it got. For example, previewBitmapId 5 and fullResBitmapId 0 hand over bitmap 5
            // with false.
            if (!initialBitmapLoaded && (previewBitmapId != 0 || fullResBitmapId != 0)) {
                final MyApplication app = (MyApplication) getApplication();
                fragment.setPreloadedBitmap(app.getBitmap(fullResBitmapId == 0 ? previewBitmapId : fullResBitmapId), fullResBitmapId != 0);
                initialBitmapLoaded = true;
            }
            // The fragment is added with an empty tag; this activity keeps its own reference in
            // the field.
            getFragmentManager().beginTransaction().add(
                    R.id.pageEnhanceFragment, fragment, "").commit();
        } else {
            fragment.setAutoCrop(autoSkipCrop);
        }
        updateTitle();
    }

    private boolean canExport() {
        return true;
    }

    /**
     * On Android 6 and later, a missing write permission is requested with code 1 and handled in
     * onRequestPermissionsResult. Otherwise export starts at once.
     */
    private void requestExportPermission() {
        if (!canExport()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        } else {
            exportScan();
        }
    }

    /**
     * Adds the page position when the document has more than one page. For example, page 2 of 5 in
     * "Notes" gives "Notes (2/5)".
     */
    private void updateTitle() {
        String title = pageProperties.getDocument().getName();
        if (pageProperties.getDocument().getNumPages() > 1) {
            title += " (" + pageProperties.getIdxWithinDoc() + "/" + pageProperties.getDocument().getNumPages() + ")";
        }
        // AD_FREE shows the title in the custom action bar view, ellipsized in the middle; other
        // flavors use the toolbar title.
        if (BuildSettings.flavor == Flavor.AD_FREE) {
            final TextView tv = (TextView) findViewById(R.id.pageEnhanceTitle);
            if (tv != null) {
                tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                tv.setText(title);
            }
        } else {
            getAbToolbar().setTitle(title);
        }
    }

    @Override
    public void onPageLoaded() {
        // The fragment may be absent after onPause or deactivate, so the call is forwarded only
        // when it exists.
        if (fragment != null) {
            fragment.onPageLoaded();
        }
    }

    @Override
    public void reloadPage() {
        // With a fragment present this only refreshes the auto-crop flag and the title; a new page
        // is shown only after the fragment has been removed.
        showCurrentPage();
    }

    /**
     * Sends the current page on with its crop. Both paths try the in-memory shape first, then the
     * page's stored crop. If there is none, or cropReset is set, or the fragment reports it
     * contains the shape, the raw image goes straight to thresholding. Otherwise a crop task runs,
     * and its callback starts thresholding.
     */
    public void applyCrop() {
        // The call is ignored while a load or apply is running, or after back was pressed during
        // one.
        if (fragment == null || fragment.isLoading() || backRequested) {
            return;
        }
        // These flags let onBackPressed cancel the work. startThreshold and startThresholdBook
        // clear them.
        applying = true;
        fragment.setLoading(true);
        if (quadMode) {
            PageOutline outline = bookOutline;
            final DocumentModel model;
            if (outline == null) {
                model = new DocumentModel();
                outline = model.getCropBookQuad(pageProperties.getId());
            } else {
                model = null;
            }
            // The outline is dropped when the user cleared the crop or the fragment reports it
            // contains the outline, so the whole raw image is sent instead.
            boolean manualCrop = (outline != null && (cropReset || fragment.containsBookQuad(outline)));
            if (manualCrop) {
                outline = null;
            }
            if (outline == null) {
                // The fragment's raw image is used when loaded; otherwise it is read from the
                // model, reusing the one already made for the crop lookup.
                Image rawImage = fragment.getRawImage();
                if (rawImage == null) {
                    final DocumentModel m = model == null ? new DocumentModel() : model;
                    rawImage = m.getRawImage(pageProperties.getId());
                }
                startThreshold(rawImage, null, null);
            } else {
                // A page already set to the right-page type keeps that type on the fragment before
                // the crop runs.
                if (bookModeType == PageBookModeType.PAGE_BOOK_MODE_TYPE_RIGHT_PAGE) {
                    fragment.setBookModeType(PageBookModeType.PAGE_BOOK_MODE_TYPE_RIGHT_PAGE);
                }
                fragment.resetCrop();
                log.d("apply crop process page " + pageProperties.getIdxWithinDoc());
                // The task gets the preloaded bitmap taken from the fragment and the current
                // cropRatio, which may be null. Its last argument is false only for a right page.
                // The result arrives in onCropApplied, and the task is kept in a field so back can
                // cancel it.
                applyTask = new CropBookApplyTask(this, this, pageProperties.getId(),
                        fragment.takePreloadedBitmap(), outline, cropRatio,
                        false, bookModeType != PageBookModeType.PAGE_BOOK_MODE_TYPE_RIGHT_PAGE);
                applyTask.execute();
            }
        } else {
            QuadInfo quad = currentQuadInfo;
            final DocumentModel model;
            if (quad == null) {
                model = new DocumentModel();
                quad = model.getCropQuad(pageProperties.getId());
            } else {
                model = null;
            }
            // Same drop rule as the book path, applied to the quad and fragment.containsQuad.
            boolean manualCrop = (quad != null && (cropReset || fragment.containsQuad(quad)));
            if (manualCrop) {
                quad = null;
            }
            if (quad == null) {
                Image rawImage = fragment.getRawImage();
                if (rawImage == null) {
                    final DocumentModel m = model == null ? new DocumentModel() : model;
                    rawImage = m.getRawImage(pageProperties.getId());
                }
                startThreshold(rawImage, null, null);
            } else {
                fragment.resetCrop();
                log.d("apply crop process page " + pageProperties.getIdxWithinDoc());
                // The result arrives in onQuadCropApplied. This task is not kept in a field, so
                // back cannot cancel it, but backRequested turns its result into a redisplay.
                final CropApplyTask task = new CropApplyTask(
                        this, this, pageProperties.getId(), fragment.takePreloadedBitmap(), quad, cropRatio,
                        false);
                task.execute();
            }
        }
    }

    void disableAutoSkip() {
        autoSkipCrop = false;
    }

    /**
     * With auto skip, a page detected inside the picture is cropped at once, without waiting for
     * the user.
     */
    void onQuadNotContained() {
        // applyCrop returns without effect while the fragment is loading or after a back press
        // during an apply.
        applyCrop();
    }

    /** With auto skip, the detection found no page short of the whole picture: the user crops. */
    void onQuadContained() {
        disableAutoSkip();
    }

    /**
     * @return the bookModeType
     */
    public PageBookModeType getBookModeType() {
        return bookModeType;
    }

    /** The page's own book page type and crop mode, taken as onCreate takes the first page's. */
    private void takePageModes() {
        bookModeType = pageProperties.getBookModeType();
        cropMode = pageProperties.getCropMode();
        // QUAD mode gives false and BOOK mode gives true. Any other mode uses the last mode the
        // user picked, stored by toggleQuadMode, and true when nothing is stored.
        quadMode = cropMode == PageCropMode.PAGE_CROP_MODE_QUAD ? false :
                (cropMode == PageCropMode.PAGE_CROP_MODE_BOOK ? true :
                        PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Keys.QUAD_IN_BOOK_MODE.getKey(), true));
        // Book mode does not auto-skip the crop, so the user always sees the outline first.
        if (quadMode) {
            autoSkipCrop = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.d("onActivityResult");
        // Request code 1 comes from startThreshold (quad) and code 2 from startThresholdBook. This
        // runs before onResume, which then builds the fragment for whatever page is current.
        switch(requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    if (pageIds != null) {
                        // Moves to the next listed page and clears every shape, ratio and flag
                        // left from the previous page. The following onResume shows the new page.
                        if (++pageListIndex < pageIds.size()) {
                            pageProperties = new DocumentModel().getPage(pageIds.get(pageListIndex));
                            takePageModes();
                            bookOutline = savedBookOutline = null;
                            currentQuadInfo = savedQuadInfo = null;
                            cropRatio = null;
                            cropReset = false;
                            orientation = 0;
                        } else {
                            // Past the last listed page, an external scan goes to export and any
                            // other caller simply finishes.
                            if (externalScan) {
                                requestExportPermission();
                            } else {
                                finish();
                            }
                        }
                    } else {
                        // A result carrying CROP_SHOW_RATE means the rating step already ran
                        // downstream, so this activity just closes.
                        boolean showRate = data != null && data.getBooleanExtra("CROP_SHOW_RATE", false);
                        if (showRate) {
                            finish();
                        } else {
                            if (!externalScan) {
                                Intent intent = AppUtils.createPageIntent(this, pageProperties);

                                // The rating prompt is requested only while it has never been
                                // shown and rating is enabled. CLEAR_TOP returns to an existing
                                // page screen instead of stacking a new one.
                                if (AppUtils.getRateShownCount(this) < 1 && AppUtils.isRateEnabled(this)) {
                                    intent.putExtra("CROP_SHOW_RATE", true);
                                }

                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                                finish();
                            } else {
                                requestExportPermission();
                            }
                        }
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // Switch to right page
                    if (rightPageStep != 1 &&
                            bookModeType == PageBookModeType.PAGE_BOOK_MODE_TYPE_BOTH_PAGES) {
                        rightPageStep = 1;
                    } else {
                        if (pageIds != null) {
                            if (++pageListIndex < pageIds.size()) {
                                pageProperties = new DocumentModel().getPage(pageIds.get(pageListIndex));
                                takePageModes();
                                rightPageStep = 0;
                                bookOutline = savedBookOutline = null;
                                currentQuadInfo = savedQuadInfo = null;
                                cropRatio = null;
                                cropReset = false;
                                orientation = 0;
                            } else {
                                if (externalScan) {
                                    requestExportPermission();
                                } else {
                                    finish();
                                }
                            }
                        } else {
                            boolean showRate = data != null && data.getBooleanExtra("CROP_SHOW_RATE", false);
                            if (showRate) {
                                finish();
                            } else {
                                if (!externalScan) {
                                    Intent intent = AppUtils.createPageIntent(this, pageProperties);

                                    if (AppUtils.getRateShownCount(this) < 1 && AppUtils.isRateEnabled(this)) {
                                        intent.putExtra("CROP_SHOW_RATE", true);
                                    }

                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);

                                    finish();
                                } else {
                                    requestExportPermission();
                                }
                            }
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // Cancelled during the right page step: fall back to a single page
                    if (rightPageStep == 1 &&
                            bookModeType == PageBookModeType.PAGE_BOOK_MODE_TYPE_BOTH_PAGES) {
                        // From here on the page is handled as a right page only, so later crops
                        // pass RIGHT_PAGE to the fragment and tasks.
                        rightPageStep = 0;
                        bookModeType = PageBookModeType.PAGE_BOOK_MODE_TYPE_RIGHT_PAGE;
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        log.d("onBackPressed");
        // For a new image, back is ignored outright while auto-skip is active; otherwise the user
        // confirms the discard.
        if (newImage) {
            if (autoSkipCrop) {
                log.d("onBackPressed skipped");
                return;
            }
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(
                    this);
            builder.title(pageIds == null ? R.string.title_discard_image:R.string.title_discard_document);
            builder.content(pageIds == null ? R.string.discard_image_question:R.string.discard_document_question);
            builder.contentColor(Color.BLACK);
            builder.positiveText(R.string.discard_image_button);
            builder.negativeText(android.R.string.cancel);
            builder.callback(new MaterialDialog.ButtonCallback() {

                @Override
                public void onPositive(final MaterialDialog dialog) {
                    // Remove page/document if new page
                    if (documentInfo.getNumPages() == 1 ||
                            (pageIds != null && pageIds.size() >= documentInfo.getNumPages())) {
                        final DocumentDeleteDialogFragment dialog2 = new DocumentDeleteDialogFragment(true);
                        IoUtils.startDocumentTask(PageEnhanceActivity.this,
                                new long[] {documentInfo.getId()}, dialog2, "DOCUMENT_DELETE", false);
                    } else {
                        final PageDeleteDialogFragment dialog2 = new PageDeleteDialogFragment(true);
                        final long[] ids = { pageProperties.getId() };
                        AppUtils.startPageTask(PageEnhanceActivity.this, PageEnhanceActivity.this.documentInfo.getId(), ids, dialog2, "PAGE_DELETE", false);
                    }
                }

                @Override
                public void onNegative(final MaterialDialog dialog) {
                }

            });
            final MaterialDialog dialog2 = builder.build();
            dialog2.show();
            log.d("onBackPressed skipped 2");
        } else if (applying) {
            log.d("onBackPressed skipped 3");

            // Cancel processing and unlock the view
            if (fragment != null) {
                fragment.refreshCrop();
            }
            if (applyTask != null) {
                applyTask.cancel();
                applyTask = null;
            }

            // Handle left/right page selection for book mode
            if (rightPageStep == 1) {
                rightPageStep = 0;
                bookModeType = PageBookModeType.PAGE_BOOK_MODE_TYPE_RIGHT_PAGE;
            }

            // backRequested makes a late crop result redisplay the page instead of opening
            // thresholding. Removing the fragment first makes showCurrentPage build a fresh one.
            backRequested = true;
            autoSkipCrop = false;
            if (fragment != null) {
                getFragmentManager().beginTransaction().remove(fragment).commit();
                fragment = null;
            }
            showCurrentPage();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(final View arg0) {
        // Title-bar buttons share the menu actions. They pass a null item, so icons are looked up
        // by id.
        switch (arg0.getId()) {
            case R.id.quadMode:
                toggleQuadMode(null);
                break;
            case R.id.quadSelector:
                toggleQuadSelector(null);
                break;
            case R.id.cropApply:
                applyCrop();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The crash handler is installed before super.onCreate, so failures during setup are also
        // caught.
        CrashHandler.install(getApplicationContext());
        log.d("onCreate called");

        super.onCreate(savedInstanceState);
        // Saved state restores the auto-skip flag, the export flag and the list position. The
        // PEAH_ key must match the spelling in onSaveInstanceState.
        if (savedInstanceState != null) {
            autoSkipCrop = savedInstanceState.getBoolean("PEHA_AUTO_SKIP_CROP");
            deactivated = savedInstanceState.getBoolean("PEHA_DEACTIVATED");
            pageListIndex = savedInstanceState.getInt("PEAH_PAGE_LIST_INDEX");
            log.d("Load page list index " + pageListIndex);
        }

        // Fix orientation
        orientation = getResources().getConfiguration().orientation;
        setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_page_enhance);
        initAbToolbar();

        final Intent intent = getIntent();
        externalScan = intent.getBooleanExtra("EXTERNAL_SCAN_REQUEST", false);

        final long documentId = intent.getLongExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", -1);
        // An id of -1 means the page itself came in the intent extras. Otherwise the page is read
        // from the stored document, either from the list or by index (1 when not given).
        if (documentId == -1) {
            pageProperties = new PageProperties(intent);
            documentInfo = pageProperties.getDocument();
        } else {
            documentInfo = new DocumentInfo(intent);
            final DocumentModel model = new DocumentModel();
            pageIds = (ArrayList<Long>) intent.getSerializableExtra("CROP_PAGE_LIST");
            if (pageIds != null) {
                // The intent's start index is used only on a fresh start; after recreation the
                // saved index wins.
                if (savedInstanceState == null) {
                    pageListIndex = intent.getIntExtra("CROP_PAGE_LIST_INDEX", 0);
                }
                pageProperties = model.getPage(pageIds.get(pageListIndex));
            } else {
                final int pageIndex = intent.getIntExtra("CROP_SINGLE_PAGE", 1);
                pageProperties = model.getPageByIndex(documentInfo.getId(), pageIndex);
            }
        }
        // Same mode setup as takePageModes, done inline; quadMode is worked out further below.
        bookModeType = pageProperties.getBookModeType();
        cropMode = pageProperties.getCropMode();
        newImage = intent.getBooleanExtra("IS_NEW_IMAGE", false);

        // A missing extra gives 0, which showCurrentPage reads as no preloaded bitmap.
        fullResBitmapId = intent.getLongExtra("RAW_FULL_RES_BITMAP", 0L);
        previewBitmapId = intent.getLongExtra("RAW_PREVIEW_BITMAP", 0L);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            if (BuildSettings.flavor == Flavor.AD_FREE) {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

                final LayoutInflater inflator = LayoutInflater.from(this);
                final View v = inflator.inflate(R.layout.activity_page_enhance_custom_ab, null);
                actionBar.setCustomView(v);
                getAbToolbar().setContentInsetsAbsolute(0, 0);

                // Click and long-click listeners go on each direct child of the custom bar, so its
                // buttons call onClick and show tool tips.
                setClickListeners((ViewGroup) v, this, this);
            }

            updateTitle();
        }
        // The crop buttons are looked up from the decor view, so they are found in the layout or
        // action bar alike.
        setupCropButtons(getWindow().getDecorView());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Counts visits to this screen in preferences, and the new count is committed at the end
        // of onCreate.
        final int useCount = prefs.getInt(Keys.USE_COUNT_PAGE_ENH_ACTIVITY.getKey(), 0) + 1;

        quadMode = cropMode == PageCropMode.PAGE_CROP_MODE_QUAD ? false :
                (cropMode == PageCropMode.PAGE_CROP_MODE_BOOK ? true :
                        prefs.getBoolean(Keys.QUAD_IN_BOOK_MODE.getKey(), true));
        if (quadMode) {
            autoSkipCrop = false;
        }

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Keys.USE_COUNT_PAGE_ENH_ACTIVITY.getKey(), useCount);
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Only AD_FREE uses a menu for the crop controls. The menu is still stored so
        // setMenuIconById can find items, and it returns early while the menu is null.
        if (BuildSettings.flavor == Flavor.AD_FREE) {
            getMenuInflater().inflate(R.menu.ab_activity_page_enhance, menu);
        }
        this.menu = menu;

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.d("onDestroy");
    }

    @Override
    public void onDialogNegativeAction(final String dialogTag, final Bundle savedState) {
        // Any dialog's cancel ends the activity, whether it was an export or a discard.
        finish();
    }

    @Override
    public void onDialogPositiveAction(final String dialogTag, final Bundle savedState) {
        // Provide scanned file name when applicable
        if (dialogTag.equals("DOCUMENT_SCAN")) {
            final String[] list = savedState.getStringArray("EXPORTED_FILES");
            if (list != null && list.length == 1) {
                final Intent resultIntent = new Intent();
                resultIntent.putExtra("SCANNED_FILE_NAME", list[0]);
                setResult(RESULT_OK, resultIntent);
            }
        }

        finish();
    }

    @Override
    public boolean onLongClick(final View arg0) {
        // A long click shows the view's tool tip and consumes the event.
        AppUtils.showToolTip(this, arg0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // While loading, or with no fragment, all items go to the default handling, including
        // home.
        if (fragment == null || fragment.isLoading()) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.quadMode:
                toggleQuadMode(item);
                return true;

            case R.id.quadSelector:
                toggleQuadSelector(item);
                return true;

            case R.id.undo:
                if (fragment != null) {
                    // Reset crop
                    fragment.clearCrop();
                }
                return true;

            // Restores only the quad (not the book outline): the saved quad replaces the current
            // one, or the current one is shown again.
            case R.id.quadReset:
                if (fragment != null) {
                    // Restore previous crop
                    if (savedQuadInfo != null) {
                        fragment.showQuadInfo(savedQuadInfo);
                        currentQuadInfo = new QuadInfo(savedQuadInfo);
                        cropReset = false;
                    } else if (currentQuadInfo != null) {
                        fragment.showQuadInfo(currentQuadInfo);
                        cropReset = false;
                    }
                    trackOption("Reset");
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // The fragment is removed on each pause. This is why onResume and onActivityResult can
        // switch pages by having showCurrentPage build a new one.
        super.onPause();
        log.d("onPause");
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
            fragment = null;
        }
    }

    @Override
    protected boolean onPrepareOptionsPanel(final View view,
            final Menu menu) {
        // Keeping the menu here lets updateQuadModeIcon and updateQuadSelectorIcon reach items by
        // id.
        final boolean result = super.onPrepareOptionsPanel(view, menu);
        this.menu = menu;
        updateQuadModeIcon(null);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Code 1 is the export permission from requestExportPermission; a denial ends the
        // activity.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportScan();
            } else {
                finish();
            }
        } else if (requestCode == 2) {
            if (importTask != null && importTask instanceof ImportPagesTask) {
                // notify needs the task's monitor to be held; it wakes one thread waiting on
                // importTask after the grant flag has been set.
                synchronized (importTask) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        importTask.setPermissionGranted(true);
                    } else {
                        importTask.setPermissionGranted(false);
                    }
                    importTask.notify();
                }
            }
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onResume() {
        log.d("onResume called");
        super.onResume();
        // Builds the fragment for the current page, unless export has started.
        showCurrentPage();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys are read back in onCreate, and the three values are the only state kept
        // across recreation.
        bundle.putBoolean("PEHA_AUTO_SKIP_CROP", autoSkipCrop);
        bundle.putBoolean("PEHA_DEACTIVATED", deactivated);
        bundle.putInt("PEAH_PAGE_LIST_INDEX", pageListIndex);
        log.d("Save page list index " + pageListIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.d("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        log.d("onStop");
    }

    public boolean isQuadMode() {
        return quadMode;
    }

    /**
     * This runs only during the right-page step. The raw file lives in a folder named after its
     * id divided by 1000 and is itself named after the full id. For example, 1500000000123 maps
     * to folder "1500000000" and file "1500000000123".
     */
    public void importRawImages() {
        // Outside the right-half step the call does nothing.
        if (rightPageStep == 1) {
            if (fragment != null) {
                fragment.updateResultScale(true);
            }
            final long timestamp = pageProperties.getRawImageId();
            File dir = null;
            try {
                // A failure to get the folder is printed and treated as a missing folder, so no
                // import starts.
                dir = AppUtils.getDir(this, "raw_images",
                        String.valueOf(timestamp / 1000));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (dir == null || !dir.exists()) {
                return;
            }
            String[] paths = new String[] { new File(dir, String.valueOf(timestamp)).getAbsolutePath() };
            final Bundle args = new Bundle();
            if (this.documentInfo != null) {
                this.documentInfo.saveToBundle(args);
            }
            // The file is copied into the document. The task uses request code 2, and onComplete
            // then treats the document's last page as the imported right half.
            args.putStringArray("IMAGE_IMPORT_FILES", paths);
            args.putBoolean("COPY_FLAG", true);

            importTask = new ImportPagesTask(this, this, "", args, 2);
            importTask.execute();
        }
    }

    public boolean isNotRightPageStep() {
        // True unless the right half of a spread is being processed.
        return rightPageStep != 1;
    }

    /**
     * Switches between the preset crop and a cleared crop for the active shape, then updates the
     * icon to match cropReset. Nothing happens while loading or with no fragment.
     */
    private void toggleQuadSelector(final MenuItem item) {
        if (fragment == null || fragment.isLoading()) {
            return;
        }
        if (quadMode) {
            // Restore prefers the saved shape and makes a new editable copy from it; otherwise the
            // current shape is shown again. With neither, cropReset stays true.
            if (cropReset) {
                trackOption("RestoreQuad");
                // Restore previous crop
                if (savedBookOutline != null) {
                    fragment.setBookModeType(bookModeType);
                    fragment.applyBookQuadInfo(savedBookOutline, true);
                    bookOutline = new PageOutline(savedBookOutline);
                    cropReset = false;
                } else if (bookOutline != null) {
                    fragment.applyBookQuadInfo(bookOutline, true);
                    cropReset = false;
                }
            } else {
                trackOption("ResetQuad");
                // Clear crop, allow user to set new one
                fragment.setCropEnabled(true);
                cropReset = true;
            }
        } else {
            if (cropReset) {
                trackOption("RestoreQuad");
                // Restore previous crop
                if (savedQuadInfo != null) {
                    fragment.applyQuadInfo(savedQuadInfo, true);
                    currentQuadInfo = new QuadInfo(savedQuadInfo);
                    cropReset = false;
                } else if (currentQuadInfo != null) {
                    fragment.applyQuadInfo(currentQuadInfo, true);
                    cropReset = false;
                }
            } else {
                trackOption("ResetQuad");
                // Clear crop, allow user to set new one
                fragment.setCropVisible(true);
                cropReset = true;
            }
        }
        updateQuadSelectorIcon(item);
    }

    private void updateQuadSelectorIcon(final MenuItem item) {
        // The icon follows cropReset: lab_lsd_crop while cleared, lab_full_crop otherwise.
        final int iconId = cropReset ? R.drawable.lab_lsd_crop : R.drawable.lab_full_crop;
        if (BuildSettings.flavor == Flavor.AD_FREE) {
            if (item != null) {
                setMenuIcon(item, iconId);
            } else {
                setMenuIconById(R.id.quadSelector, iconId);
            }
        } else {
            final ImageButton titleBarButton = (ImageButton) findViewById(R.id.quadSelector);
            if (titleBarButton != null) {
                titleBarButton.setImageResource(iconId);
            }
        }
    }

    @Override
    public void onComplete(OperationStatus status, final Bundle savedState) {
        // Process next page
        final DocumentModel model = new DocumentModel();
        // the right half's page, added at the end, goes right after the left one
        model.movePageWithinDocument(documentInfo.getId(), model.getNumPages(documentInfo.getId()), pageProperties.getIdxWithinDoc() + 1);
        pageProperties = new DocumentModel().getPageByIndex(documentInfo.getId(), pageProperties.getIdxWithinDoc() + 1);
        applying = true;

        // The right half is cropped as a right page, preset with the same outline as the left half
        // when one is held.
        fragment.setBookModeType(PageBookModeType.PAGE_BOOK_MODE_TYPE_RIGHT_PAGE);

        PageOutline ol = bookOutline;
        if (ol != null) {
            fragment.applyBookQuadInfo(ol, false);
        }
        fragment.setLoading(true);
        fragment.resetCrop();

        if (ol == null) {
            ol = model.getCropBookQuad(pageProperties.getId());
        }
        // Same drop rule as applyCrop: a cleared or contained outline means no crop outline is
        // passed.
        boolean manualCrop = (ol != null && (cropReset || fragment.containsBookQuad(ol)));
        if (manualCrop) {
            ol = null;
        }
        log.d("apply crop process page " + pageProperties.getIdxWithinDoc());
        // Unlike applyCrop, the last argument is false here, and the result comes back through
        // onCropApplied.
        applyTask = new CropBookApplyTask(this, this, pageProperties.getId(),
                fragment.takePreloadedBitmap(), ol, cropRatio,
                false, false);
        applyTask.execute();
    }

    private void setupCropButtons(final View layout) {
        // Only these two buttons get listeners here; in AD_FREE the quad-mode button is wired
        // through the custom action bar in onCreate.
        final int[] buttonIds = { R.id.quadSelector, R.id.cropApply};
        for (final int buttonId : buttonIds) {
            final View button = layout.findViewById(buttonId);
            if (button != null) {
                button.setOnClickListener(this);
                button.setOnLongClickListener(this);
            }
        }
    }

    /**
     * Only direct children get listeners; views nested deeper are not wired.
     */
    private void setClickListeners(final ViewGroup root, final View.OnClickListener listener, final View.OnLongClickListener longListener) {
        if (root != null) {
            final int childCount = root.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                final View child = root.getChildAt(i);
                if (child != null) {
                    child.setOnClickListener(listener);
                    child.setOnLongClickListener(longListener);
                }
            }
        }
    }

    private void setMenuIcon(final MenuItem item, final int iconId) {
        item.setIcon(getResources().getDrawable(iconId));
    }

    private void setMenuIconById(final int menuId, final int iconId) {
        if (menu == null) {
            return;
        }
        final MenuItem item = menu.findItem(menuId);
        if (item == null) {
            return;
        }
        setMenuIcon(item, iconId);
    }

    /**
     * Sends an analytics event with category PageEnhAct and action Opt plus the name, for example
     * OptResetQuad. Nothing is sent when the application has no tracker.
     */
    private void trackOption(final String optionName) {
        final MyApplication application = (MyApplication) getApplication();
        final com.google.android.gms.analytics.Tracker t = application.getTracker(MyApplication.TrackerName.UI_TRACKER);
        if (t == null) {
            return;
        }

        final com.google.android.gms.analytics.HitBuilders.EventBuilder hb = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
        hb.setCategory("PageEnhAct");
        hb.setAction("Opt" + optionName);

        t.send(hb.build());
        log.d("TRACK: PageEnhAct.Opt" + optionName);
    }

    /**
     * Switches between book outline and single quad. The fragment is told first, then the flag
     * flips, and the new mode's crop is restored unless it was cleared. Nothing happens while
     * loading or with no fragment.
     */
    private void toggleQuadMode(final MenuItem item) {
        if (fragment == null || fragment.isLoading()) {
            return;
        }
        fragment.switchBookMode(!quadMode, null, false);
        if (quadMode) {
            // Book to quad: a cleared crop hides the quad, otherwise the current quad (or a copy
            // of the saved one) is applied.
            quadMode = !quadMode;

            trackOption("SwitchToQuadMode");

            if (cropReset) {
                trackOption("ResetQuad");

                // Restore default visibility of quad selector
                fragment.setCropVisible(false);
            } else {
                trackOption("RestoreQuad");

                // Restore quad information
                if (currentQuadInfo != null) {
                    fragment.applyQuadInfo(currentQuadInfo, false);
                } else if (savedQuadInfo != null) {
                    fragment.applyQuadInfo(savedQuadInfo, false);
                    currentQuadInfo = new QuadInfo(savedQuadInfo);
                }
            }
        } else {
            // Quad to book: the same pattern with the outline, where a cleared crop disables the
            // crop view.
            quadMode = !quadMode;

            trackOption("SwitchToBookMode");

            if (cropReset) {
                trackOption("ResetBookQuad");

                // Restore default visibility of quad selector
                fragment.setCropEnabled(false);
            } else {
                trackOption("RestoreBookQuad");

                // Restore quad information
                if (bookOutline != null) {
                    fragment.applyBookQuadInfo(bookOutline, false);
                } else if (savedBookOutline != null) {
                    fragment.applyBookQuadInfo(savedBookOutline, false);
                    bookOutline = new PageOutline(savedBookOutline);
                }
            }
        }
        updateQuadModeIcon(item);

        // The chosen mode is stored so later pages with no fixed crop mode start in it (see
        // takePageModes and onCreate).
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Keys.QUAD_IN_BOOK_MODE.getKey(), quadMode);
        editor.commit();
    }

    @Override
    public void onQuadCropApplied(final Bitmap bitmap, final QuadInfo quadInfo) {
        startThreshold(null, bitmap, quadInfo);
        autoSkipCrop = false;
    }

    @Override
    public void onCropApplied(Bitmap bitmap, PageOutline outline) {
        // Clears the field so a later back press does not cancel a finished task. An IOException
        // from starting thresholding is printed and the page stays.
        applyTask = null;
        try {
            startThresholdBook(null, bitmap, outline);
        } catch (IOException e) {
            e.printStackTrace();
        }
        autoSkipCrop = false;
    }

    public void onCropPointsChanged(final int width, final int height, final List<Point> points, final int modifiedEdges) {
        // Book mode expects at least 14 points. Indices 0, 3, 6, 7, 10 and 13 are the outline
        // corners, and pairs (1,2), (5,4), (8,9) and (12,11) are edge segments. An edge flag is
        // true when its first point differs from corner 3 or 10.
        if (quadMode) {
            final List<Point> outlinePoints = new ArrayList<Point>();
            outlinePoints.add(points.get(0));
            outlinePoints.add(points.get(3));
            outlinePoints.add(points.get(6));
            outlinePoints.add(points.get(7));
            outlinePoints.add(points.get(10));
            outlinePoints.add(points.get(13));

            final List<Point[]> edges = new ArrayList<Point[]>();
            edges.add(new Point[]{points.get(1), points.get(2)});
            edges.add(new Point[]{points.get(5), points.get(4)});
            edges.add(new Point[]{points.get(8), points.get(9)});
            edges.add(new Point[]{points.get(12), points.get(11)});

            final List<Boolean> edgeFlags = new ArrayList<Boolean>();
            edgeFlags.add(!points.get(1).equals(points.get(3)));
            edgeFlags.add(!points.get(5).equals(points.get(3)));
            edgeFlags.add(!points.get(8).equals(points.get(10)));
            edgeFlags.add(!points.get(12).equals(points.get(10)));

            // The outline is made on the first edit and updated in place afterwards, so
            // savedBookOutline keeps the detected shape.
            if (bookOutline == null) {
                bookOutline = new PageOutline(width, height, outlinePoints, edges, edgeFlags, 0.0);
            } else {
                bookOutline.setCorners(outlinePoints);
                bookOutline.setEdges(edges);
                bookOutline.setEdgeFlags(edgeFlags);
            }

            // Reset errors for edges changed by a user
            bookOutline.clearFlags(modifiedEdges);

            // Clearing the ratio makes a rebuilt fragment fall back to the page's stored book
            // ratio. An edit also means the crop is no longer cleared.
            bookCropRatio = null;
            cropReset = false;

            updateQuadSelectorIcon(null);

            log.d(
                    "onCropPointsChanged bookQuadError=" + bookOutline.getAngle() +
                            " modifiedEdges: " + modifiedEdges + ", errEdges: " + bookOutline.getFlags());
        } else {
            // The quad is made once from the first edit and then updated, with errors masked for
            // the edges the user moved.
            if (currentQuadInfo == null) {
                currentQuadInfo = new QuadInfo(width, height, points, 0.0);
            }
            currentQuadInfo.setPoints(points);

            // Reset errors for edges changed by a user
            currentQuadInfo.maskErrorForEdges(modifiedEdges);

            // applyCrop passes cropRatio to the tasks, so an edited quad is sent with a null
            // ratio.
            cropRatio = null;
            cropReset = false;

            updateQuadSelectorIcon(null);

            log.d(
                    "onCropPointsChanged quadError=" + currentQuadInfo.getError() +
                            " modifiedEdges: " + modifiedEdges + ", errEdges: " + currentQuadInfo.getEdgeErrorMask());
        }
    }

    /**
     * Stored as a boxed value; showCurrentPage passes it on only when above 0.
     */
    public void setCropRatio(final float ratio) {
        cropRatio = ratio;
    }

    /**
     * Stores two separate copies, so edits to the current quad leave the saved one for restore.
     */
    public void onQuadAvailable(final QuadInfo quadInfo) {
        log.d("quadAvailable quadError=" + quadInfo.getError());
        savedQuadInfo = new QuadInfo(quadInfo);
        currentQuadInfo = new QuadInfo(quadInfo);
        cropReset = false;
    }

    public void onBookQuadAvailable(final PageOutline outline) {
        log.d("quadAvailable quadError=" + outline.getAngle());
        savedBookOutline = new PageOutline(outline);
        bookOutline = new PageOutline(outline);
        cropReset = false;
    }

    /**
     * Opens thresholding for a quad crop with request code 1. Large objects are placed in the
     * application's payload store, and only their keys go in the intent.
     */
    private void startThreshold(Image image, Bitmap bitmap, QuadInfo quadInfo) {
        if(fragment != null)
            fragment.hideLoading();
        applying = false;
        // After a back press during an apply, the result is dropped: the page is shown again and
        // the flag cleared.
        if (backRequested) {
            showCurrentPage();
            backRequested = false;
            return;
        }

        // Process
        final Intent intent = new Intent(this, PageThresholdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final MyApplication app = (MyApplication) getApplication();
        if (image != null) {
            intent.putExtra("CROPPED_IMAGE", app.storePayload(image));
        }
        if (bitmap != null) {
            intent.putExtra("CROPPED_BITMAP", app.storePayload(bitmap));
        }
        if (quadInfo != null) {
            intent.putExtra("CROPPING_QUAD", app.storePayload(new QuadInfo(quadInfo)));
        }
        documentInfo.writeToIntent(intent);
        pageProperties.saveToIntent(intent);

        // The page is marked for QUAD crop mode, with its current book page type.
        intent.putExtra("page_crop_mode_new", PageCropMode.PAGE_CROP_MODE_QUAD.getValue());
        intent.putExtra("page_book_mode_type_new", bookModeType.getCode());

        startActivityForResult(intent, 1);
        overridePendingTransition(0, 0);
    }

    /**
     * Opens thresholding for a book crop with request code 2, packing the cropped data as
     * startThreshold does.
     */
    private void startThresholdBook(Image image, Bitmap bitmap, PageOutline bookoutline)
            throws IOException {
        if(fragment != null)
            fragment.hideLoading();
        applying = false;
        if (backRequested) {
            showCurrentPage();
            backRequested = false;
            return;
        }

        // Process
        final Intent intent = new Intent(this, PageThresholdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final MyApplication app = (MyApplication) getApplication();
        if (image != null) {
            intent.putExtra("CROPPED_IMAGE", app.storePayload(image));
        }
        if (bitmap != null) {
            intent.putExtra("CROPPED_BITMAP", app.storePayload(bitmap));
        }
        if (bookoutline != null) {
            intent.putExtra("CROPPING_BOOK_QUAD", app.storePayload(new PageOutline(
                    bookoutline)));
        }

        intent.putExtra("page_crop_mode_new", PageCropMode.PAGE_CROP_MODE_BOOK.getValue());
        // The right-half step gives RIGHT_PAGE, and a two-page spread is otherwise sent as
        // LEFT_PAGE. Any other type passes as is: a RIGHT_PAGE page stays RIGHT_PAGE.
        intent.putExtra(
                "page_book_mode_type_new",
                rightPageStep == 1 ? PageBookModeType.PAGE_BOOK_MODE_TYPE_RIGHT_PAGE.getCode()
                        : (bookModeType == PageBookModeType.PAGE_BOOK_MODE_TYPE_BOTH_PAGES ? PageBookModeType.PAGE_BOOK_MODE_TYPE_LEFT_PAGE
                                : bookModeType).getCode());

        documentInfo.writeToIntent(intent);
        pageProperties.saveToIntent(intent);

        startActivityForResult(intent, 2);
        overridePendingTransition(0, 0);
    }

    @Override
    public void updateProgress(final int progress) {
        // Not used
    }

    @Override
    public void setMaxValue(final int maxValue) {
        // Not used
    }

    @Override
    public void onCancelled(final Bundle result) {
        // Not used
    }

    @Override
    public void setPendingMax(int pendingMax) {
        // Not used
    }

    @Override
    public void setPending(int pending) {
        // Not used
    }
}
