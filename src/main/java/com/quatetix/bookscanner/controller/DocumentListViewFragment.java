/*
 * Shows the document library as a list or grid fed by a DocumentModel cursor, with an optional
 * header row at list position 0, and turns taps, long-presses, popup-menu picks and favorite
 * toggles into document actions. A reload runs from applyFilter, which copies listPrefs into
 * FilterProvider and starts the adapter's Filter; runQuery builds the cursor, and
 * DocumentCursorAdapter.swapCursor then restores the scroll position, updates the empty view and
 * recounts documents. While the header is shown, list positions are one ahead of cursor positions,
 * and toCursorPosition/toListPosition convert between them. Recognition goes through onFrame, then
 * startOcrForDocument, then OcrPageActivity under request 8, and comes back through
 * onActivityResult to exportSelected.
 */
package com.quatetix.bookscanner.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FilterQueryProvider;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.quatetix.TargetConfig.Flavor;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.CommonPreferences;
import com.quatetix.bookscanner.common.FrameCallback;
import com.quatetix.bookscanner.common.IoUtils;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.OperationStatus;
import com.quatetix.bookscanner.common.util.InstalledOcrLanguages;
import com.quatetix.bookscanner.common.util.OcrResults;
import com.quatetix.bookscanner.controller.DocumentListActivity.FilterStage;
import com.quatetix.bookscanner.controller.DocumentListActivity.ProcType;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;
import com.quatetix.bookscanner.view.DocumentPopupMenu;
import com.quatetix.bookscanner.view.LazyRecyclingImageView;
import com.quatetix.config.BuildSettings;
import com.fenlerel.photoimageview.PhotoLoader;

import java.io.File;
import java.util.HashSet;

public class DocumentListViewFragment extends Fragment implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        CheckBox.OnCheckedChangeListener,
        PopupMenu.OnMenuItemClickListener, FrameCallback {

    /**
     * Sort choice kept across recreation; enums are stored by ordinal, so reordering DocListSortBy
     * or SortOrder would map saved bundles to different values.
     */
    static class SortState {
        private DocumentModel.SortOrder sortOrder = DocumentModel.SortOrder.DESC;
        private DocumentModel.DocListSortBy sortBy = DocumentModel.DocListSortBy.TIME;
        private boolean visible = false;

        public
        SortState() {
        }

        public
        void saveTo(Bundle savedInstanceState) {
            savedInstanceState.putInt("dlvf_ss_sort_by", sortBy.ordinal());
            savedInstanceState.putInt("dlvf_ss_sort_order", sortOrder.ordinal());
            savedInstanceState.putBoolean("dlvf_ss_sort_visible", visible);
        }

        public
        DocumentModel.SortOrder getSortOrder() {
            return sortOrder;
        }

        /**
         * Rebuilds the state written by saveTo; a missing key reads as 0 and so selects the first
         * constant of each enum.
         */
        public
        SortState(Bundle savedInstanceState) {
            setSortBy(DocumentModel.DocListSortBy.values()[savedInstanceState.getInt("dlvf_ss_sort_by")]);
            setSortOrder(DocumentModel.SortOrder.values()[savedInstanceState.getInt("dlvf_ss_sort_order")]);
            setVisible(savedInstanceState.getBoolean("dlvf_ss_sort_visible"));
        }

        public
        DocumentModel.DocListSortBy getSortBy() {
            return sortBy;
        }

        public
        void setSortOrder(DocumentModel.SortOrder sortOrder) {
            this.sortOrder = sortOrder;
        }

        public
        void setSortBy(DocumentModel.DocListSortBy sortBy) {
            this.sortBy = sortBy;
        }

        public
        void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    /**
     * Filter visibility, text and stage, saved and restored the same way as SortState.
     */
    class FilterState {
        private boolean visible = false;
        private String query = "";
        private FilterStage stage = FilterStage.FILTER_OFF;

        public
        FilterState() {
        }

        public
        void saveTo(Bundle savedInstanceState) {
            savedInstanceState.putString("dlvf_fs_filter_query", query);
            savedInstanceState.putInt("dlvf_fs_filter_stage", stage.ordinal());
            savedInstanceState.putBoolean("dlvf_fs_filter_visible", visible);
        }

        @Override
        public
        String toString() {
            return "visible = " + visible + " ; query = " + query + " ; stage = " + stage.name();
        }

        public
        void setVisible(boolean visible) {
            this.visible = visible;
        }

        /**
         * Counterpart of saveTo; the stage is looked up by ordinal, so the bundle must come from
         * the same FilterStage order.
         */
        public
        FilterState(Bundle savedInstanceState) {
            setQuery(savedInstanceState.getString("dlvf_fs_filter_query"));
            setStage(FilterStage.values()[savedInstanceState.getInt("dlvf_fs_filter_stage")]);
            setVisible(savedInstanceState.getBoolean("dlvf_fs_filter_visible"));
        }

        public
        void setQuery(String query) {
            this.query = query;
        }

        public
        void setStage(FilterStage stage) {
            this.stage = stage;
        }
    }

    /**
     * Scroll position waiting to be restored: the adapter index of the first visible row and that
     * row's top offset in pixels. Both 0 means nothing is pending, and swapCursor clears them
     * after one use.
     */
    private int firstVisiblePos = 0;
    private int firstVisiblePosTop = 0;
    /**
     * Package-visible flags read by reloadIfPending; applyFilter clears both whenever it runs.
     */
    boolean pendingReload = false;
    boolean pendingCheckRefresh = false;
    /**
     * 0 means no header row, 1 a header without promotion, 2 the promotional header; see
     * updatePromoHeader.
     */
    private int promoHeaderState = 0;

    ProcType procType;
    private AbsListView listView;
    private SimpleCursorAdapter adapter;
    private SortState sortState;
    private FilterState filterState;
    /**
     * Highest document count seen so far; DocCountTask only ever raises it.
     */
    private long lastDocCount;

    /**
     * Documents to export or share once recognition returns under request 8; set by
     * startOcrForDocument and kept in the saved state.
     */
    private long[] exportDocIds;
    /**
     * Document the popup menu acts on; -1 until showPopupMenu sets it.
     */
    private long selectedDocId = -1;
    private Handler handler = new Handler();
    private DocumentListPrefs listPrefs;
    /**
     * Favorite ranks changed by FavoriteToggleTask, keyed by cursor position, so the binder can
     * show a toggle before the cursor is requeried; replaced with an empty map on every cursor
     * swap.
     */
    private SparseIntArray favoriteRanks;

    /**
     * Layout actually inflated; it can differ from showAsGrid when a tablet in landscape forces a
     * grid.
     */
    private
    boolean useGridLayout;
    private int ocrMode;
    /** The recognition that waits for its language's download (request 13). */
    private Runnable ocrAfterDownload;
    private boolean showAsGrid;
    private final LogHelper log = new LogHelper(this);

    /**
     * Deletes the stored recognition output of the selected document's page at index 1, then asks
     * onFrame to recognize the document again in mode 1. Does nothing when no document is selected
     * or that page cannot be found.
     */
    private
    void rerunOcr() {
        if (selectedDocId > -1) {
            OcrResults ocrResults = new OcrResults();
            DocumentModel docs = new DocumentModel();
            PageProperties pageProperties = docs.getPageByIndex(selectedDocId, 1);
            if (pageProperties != null && pageProperties.getId() > -1) {
                ocrResults.setPageID(pageProperties.getId());
                ocrResults.setIsTitle(false);
                String filepath = ocrResults.getFilePath();
                if (filepath != null) {
                    // Deleting is best effort; any failure is ignored so the rerun still starts.
                    try {
                        File res = new File(filepath);
                        res.delete();
                    } catch (Throwable t) {
                        //IGNORE
                    }
                }
                onFrame(selectedDocId, 1);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        log.d("onActivityCreated called");
        super.onActivityCreated(savedInstanceState);

        View fragmentView = getView();
        // listView must be set before updatePromoHeader, because setPromoHeaderState ignores calls
        // while it is null.
        listView = (AbsListView) fragmentView.findViewById(R.id.docItemView);
        updatePromoHeader();

        // Except in the AD_FREE flavor, the bottom padding leaves room for the floating camera
        // button: its diameter plus a margin above and below, so a 56 px button with 16 px margins
        // gives 88 px.
        int bottomPadding;
        if (BuildSettings.flavor == Flavor.AD_FREE) {
            bottomPadding = listView.getPaddingBottom();
        } else {
            Resources res = getResources();
            bottomPadding = res.getDimensionPixelSize(R.dimen.fab_camera_diameter) +
                    res.getDimensionPixelSize(R.dimen.fab_camera_margin) * 2;
        }
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(),
                listView.getPaddingRight(), bottomPadding);

        // Each column in from binds to the view at the same index in to; CursorViewBinder fills in
        // every one of them, and "_id" drives the thumbnail of the image layout.
        String[] from = new String[]{
                "_id",
                "doc_name",
                "doc_last_modification_time",
                "doc_num_pages",
                "doc_favorite_rank"
        };
        int[] to = new int[]{
                R.id.documentItemImageLayoutView,
                R.id.documentItemNameView,
                R.id.documentItemTimeView,
                R.id.documentItemPagesView,
                R.id.documentItemFavView
        };

        int docViewLayoutResId = showAsGrid ?
                R.layout.view_document_grid_item :
                R.layout.view_document_list_item;
        // Starts without a cursor; the first cursor arrives when onStart or onResume runs a reload
        // through applyFilter.
        adapter = new DocumentCursorAdapter(
                getActivity().getApplicationContext(),
                docViewLayoutResId,
                null,
                from,
                to,
                0);
        adapter.setViewBinder(new CursorViewBinder());
        adapter.setFilterQueryProvider(new FilterProvider());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the low 8 bits of the request code are compared, so for example 0x10008 is handled
        // as 8.
        switch ((byte) requestCode) {
            // Return from OcrPageActivity. A rerun request restarts recognition; otherwise
            // RESULT_OK exports exportDocIds in the mode the activity reports (default 1, for
            // which exportSelected does nothing).
            case 8:
                if (data == null) {
                    return;
                }

                boolean rerunOCR = data.getBooleanExtra("RERUN_OCR_REQUEST", false);
                if (rerunOCR) {
                    rerunOcr();
                    return;
                }

                boolean alreadyRecognized = data.getBooleanExtra("DOCUMENT_ALREADY_RECOGNIZED", false);
                if (alreadyRecognized) {
                    Toast.makeText(getActivity(), R.string.document_already_recognized, Toast.LENGTH_SHORT).show();
                }
                int curOcrMode = data.getIntExtra("OCR_CONTEXT_MODE", 1);
                if (resultCode == Activity.RESULT_OK) {
                    exportSelected(curOcrMode);
                } else {
                    return;
                }
                break;
            // Return from the language download; the recognition stored by startOcrAfterDownload
            // runs only when the install succeeded, and it is dropped in every case.
            case 13:
                if (resultCode == Activity.RESULT_OK && data != null
                        && data.getBooleanExtra("INSTALLING_LANGUAGE_SUCCESSFUL", false) && ocrAfterDownload != null) {
                    ocrAfterDownload.run();
                }
                ocrAfterDownload = null;
                return;
            // Return from PageOcrResultsActivity, which can ask to recognize the document again.
            case 12:
                if (data != null) {
                    boolean rerunRequested = data.getBooleanExtra("RERUN_OCR_REQUEST", false);
                    if (rerunRequested) {
                        rerunOcr();
                    }
                    return;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        log.d("onAttach called; act " + activity);
        super.onAttach(activity);

        AppUtils.attachActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.d("onCreate called " + savedInstanceState);
        super.onCreate(savedInstanceState);
        // procType is restored first because the sort choice further down depends on it.
        if (savedInstanceState != null) {
            int procTypeInt = savedInstanceState.getInt("dlvf_proc_type");
            procType = ProcType.values()[procTypeInt];
            // The grid flag is only overwritten when it was saved, so a value given to the
            // constructor survives otherwise.
            if (savedInstanceState.containsKey("DOC_LIST_SHOW_AS_GRID")) {
                showAsGrid = savedInstanceState.getBoolean("DOC_LIST_SHOW_AS_GRID");
            }
            exportDocIds = savedInstanceState.getLongArray("DOCUMENT_TO_SAVE_EXPORT");
            ocrMode = savedInstanceState.getInt("OCR_MODE");
        }
        if (savedInstanceState != null) {
            firstVisiblePos = savedInstanceState.getInt("dlvf_first_visible_pos");
            firstVisiblePosTop = savedInstanceState.getInt("dlvf_first_visible_pos_top");
        } else {
            firstVisiblePos = 0;
            firstVisiblePosTop = 0;
        }

        if (savedInstanceState != null) {
            sortState = new SortState(savedInstanceState);
        } else {
            sortState = new SortState();
        }

        if (savedInstanceState != null) {
            filterState = new FilterState(savedInstanceState);
        } else {
            filterState = new FilterState();
        }

        if (savedInstanceState != null) {
            listPrefs = new DocumentListPrefs(savedInstanceState);
        } else {
            listPrefs = new DocumentListPrefs();
        }
        // Favorites are always ordered by last access, newest first. The ALL list reads the sort
        // stored under DLA_SORT_DOCS_BY and DLA_SORT_DOCS_ORDER (default TIME, DESC), which
        // overrides any sort restored from the bundle. Other list types keep what listPrefs holds,
        // and runQuery overrides it for RECENT.
        if (this.procType == ProcType.FAVORITES) {
            listPrefs.setSortBy(DocumentModel.DocListSortBy.ACCESS_TIME);
            listPrefs.setSortOrder(DocumentModel.SortOrder.DESC);
        } else if (this.procType == ProcType.ALL) {
            Context context = getActivity();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                    (context != null) ? MyApplication.getAppContext() : context);
            DocumentModel.DocListSortBy docListSortBy =
                    DocumentModel.DocListSortBy.values()[sharedPreferences.getInt("DLA_SORT_DOCS_BY",
                            DocumentModel.DocListSortBy.TIME.ordinal())];
            DocumentModel.SortOrder sortOrder =
                    DocumentModel.SortOrder.values()[sharedPreferences.getInt("DLA_SORT_DOCS_ORDER",
                            DocumentModel.SortOrder.DESC.ordinal())];

            applySort(docListSortBy, sortOrder);
        }
        // A retained fragment keeps its fields across configuration changes and does not get
        // onCreate again then.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onCreateView called");
        // On a tablet in landscape a list is shown as a grid anyway, while showAsGrid keeps its
        // value.
        useGridLayout = showAsGrid;
        if (getResources().getInteger(R.integer.is_tablet) != 0 &&
                !showAsGrid &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            useGridLayout = true;
        }

        View viewRoot = inflater.inflate(
                useGridLayout ? R.layout.fragment_document_grid_view : R.layout.fragment_document_list_view,
                container,
                false/*attachToRoot*/);

        // Only in the forced case does the grid get a fixed two columns; the rows still use the
        // list item layout chosen from showAsGrid.
        if (useGridLayout != showAsGrid) { // resource fragment differs from expected one
            GridView gridView = (GridView) viewRoot.findViewById(R.id.docItemView);
            int numColumns = 2;
            gridView.setNumColumns(numColumns);
        }
        return viewRoot;
    }

    @Override
    public void onDestroy() {
        log.d("onDestroy called");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        log.d("onDetach called");
        // Detaching the cursor also closes it, so the cursor is released while no activity is
        // attached.
        this.swapCursorSafely(null);
        super.onDetach();
    }

    @Override
    public
    void onItemClick(AdapterView<?> parent, View view, int listPosition, long id) {
        // position is list position, id is stable id

        if (listPosition < 0) {
            return;
        }

        // With the header shown, list position 0 maps to -1 and position 3 to cursor row 2.
        int position = toCursorPosition(listPosition);

        if (position < 0) {
            // A negative id marks the header row, whose adapter id is -1.
            if (id < 0) {
                // click on promo header?
                if (hasPromoHeader()) {
                    getDocListActivity().onPromoHeaderClicked();
                }
                return;
            }

            // fall back to looking up the position by id
            position = findPositionById(id);
            if (position < 0) {
                return;
            }
        }

        // During selection mode a tap toggles the row's selection instead of opening the document.
        if (getDocListActivity().getActionMode() != null) {
            getDocListActivity().toggleSelection(position);
            return;
        }

        Cursor cursor;
        // The view may wrap the cursor adapter in a WrapperListAdapter, so the wrapped adapter is
        // unwrapped to reach the cursor.
        if (parent.getAdapter() instanceof SimpleCursorAdapter) {
            cursor = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
        } else if (parent.getAdapter() instanceof WrapperListAdapter) {
            cursor = ((SimpleCursorAdapter) ((WrapperListAdapter) parent.getAdapter()).getWrappedAdapter()).getCursor();
        } else {
            cursor = null;
        }

        cursor.moveToPosition(position);

        getDocListActivity().openDocument(new DocumentInfo(cursor), null);
    }

    @Override
    public
    boolean onItemLongClick(AdapterView<?> parent, View view, int listPosition, long id) {
        // position is list position, id is stable id
        log.d("Old" + listPosition);

        // Returning true consumes the long-press so no click follows; false is returned only for
        // invalid positions or a detached fragment.
        if (listPosition < 0 || getActivity() == null) {
            return false;
        }

        int position = toCursorPosition(listPosition);

        if (position < 0) {
            // click on promo header?
            if (hasPromoHeader()) {
                getDocListActivity().onPromoHeaderClicked();
            }
        } else {
            getDocListActivity().toggleSelection(position);
        }

        return true;
    }

    @Override
    public
    boolean onMenuItemClick(MenuItem item) {
        boolean menuProcessed = true;
        // Every action works on the single document picked through showPopupMenu.
        long[] selectedDocumentIds = new long[]{selectedDocId};

        switch (item.getItemId()) {
            case R.id.menuDocCopy: {
                trackMenuAction("Copy");
                final DocumentListActivity docActivity = getDocListActivity();
                // When isAllowedToAddNewDocument returns true the copy runs at once; the click and
                // cancel listeners passed to it run the same copy.
                if (docActivity != null && docActivity.isAllowedToAddNewDocument(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.copyDocument(docActivity, selectedDocId, true);
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                AppUtils.copyDocument(docActivity, selectedDocId, true);
                            }
                        })) {
                    AppUtils.copyDocument(docActivity, selectedDocId, true);
                }
            }
            break;
            case R.id.menuDocRename: {
                trackMenuAction("Rename");
                IoUtils.startDocumentTask(getActivity(), selectedDocumentIds, new DocumentRenameDialogFragment(), "DOCUMENT_RENAME", false);
            }
            break;
            case R.id.menuDocShare: {
                trackMenuAction("SharePDF");
                IoUtils.export(IoUtils.ExportType.PDF_SHARE, getActivity(), selectedDocumentIds, this);
            }
            break;
            case R.id.menuDocPrint: {
                trackMenuAction("Print");
                IoUtils.startDocumentTask(getActivity(), selectedDocumentIds, new DocumentExportDialogFragment(), "DOCUMENT_PRINT", true);
            }
            break;
            case R.id.menuDocSavePdf: {
                trackMenuAction("SavePDF");
                IoUtils.export(IoUtils.ExportType.PDF_SAVE, getActivity(), selectedDocumentIds, this);
            }
            break;
            case R.id.menuDocSaveEpub: {
                trackMenuAction("SaveEPUB");
                IoUtils.export(IoUtils.ExportType.EPUB_SAVE, getActivity(), selectedDocumentIds, this);
            }
            break;
            case R.id.menuDocSaveDoc: {
                trackMenuAction("SaveDOC");
                IoUtils.export(IoUtils.ExportType.DOC_SAVE, getActivity(), selectedDocumentIds, this);
            }
            break;
            case R.id.menuDocRecognize: {
                trackMenuAction("Recognize");
                // Recognition uses context mode 1, for which exportSelected later does nothing.
                onFrame(selectedDocumentIds[0], 1);
            }
            break;
            case R.id.menuDocDelete: {
                trackMenuAction("Delete");

                IoUtils.startDocumentTask(getActivity(), selectedDocumentIds, new DocumentDeleteDialogFragment(), "DOCUMENT_DELETE", true);
            }
            break;
            default: {
                menuProcessed = false;
            }
        }

        return menuProcessed;
    }

    @Override
    public void onPause() {
        super.onPause();
        log.d("onPause called");
    }

    @Override
    public void onResume() {
        super.onResume();
        log.d("onResume called");
        // Catches up on a reload or a selection refresh that was deferred while the fragment was
        // not showing.
        reloadIfPending();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        log.d("onSaveInstanceState called");
        super.onSaveInstanceState(outState);
        // procType is written without a null check, so it must be set by one of the constructors
        // or by onCreate.
        outState.putInt("dlvf_proc_type", procType.ordinal());
        sortState.saveTo(outState);
        filterState.saveTo(outState);
        listPrefs.saveTo(outState);

        // Records the scroll position as an adapter index plus the top row's pixel offset; the
        // adapter's swapCursor scrolls back there after the next load.
        firstVisiblePos = listView.getFirstVisiblePosition();
        View topview = listView.getChildAt(0);
        firstVisiblePosTop = topview != null ? topview.getTop() : 0;
        outState.putInt("dlvf_first_visible_pos", firstVisiblePos);
        outState.putInt("dlvf_first_visible_pos_top", firstVisiblePosTop);
        outState.putBoolean("DOC_LIST_SHOW_AS_GRID", showAsGrid);
        outState.putLongArray("DOCUMENT_TO_SAVE_EXPORT", exportDocIds);
        outState.putInt("OCR_MODE", ocrMode);
    }

    @Override
    public void onStart() {
        log.d("onStart called");
        super.onStart();
        updatePromoHeader();

        // When the activity currently shows another list type, the reload waits until
        // reloadIfPending runs.
        if (getDocListActivity().currentProcType != this.procType) {
            pendingReload = true;
        } else {
            reloadContent();
        }
    }

    /**
     * Reverse of toCursorPosition. A result past the end of the list raises AssertionError, so
     * callers must pass an existing cursor row.
     */
    private int toListPosition(int position) {
        if (hasPromoHeader()) {
            ++position;
        }
        if (position >= listView.getCount()) {
            throw new AssertionError();
        }
        return position;
    }

    private
    void setPromoHeaderState(int value) {
        log.d("showPromoHeader(" + value + ") (current is " + promoHeaderState + ")");
        if (listView == null) {
            // no list view yet, ignore
            return;
        }

        if (value == promoHeaderState) {
            return;
        }
        // Adding or removing the header changes the count and shifts every position by one, so the
        // adapter must be told.
        promoHeaderState = value;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private
    String getFilterQuery() {
        return listPrefs.getQuery();
    }

    private
    DocumentListActivity getDocListActivity() {
        return (DocumentListActivity) getActivity();
    }

    /**
     * No header is reported until the list view exists, which keeps position math unshifted before
     * then.
     */
    private
    boolean hasPromoHeader() {
        if (listView == null) {
            return false;
        }

        return (promoHeaderState != 0);
    }

    private
    boolean shouldShowPromo() {
        DocumentListActivity docListActivity = getDocListActivity();
        if (docListActivity != null) {
            return docListActivity.shouldShowPromo();
        }

        return false;
    }

    private
    boolean isDocListEmpty() {
        DocumentListActivity docListActivity = getDocListActivity();
        if (docListActivity != null) {
            return docListActivity.isDocListEmpty();
        }

        // Without an activity the list counts as empty, which hides the header.
        return true;
    }

    SortState getSortState() {
        return sortState;
    }


    public
    void updatePromoHeader() {
        if (BuildSettings.flavor == Flavor.AD_FREE) {
            // ad-free version, ignore
            return;
        }

        // Empty list gives 0, otherwise 2 when the activity wants the promotion and 1 when it does
        // not.
        int value = isDocListEmpty() ? 0 : shouldShowPromo() ? 2 : 1;
        setPromoHeaderState(value);
    }

    public
    void reloadContent() {
        log.d("reloadContent");
        // A null query never equals the stored one, so this always requeries with the stored
        // filter text and shows the progress view until the cursor arrives.
        if (applyFilter((String) null)) {
            setLoadingVisible(true);
        }
    }

    public
    void reloadIfPending() {
        if (pendingReload) {
            reloadContent();
        } else if (pendingCheckRefresh) {
            refreshCheckedItems();
        }
    }

    /**
     * Updates only the rows on screen; rows scrolled in later are set by
     * CheckableCursorAdapter.getView.
     */
    void refreshCheckedItems() {
        pendingCheckRefresh = false;

        DocumentListActivity docListActivity = getDocListActivity();
        final HashSet<Long> selectedIds = docListActivity.selectedIds;
        int first = listView.getFirstVisiblePosition();
        for (int i = 0; i < listView.getChildCount(); ++i) {
            View docItem = listView.getChildAt(i);
            if (docItem == null) {
                continue;
            }
            int listPosition = i + first;
            int position = toCursorPosition(listPosition);
            if (position < 0) {
                // invalid position OR promo header
                continue;
            }

            // The selection set holds adapter ids, so the id is taken from the list position
            // rather than the cursor position.
            setItemSelected(docItem, selectedIds.contains(listView.getItemIdAtPosition(listPosition)));
        }
    }

    private
    void trackEvent(String event) {
        // Sends an event under category "MainAct" through the application's UI analytics tracker;
        // nothing is sent when there is no tracker.
        MyApplication application = (MyApplication) getActivity().getApplication();
        com.google.android.gms.analytics.Tracker t = application.getTracker(MyApplication.TrackerName.UI_TRACKER);
        if (t == null) {
            return;
        }

        com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();

        eventBuilder.setCategory("MainAct");
        eventBuilder.setAction(event);

        t.send(eventBuilder.build());
        log.d("TRACK: MainAct." + event);
    }

    private
    int toCursorPosition(int position) {
        if (hasPromoHeader()) {
            --position;
        }
        // Any position left below 0 (the header or an invalid input) becomes -1.
        return position < 0 ? -1 : position;
    }

    public
    boolean isShowAsGrid() {
        return showAsGrid;
    }

    private
    void trackMenuAction(String action) {
        trackEvent("DocMenu" + action);
    }

    /**
     * Plays the press animation on each selected row on screen, then hides the checkboxes and
     * rebinds the rows.
     */
    void refreshSelectionIcons() {

        int first = listView.getFirstVisiblePosition();
        // Only logs; the loop below still calls getDocListActivity, so an activity must be
        // attached.
        if (getActivity() == null) {
            log.d("onAttach failed!");
        }

        for (int i = 0, count = listView.getChildCount(); i < count; ++i) {
            View v = listView.getChildAt(i);
            if (v == null) {
                continue;
            }

            int listPosition = i + first;
            int position = toCursorPosition(listPosition);
            if (position < 0) {
                // invalid position OR promo header
                continue;
            }
            long id = adapter.getItemId(position);

            if (getDocListActivity().selectedIds.contains(id)) {
                playPressAnimation(v.findViewById(R.id.documentItemImageLayoutView));
            }
        }
        showCheckBoxes(false);
    }

    private
    void showCheckBoxes(boolean show) {
        // In the AD_FREE flavor this does nothing, not even the rebinding below.
        if (BuildSettings.flavor == Flavor.AD_FREE) {
            return;
        }

        log.d("showCheckBoxes (" + show + ") for " + listView.getChildCount() + " items");

        int firstPosition = listView.getFirstVisiblePosition();
        for (int i = 0, count = listView.getChildCount(); i < count; ++i) {
            final View child = listView.getChildAt(i);
            if (child == null) {
                continue;
            }
            int position = toCursorPosition(firstPosition + i);
            if (position < 0) {
                // skip promo header, etc
                continue;
            }
            log.d("Item " + i);
            setCheckBoxState(child, show, false);
        }

        // A grid is requeried, since a null query always reloads, while a list only rebinds its
        // visible rows, so CheckableCursorAdapter.getView applies the current selection-mode
        // state.
        if (useGridLayout) {
            applyFilter((String) null);
        } else {
            refreshViews();
        }
    }

    /**
     * Keeps SortState and listPrefs in step; only listPrefs is copied into the query by
     * snapshotPrefs.
     */
    void applySort(DocumentModel.DocListSortBy sortBy, DocumentModel.SortOrder sortOrder) {
        sortState.setSortBy(sortBy);
        listPrefs.setSortBy(sortBy);
        sortState.setSortOrder(sortOrder);
        listPrefs.setSortOrder(sortOrder);
    }


    public
    void refreshViews() {
        listView.invalidateViews();
    }

    public
    void exportSelected(int ocrContextMode) {
        // Runs only for an active activity and a non-empty exportDocIds; mode 2 starts an export
        // task, mode 3 a share task, and any other mode does nothing.
        if (getDocListActivity() == null || !getDocListActivity().isActive() ||
                (exportDocIds == null) || (exportDocIds.length == 0)) {
            return;
        }

        if (ocrContextMode == 2) {
            IoUtils.startDocumentTask(getDocListActivity(), exportDocIds, new DocumentExportDialogFragment(),
                    "DOCUMENT_EXPORT", true);

        } else if (ocrContextMode == 3) {
            IoUtils.startDocumentTask(getDocListActivity(), exportDocIds, new DocumentExportDialogFragment(),
                    "DOCUMENT_SHARE", true);
        }
    }

    /**
     * Lets the caller pick the list type and layout. After recreation the no-argument constructor
     * is used and onCreate restores these values from the saved state.
     */
    @SuppressLint("ValidFragment")
    DocumentListViewFragment(ProcType procType,  boolean useGridLayout) {
        this.showAsGrid = useGridLayout;
        this.procType = procType;
    }

    public
    DocumentListViewFragment() {
        procType = ProcType.ALL;
        // Required empty public constructor
    }

    boolean applyFilter(
            // string to filter documents with
            String query) {

        // Any run counts as handling the pending work, even when nothing is requeried.
        pendingReload = false;
        pendingCheckRefresh = false;

        final String oldQuery = getFilterQuery();
        // check whether the filter state has changed
        if (oldQuery.equals(query)) {
            // nothing has changed, no need to reload the filter query
            return false;
        }

        // A null query keeps the stored filter text, which runQuery then reads back from the
        // snapshot.
        if (query != null) {
            listPrefs.setQuery(query);
        }

        log.d("filterContent " + query);
        FilterProvider filterProvider = (FilterProvider) adapter.getFilterQueryProvider();
        // The copy must be taken before filtering, since runQuery reads only the snapshot and runs
        // off the UI thread.
        filterProvider.snapshotPrefs();
        adapter.getFilter().filter(query);

        return true;
    }


    /**
     * Opens the page grid in title-page selection mode; the request goes through the activity with
     * code 5, so its result goes to the activity and not to this fragment.
     */
    private
    void openPageGrid(long id) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.setClass(getActivity(), PageGridActivity.class);
        intent.putExtra("TITLE_PAGE_SELECTION_ACTIVE", true);
        intent.putExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", id);
        getDocListActivity().startActivityForResult(intent, 5);
    }

    private
    void setLoadingVisible(boolean visible) {

        View fragmentView = getView();
        if (fragmentView == null) {
            return;
        }
        View progressView = fragmentView.findViewById(R.id.docListLoadingProgressBar);
        if (progressView == null) {
            return;
        }

        // While loading, the progress bar acts as the empty view; the adapter's swapCursor hides
        // it again.
        if (visible) {
            listView.setEmptyView(progressView);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    // returns the visible item view for the given cursor position, or a newly bound one
    View getViewAt(int position) {
        // Example: first visible list position 10 and 5 children give positions 10 to 14; cursor
        // row 12 with a header is list position 13, so child 3 is returned. A row off screen gets
        // a freshly bound view that is not attached to the list.
        if (listView != null) {
            int listPosition = toListPosition(position);
            int firstVisible = this.listView.getFirstVisiblePosition();
            int lastVisible = firstVisible + listView.getChildCount() - 1;
            if (listPosition >= firstVisible && listPosition <= lastVisible) {
                return listView.getChildAt(listPosition - firstVisible);
            }
            return adapter.getView(position, null, listView);
        }
        return null;
    }

    @SuppressLint("NewApi")
    @TargetApi(11)
    private
    void scrollToPosition(int position, int y) {
        // Picks the best call the platform supports; only the last fallback drops the pixel offset
        // y.
        if (AppUtils.canSmoothScrollFromTop()) {
            listView.smoothScrollToPositionFromTop(position, y);

        } else if (AppUtils.canSetSelectionFromTop()) {
            listView.setSelectionFromTop(position, y);
        } else if (listView instanceof ListView) {
            ListView lView = (ListView) listView;
            lView.setSelectionFromTop(position, y);
        } else {
            listView.setSelection(position);
        }
    }

    private
    void swapCursorSafely(Cursor cursor) {
        // Unlike the adapter's own swapCursor, this closes the cursor it replaces.
        Cursor oldCursor = adapter.swapCursor(cursor);
        if (oldCursor != null && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }


    private
    void showPopupMenu(View v, int listPosition, long documentId) {
        selectedDocId = documentId;
        DocumentPopupMenu popupMenu = new DocumentPopupMenu(getActivity(), v);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.pm_document);

        // In a grid only the last column opens the menu toward the end edge. With 2 columns,
        // position 3 gives 3 % 2 = 1, the last column, while position 2 keeps the default gravity.
        // A list always uses the end edge.
        if (this.listView instanceof GridView) {
            GridView gridView = (GridView) this.listView;
            if ((listPosition % gridView.getNumColumns()) == (gridView.getNumColumns() - 1)) {
                popupMenu.setGravity(Gravity.END);
            }
        } else {
            popupMenu.setGravity(Gravity.END);
        }
        popupMenu.getMenu();

        popupMenu.show();
    }

    /** Opens the language download; the recognition of the pages starts once it is installed. */
    public void startOcrAfterDownload(Intent download, final DocumentInfo docInfo, final int langId, final long[] pages) {
        // Keeps the chosen document, language and pages until the request 13 result arrives.
        ocrAfterDownload = new Runnable() {
            @Override
            public void run() {
                startOcrForDocument(docInfo, langId, pages);
            }
        };
        startActivityForResult(download, 13);
    }

    @Override
    public void onFrame(long docId, int ocrContextMode) {
        // The pages returned here decide the path: null means recognition is already running, an
        // empty array means every page is recognized already, and anything else is recognized now.
        long[] pagesIntheFrame = AppUtils.getPagesToRecognize(docId);
        if (pagesIntheFrame == null) {
            Context context = getActivity();
            if (context == null) {
                context = MyApplication.getAppContext();
            }
            if (context != null) {
                Toast.makeText(context, R.string.document_already_in_recognition, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (pagesIntheFrame.length <= 0) {
            // Opens the existing results when recognized pages exist; a null answer is reported as
            // recognition in progress.
            long[] importedPages = AppUtils.getRecognizedPages(docId);
            if (importedPages != null) {
                if (importedPages.length > 0) {
                    openOcrResults(docId, importedPages);

                }
            } else {
                Context context = getActivity();
                if (context == null) {
                    context = MyApplication.getAppContext();
                }
                if (context != null) {
                    Toast.makeText(context, R.string.document_already_in_recognition, Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }
        // Stored so startOcrForDocument can pass it to OcrPageActivity, and kept in the saved
        // state.
        this.ocrMode = ocrContextMode;
        DocumentModel documentModel = new DocumentModel();
        DocumentInfo openDocInfo = documentModel.getDocument(docId);
        InstalledOcrLanguages installedOcrLanguages = new InstalledOcrLanguages();
        boolean alwaysLanguage = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).
                getBoolean(CommonPreferences.Keys.SHOW_CHOOSE_OCR_LANGUAGE.getKey(), true);
        // The language chooser appears when the document's language is not installed, or when the
        // SHOW_CHOOSE_OCR_LANGUAGE preference is on, which is the default.
        if (!installedOcrLanguages.hasLanguage(openDocInfo.getRecognizedContentLang().getValue()) ||
                alwaysLanguage) {
            AppUtils.showChooseOcrLanguage(getActivity(), this, openDocInfo, log, pagesIntheFrame);
        } else {
            startOcrForDocument(openDocInfo, openDocInfo.getRecognizedContentLang().getValue(), pagesIntheFrame);
        }
    }

    private
    void openOcrResults(long docContentId, long[] pageIds) {
        Intent intent = new Intent(getActivity(), PageOcrResultsActivity.class);
        intent.putExtra("OCR_RESULTS_PAGE_IDS", pageIds);

        // Builds one code per page from its language index. A missing page or language leaves that
        // entry null, and an index outside the array falls back to "eng", so index 5 with 3 codes
        // gives "eng".
        String ocrLanguages[] = MyApplication.getAppContext().getResources().
                getStringArray(R.array.pref_ocr_lang_tess_codes);
        String pagesLanguages[] = new String[pageIds.length];
        DocumentModel documentModel = new DocumentModel();
        for (int i = 0; i < pageIds.length; i++) {
            PageProperties page = documentModel.getPage(pageIds[i]);
            if (page == null) {
                continue;
            }
            CommonPreferences.OCRLanguage ocrLanguage = page.getRecognizedContentLang();
            if (ocrLanguage == null || ocrLanguages == null) {
                continue;
            }
            int index = ocrLanguage.getIndex();
            if (index < 0 || index >= ocrLanguages.length) {
                pagesLanguages[i] = "eng";
            } else {
                pagesLanguages[i] = ocrLanguages[index];
            }
        }
        intent.putExtra("OCR_RESULTS_PAGE_LANGUAGES", pagesLanguages);

        intent.putExtra("DOCUMENT_OR_PAGE_NAME",
                documentModel.getDocument(docContentId).getName());

        startActivityForResult(intent, 12);
    }

    private
    int findPositionById(long id) {
        // Scans the adapter's own ids, which include the header row's -1, and returns a list
        // position or -1.
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (adapter.getItemId(i) == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Shows or hides the selection checkbox and sets it checked only when shown. The options
     * button always takes the opposite visibility, and the favorite toggle does too, but only in
     * layouts that contain the listMode view.
     */
    private
    void setCheckBoxState(View view, boolean show, boolean checked) {
        if (BuildSettings.flavor == Flavor.AD_FREE) {
            return;
        }

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.documentItemChecked);
        if (checkBox != null) {
            if (show) {
                checkBox.setChecked(checked);
            }
            checkBox.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        View optionsMenu = view.findViewById(R.id.documentOptionsMenu);
        if (optionsMenu != null) {
            optionsMenu.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        // the favorite toggle is only hidden in list mode
        if (view.findViewById(R.id.listMode) != null) {
            View favView = view.findViewById(R.id.documentItemFavView);
            if (favView != null) {
                favView.setVisibility(!show ? View.VISIBLE : View.GONE);
            }
        }
    }

    void onActionModeStarted(ActionMode mode) {
        showCheckBoxes(true);
    }

    /**
     * Runs the document query for the adapter's Filter with the settings copied by snapshotPrefs.
     */
    private
    class FilterProvider implements FilterQueryProvider {
        /**
         * Null until snapshotPrefs first runs; applyFilter always takes a copy before filtering.
         */
        private DocumentListPrefs prefs = null;
        private DocumentModel model;

        public
        FilterProvider() {
            this.model = new DocumentModel();
        }

        public
        void snapshotPrefs() {
            // No copy is taken while the fragment has no activity, so the previous copy stays in
            // use.
            if (getDocListActivity() != null) {
                this.prefs = new DocumentListPrefs(listPrefs);
            }
        }

        @Override
        public
        Cursor runQuery(CharSequence query) {
            // An empty query is treated like null and replaced by the stored filter text.
            String filter = (query != null && query.length() > 0) ? String.valueOf(query) : null;
            Cursor cursor;
            DocumentModel.DocListSortBy sortBy;
            DocumentModel.SortOrder sortOrder;
            int limit = -1;
            if (filter == null) {
                filter = prefs.getQuery();
            }
            // The recent list ignores the user's sort and is limited to
            // NUM_RECENT_DOCUMENTS, most recently accessed first. Other list types pass -1 as the
            // limit.
            if (procType == ProcType.RECENT) {
                sortBy = DocumentModel.DocListSortBy.ACCESS_TIME;
                sortOrder = DocumentModel.SortOrder.DESC;
                // For example, with NUM_RECENT_DOCUMENTS at 10 the recent list shows the 10 most
                // recently accessed documents.
                limit = CommonPreferences.Keys.NUM_RECENT_DOCUMENTS.getIntValue();
            } else {
                sortBy = prefs.getSortBy();
                sortOrder = prefs.getSortOrder();
            }
            // 1 limits the query to favorites, 0 returns all documents.
            int isFav = (procType == ProcType.FAVORITES) ? 1 : 0;
            cursor = model.getDocumentList(filter, sortBy, sortOrder, isFav, limit);
            // notify the activity shortly after the query has run
            handler.postDelayed(new Runnable() {
                @Override
                public
                void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        ((DocumentListActivity) activity).onDocumentListUpdated();
                    }
                }
            }, 50);
            return cursor;
        }
    }

    // adds a promo header row at list position 0 while one is shown
    private
    class DocumentCursorAdapter extends CheckableCursorAdapter implements View.OnClickListener,
            View.OnLongClickListener, View.OnLayoutChangeListener {
        /**
         * Uses getActivity during construction, so the adapter can only be built while an activity
         * is attached.
         */
        private LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        DocumentCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        /**
         * While a header is shown the count is one more than the cursor rows, for example 5
         * documents give 6 rows.
         */
        @Override
        public
        int getCount() {
            int count = super.getCount();
            return hasPromoHeader() ? count + 1 : count;
        }

        @Override
        public
        Object getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public
        long getItemId(int position) {
            if (hasPromoHeader()) {
                if (position > 0) {
                    return super.getItemId(position - 1);
                }
                // The header row has id -1, which onItemClick uses to recognize it.
                return -1;
            }
            return super.getItemId(position);
        }

        @Override
        public
        int getItemViewType(int position) {
            // View type 1 is the header, type 0 a document row; getViewTypeCount keeps them in
            // separate recycling pools.
            if (hasPromoHeader() && position == 0) {
                return 1;
            }
            return 0;
        }

        @Override
        public
        View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                // The cursor is read at the row's cursor position, one less than the list position
                // while the header is shown.
                convertView = super.getView(hasPromoHeader() ? position - 1 : position, convertView, parent);
                View optionsMenu = convertView.findViewById(R.id.documentOptionsMenu);
                optionsMenu.setOnClickListener(this);
                optionsMenu.setOnLongClickListener(this);
                View imageLayoutView = convertView.findViewById(R.id.documentItemImageLayoutView);
                imageLayoutView.setOnClickListener(this);
                imageLayoutView.setOnLongClickListener(this);
                // Each time the thumbnail view is laid out again, onLayoutChange refreshes its
                // image.
                convertView.findViewById(R.id.documentItemImageView).addOnLayoutChangeListener(this);
                View optionsTouchDelegate = convertView.findViewById(R.id.optionsTouchDelegate);
                if (optionsTouchDelegate != null) {
                    AppUtils.setTouchDelegate(optionsTouchDelegate, optionsMenu);
                }
                View favTouchDelegate = convertView.findViewById(R.id.favTouchDelegate);
                if (favTouchDelegate != null) {
                    AppUtils.setTouchDelegate(favTouchDelegate, convertView.findViewById(R.id.documentItemFavView));
                }
            } else {
                log.d("BUG1");
                // A recycled header is reused only if it is the same kind (promotional or not) as
                // the one now wanted.
                boolean isPromoView = convertView != null
                        && (convertView.findViewById(R.id.documentListPromoHeader) != null
                        || convertView.findViewById(R.id.documentGridPromoHeader) != null);
                if (convertView == null || isPromoView != shouldShowPromo()) {
                    log.d("BUG2");
                    // Four header layouts: grid or list, crossed with promotional or the
                    // non-promotional one.
                    int headerLayoutResId = showAsGrid
                            ? shouldShowPromo() ? R.layout.view_document_grid_promo_header
                            : R.layout.view_document_grid_pro_header
                            : shouldShowPromo() ? R.layout.view_document_list_promo_header
                            : R.layout.view_document_list_pro_header;
                    convertView = inflater.inflate(headerLayoutResId, null);
                }
            }
            return convertView;
        }

        @Override
        public
        boolean isEmpty() {
            // The header alone keeps the list from counting as empty, so the empty view is not
            // shown behind it.
            if (hasPromoHeader()) {
                return false;
            }
            return super.isEmpty();
        }

        @Override
        public
        void onClick(View view) {
            int id = view.getId();
            // A tap on the thumbnail toggles selection; a tap on the options button opens the
            // popup menu, or acts as a row tap in selection mode.
            if (id != R.id.documentItemImageLayoutView) {
                if (id == R.id.documentOptionsMenu) {
                    int listPosition;
                    try {
                        // The position lookup can throw NullPointerException for a view that is no
                        // longer in the list; the tap is then ignored.
                        listPosition = listView.getPositionForView(view);
                    } catch (NullPointerException e) {
                        return;
                    }
                    long itemId = listView.getItemIdAtPosition(listPosition);
                    if (getDocListActivity().getActionMode() == null) {
                        showPopupMenu(view, listPosition, itemId);
                    } else {
                        listView.performItemClick(view, listPosition, itemId);
                    }
                }
            } else {
                int listPosition = listView.getPositionForView(view);
                if (-1 != listPosition) {
                    getDocListActivity().toggleSelection(toCursorPosition(listPosition));
                }
            }
        }

        @Override
        public
        void onLayoutChange(View view, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
            ((LazyRecyclingImageView) view).refresh(getDocListActivity().thumbnailLoader);
        }

        @Override
        public
        boolean onLongClick(View view) {
            if (view.getId() != R.id.documentItemImageLayoutView) {
                return false;
            }
            // A long-press on the thumbnail opens the document's page grid.
            openPageGrid(getItemId(listView.getPositionForView(view)));
            return true;
        }

        @Override
        public
        Cursor swapCursor(Cursor c) {
            Cursor oldCursor = super.swapCursor(c);
            View fragmentView = DocumentListViewFragment.this.getView();
            View emptyView;
            if (fragmentView != null) {
                emptyView = fragmentView.findViewById(R.id.docListEmpty);
                // A cursor has arrived (or was removed), so the loading indicator is hidden.
                fragmentView.findViewById(R.id.docListLoadingProgressBar).setVisibility(View.GONE);
            } else {
                emptyView = null;
            }
            if (c != null) {
                // Restores the saved scroll position once; clearing it keeps later reloads from
                // jumping back.
                if (firstVisiblePos != 0 || firstVisiblePosTop != 0) {
                    scrollToPosition(firstVisiblePos, firstVisiblePosTop);
                    firstVisiblePos = 0;
                    firstVisiblePosTop = 0;
                }
                if (emptyView != null) {
                    // The empty view appears only with no header, no rows and no filter text, so
                    // an empty search result does not look like an empty library.
                    emptyView.setVisibility(!hasPromoHeader() && c.getCount() <= 0
                            && TextUtils.isEmpty(getFilterQuery()) ? View.VISIBLE : View.GONE);
                }
            } else if (emptyView != null && TextUtils.isEmpty(getFilterQuery()) && !hasPromoHeader()) {
                emptyView.setVisibility(View.VISIBLE);
            }
            // Counts documents in the background; with no cursor the count is taken as 0.
            new DocCountTask().execute(Boolean.valueOf(c != null));
            return oldCursor;
        }

        @Override
        public
        int getViewTypeCount() {
            return 2;
        }

        private
        class DocCountTask extends AsyncTask<Boolean, Void, Long> {
            @Override
            protected
            Long doInBackground(Boolean... params) {
                return params[0].booleanValue() ? new DocumentModel().getDocumentCount(MyApplication.getAppContext()) : 0L;
            }

            @Override
            protected
            void onPostExecute(Long docCount) {
                // The callback fires only on growth from a nonzero count. For example 0 to 3 only
                // stores 3, 3 to 4 reports and stores 4, and 4 to 2 changes nothing, so the stored
                // count stays 4.
                if (lastDocCount < docCount) {
                    if (lastDocCount > 0L && getDocListActivity() != null) {
                        getDocListActivity().onDocumentCountIncreased();
                    }
                    lastDocCount = docCount;
                }
            }
        }
    }

    /**
     * Applies the selection-mode state to each row and turns favorite checkbox changes into rank
     * updates.
     */
    private
    class CheckableCursorAdapter extends SimpleCursorAdapter implements CheckBox.OnCheckedChangeListener {

        CheckableCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public
        View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row's favorite checkbox loses its position tag before binding, so
            // onCheckedChanged ignores changes made while the row is refilled.
            if(convertView!=null) {
                CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.documentItemFavView);
                checkbox.setTag(null);
            }
            View view = super.getView(position, convertView, parent);

            CheckBox checkbox = (CheckBox) view.findViewById(R.id.documentItemFavView);
            LinearLayout documentItemFavViewHolder = (LinearLayout) view.findViewById(R.id.documentItemFavViewHolder);
            // Rows bound during selection mode show the checkbox checked to match the activity's
            // selection set; otherwise the checkbox is hidden and the row unselected.
            if (getDocListActivity().getActionMode() != null) {
                long id = super.getItemId(position);
                boolean isChecked = getDocListActivity().selectedIds.contains(id);
                setCheckBoxState(view, true , isChecked);
                setItemSelected(view, isChecked);
            } else {
                setCheckBoxState(view, false, false);
                setItemSelected(view, false);
                if (showAsGrid) {
                    documentItemFavViewHolder.setVisibility(View.VISIBLE);
                }
            }
            checkbox.setOnCheckedChangeListener(this);
            // The tag is the cursor position, which onCheckedChanged reads back.
            checkbox.setTag(Integer.valueOf(position));
            return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton paramCheckBox, boolean isChecked) {
            Integer tag = (Integer) paramCheckBox.getTag();
            if (tag == null) {
                return;
            }
            int listPosition = tag.intValue();
            long id = super.getItemId(listPosition);

            // In selection mode the favorite toggle is reverted and the tap goes on as a row tap.
            // The header offset is added back, because onItemClick expects a list position.
            if (getDocListActivity().getActionMode() != null) {
                int listPos = listPosition;
                if (hasPromoHeader()) {
                    ++listPos;
                }
                paramCheckBox.setChecked(!isChecked);
                listView.performItemClick(paramCheckBox, listPos, id);
                return;
            }
            // The binder disables the checkbox while it sets the state, so only user changes start
            // a rank update.
            if (paramCheckBox.isEnabled()) {
                log.d("checkedChanged , position = " + listPosition);
                Cursor cursor = getCursor();

                if (cursor != null && cursor.moveToPosition(listPosition)) {
                    // A checked box stores rank 1, an unchecked box rank 0.
                    final FavoriteToggleTask favoriteToggleTask = new FavoriteToggleTask(id,
                            listPosition, favoriteRanks, isChecked ? 1 : 0);
                    favoriteToggleTask.execute();
                }
            }
        }


        @Override
        public
        Cursor swapCursor(Cursor c) {
            // A new cursor drops all rank changes stored for the old rows' positions.
            favoriteRanks = new SparseIntArray();
            return super.swapCursor(c);
        }
    }

    private
    class CursorViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public
        boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (columnIndex == cursor.getColumnIndex("doc_last_modification_time")) {
                // The column holds seconds and is scaled to milliseconds, so 1,000 becomes
                // 1,000,000.
                long timeStamp = cursor.getLong(columnIndex) * 1000;
                String date = AppUtils.formatDate(getActivity(), timeStamp);
                ((TextView) view).setText(date);
            } else if (columnIndex == cursor.getColumnIndex("doc_name")) {
                String docName = cursor.getString(columnIndex);
                ((TextView) view).setText(docName);
            } else if (columnIndex == cursor.getColumnIndex("doc_favorite_rank")) {
                int favoriteRank = -1;
                // A rank changed since the last query takes precedence over the cursor's column.
                if (favoriteRanks != null) {
                    favoriteRank = favoriteRanks.get(cursor.getPosition(), -1);
                }

                if (favoriteRank < 0) {
                    favoriteRank = cursor.getInt(columnIndex);
                }
                CheckBox favButton = (CheckBox) view;
                // disabled while updating so the change listener ignores it
                favButton.setEnabled(false);
                // Any rank of 0 or below shows as not a favorite.
                if (favoriteRank <= 0) {
                    ((CheckBox) view).setChecked(false);
                } else {
                    ((CheckBox) view).setChecked(true);
                }

                favButton.setEnabled(true);
            } else if (columnIndex == cursor.getColumnIndex("_id")) {
                cursor.getPosition();
                // Loads the title page's thumbnail, passing its page id and modification time. A
                // negative page id shows the empty-document image instead.
                long pageId = cursor.getLong(cursor.getColumnIndex("doc_title_page_id"));
                long pageModificationTimestamp = cursor.getLong(cursor.getColumnIndex("doc_last_modification_time"));
                if (pageId >= 0) {
                    LazyRecyclingImageView imageView = (LazyRecyclingImageView) view.findViewById(R.id.documentItemImageView);
                    if (imageView != null) {
                        imageView.setPage(pageId, pageModificationTimestamp, getDocListActivity().thumbnailLoader);
                    }
                } else {
                    ImageView itemImageView = null;
                    if (ImageView.class.isInstance(view)) {
                        itemImageView = (ImageView) view;
                    } else if (ViewGroup.class.isInstance(view)) {
                        itemImageView = AppUtils.findChildOfType((ViewGroup) view, ImageView.class);
                    }
                    if (itemImageView != null) {
                        itemImageView.setImageDrawable(getResources().getDrawable(R.drawable.loi_empty_doc));
                    }
                    LazyRecyclingImageView imageView = (LazyRecyclingImageView) view.findViewById(R.id.documentItemImageView);
                    if (imageView != null) {
                        imageView.invalidate();
                    }

                }
                return true;

            } else if (columnIndex == cursor.getColumnIndex("doc_num_pages")) {
                // The plural form follows the count, so 1 and 5 may use different wording.
                int numPages = cursor.getInt(columnIndex);
                String text = String.format(
                        getResources().getQuantityString(R.plurals.doc_page_count,
                                numPages),
                        numPages);
                ((TextView) view).setText(text);
            } else {
                // Returning false hands any other column to SimpleCursorAdapter's default binding.
                return false;
            }

            return true;
        }
    }

    /**
     * Writes a document's favorite rank in the background and reports the outcome on the UI
     * thread.
     */
    private
    class FavoriteToggleTask extends AsyncTask<Void, Void, Boolean> {

        long docId;

        public
        FavoriteToggleTask(long docId, int position, SparseIntArray favoriteRanks,
                           int newFavoriteRank) {
            this.docId = docId;
            this.position = position;
            this.favoriteRanks = favoriteRanks;
            this.newFavoriteRank = newFavoriteRank;
        }

        @Override
        public
        Boolean doInBackground(Void... params) {
            DocumentModel documentModel = new DocumentModel();
            boolean result;
            result = documentModel.setDocumentFavoriteRank(docId, newFavoriteRank);
            return result;
        }

        int newFavoriteRank;
        SparseIntArray favoriteRanks;
        int position;

        @Override
        public
        void onPostExecute(Boolean result) {
            // A failed write shows a removing or adding error, depending on the rank asked for,
            // and changes nothing on screen.
            if (!result) {
                if (newFavoriteRank <= 0) {
                    Toast.makeText(getActivity(), OperationStatus.ERROR_REMOVING_FAVORITE.getResId(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), OperationStatus.ERROR_ADDING_FAVORITE.getResId(), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            if (favoriteRanks != null) {
                // Records the rank in the map captured at construction, so a cursor swap made
                // meanwhile leaves the new map untouched. The favorites list is reloaded so an
                // unfavorited document drops out.
                favoriteRanks.append(position, newFavoriteRank);
                if (procType == ProcType.FAVORITES) {
                    reloadContent();
                }
            }
        }
    }

    int getDocCount() {
        // Document rows only, without the header row.
        return adapter != null ? adapter.getCount() - (hasPromoHeader() ? 1 : 0) : 0;
    }

    /**
     * Takes a cursor index; toListPosition raises AssertionError for an index past the end.
     */
    long getDocIdAt(int index) {
        if (listView != null) {
            int position = toListPosition(index);
            return listView.getItemIdAtPosition(position);
        }
        return -1;
    }

    void setItemSelected(View view, boolean isSelected) {
        CardView cardView = (CardView) view.findViewById(R.id.cardView);

        // The AD_FREE flavor marks selection by the card's background color; other flavors check
        // the card's selection checkbox.
        if (BuildSettings.flavor == Flavor.AD_FREE) {
            int itemBgColorResource = isSelected ? R.color.list_item_selected_bg : R.color.list_item_bg;
            // keep the item padding across the background change
            int padL = view.getPaddingLeft(), padT = view.getPaddingTop(), padR = view.getPaddingRight(), padB = view.getPaddingBottom();

            //noinspection deprecation
            cardView.setCardBackgroundColor(getResources().getColor(itemBgColorResource));
            // The original padding is written back after the background change.
            view.setPadding(padL, padT, padR, padB);
        } else {
            CheckBox checkBox = (CheckBox) cardView.findViewById(R.id.documentItemChecked);

            if (checkBox != null) {
                checkBox.setChecked(isSelected);
            }
        }
    }

    void playPressAnimation(final View view) {
        // Shrinks the view to 80% about its center in 100 ms and then grows it back in 100 ms;
        // fill-after keeps each end state in place.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setFillEnabled(true);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ScaleAnimation scaleAnimation1 = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation1.setDuration(100);
                scaleAnimation1.setFillEnabled(true);
                scaleAnimation1.setFillAfter(true);
                view.startAnimation(scaleAnimation1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(scaleAnimation);
    }

    /**
     * Does nothing if the language is not installed. Otherwise the language becomes the default
     * main OCR language and is saved on the document (unless its id is -1), then is mapped to its
     * Tesseract code. With a code, OcrPageActivity starts under request 8.
     */
    public void startOcrForDocument(DocumentInfo docInfo, int langId, long[] pages) {
        InstalledOcrLanguages installedOcrLanguages = new InstalledOcrLanguages();
        boolean hasLanguage = installedOcrLanguages.hasLanguage(langId);
        if (!hasLanguage) {
            return;
        }
        // Save this language code in preferences as default main language.
        //
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CommonPreferences.Keys.OCR_MAIN_LANG.getKey(), String.valueOf(langId));
        editor.apply();

        DocumentModel documentModel = new DocumentModel();
        long docID = docInfo.getId();
        if (docID != -1) {
            docInfo.setOcrLanguage(CommonPreferences.OCRLanguage.fromValue(langId));
            documentModel.setDocumentProperties(docID, docInfo);
        }

        // Start processing
        //
        CommonPreferences.OCRLanguage lang = CommonPreferences.OCRLanguage.fromValue(langId);
        if (lang == null) {
            return;
        }
        int langIndex = lang.getIndex();
        Resources res = getResources();
        String[] ocrLangNames = res.getStringArray(R.array.pref_ocr_lang_tess_codes);
        // The language's index selects the code in pref_ocr_lang_tess_codes, so the array must
        // follow the OCRLanguage order.
        String tessLang = ocrLangNames[langIndex];

        if (tessLang == null || tessLang.length() == 0) {
            return;
        }
        Intent ocrIntent = new Intent(getActivity(), OcrPageActivity.class);
        docInfo.writeToIntent(ocrIntent);
        ocrIntent.putExtra("RECOGNIZE_DOCUMENT", true);
        ocrIntent.putExtra("PAGES_TO_RECOGNIZE", pages);
        ocrIntent.putExtra("OCR_CONTEXT_MODE", ocrMode);
        ocrIntent.putExtra("USE_LANGUAGE", tessLang);
        // Recognition results come back for this document only, so exportSelected exports just
        // this one.
        exportDocIds = new long[]{docInfo.getId()};

        // For these three codes the image cache is cleared and a collection requested before
        // OcrPageActivity starts; for other languages this happens after the start.
        if (tessLang.equals("jpn") ||
                tessLang.equals("chi_sim") ||
                tessLang.equals("ara")) {
            PhotoLoader.clearCache();
            System.gc();
            startActivityForResult(ocrIntent, 8);

        } else {
            startActivityForResult(ocrIntent, 8);
            PhotoLoader.clearCache();
            System.gc();
        }
    }

    /**
     * The fragment-level checkbox callback does nothing; favorite changes go to
     * CheckableCursorAdapter.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }
}
