package com.quatetix.bookscanner.controller;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.image.ImageProcessing;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;
import com.quatetix.bookscanner.view.LazyRecyclingImageView;

import java.util.ArrayList;

/**
 * The pages of a document ("OPEN_DOCUMENT_SELECTED_DOC_ID") as a grid of thumbnails. With
 * "TITLE_PAGE_SELECTION_ACTIVE" a tap on a page makes it the document's title page. Taps select
 * pages; the menu turns them or reprocesses them (back to the raw image, then the crop screen).
 */
public class PageGridActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        View.OnLayoutChangeListener, ActivityCallbacks, PageOrientationTask.OnPropertiesReadyListener {
    private final LazyRecyclingImageView.ThumbnailLoader thumbnailLoader = new LazyRecyclingImageView.ThumbnailLoader();
    private long docId;
    private SimpleCursorAdapter adapter;
    private GridView grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_grid);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        docId = getIntent().getLongExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", -1);
        DocumentModel model = new DocumentModel();
        DocumentInfo doc = model.getDocument(docId);
        if (doc == null) {
            finish();
            return;
        }
        setTitle(getIntent().getBooleanExtra("TITLE_PAGE_SELECTION_ACTIVE", false)
                ? getString(R.string.title_select_title_page) : doc.getName());

        adapter = new SimpleCursorAdapter(this, R.layout.view_page_grid_item, model.getPageList(docId),
                new String[]{"_id", "page_idx_within_doc"},
                new int[]{R.id.pageItemImageView, R.id.pageItemNumberView}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() != R.id.pageItemImageView) {
                    return false;
                }
                long modified = cursor.getLong(cursor.getColumnIndex("page_last_modification_time"));
                ((LazyRecyclingImageView) view).setPage(cursor.getLong(columnIndex), modified, thumbnailLoader);
                // the cell may have no size yet: the thumbnail loads once it is laid out
                view.removeOnLayoutChangeListener(PageGridActivity.this);
                view.addOnLayoutChangeListener(PageGridActivity.this);
                return true;
            }
        });
        grid = (GridView) findViewById(R.id.pageGridView);
        grid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long pageId) {
        if (getIntent().getBooleanExtra("TITLE_PAGE_SELECTION_ACTIVE", false)
                && new DocumentModel().setDocumentTitlePage(docId, pageId)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ((LazyRecyclingImageView) view).refresh(thumbnailLoader);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ab_page_grid, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        long[] pages = grid.getCheckedItemIds();
        if (item.getItemId() == R.id.menuReprocessSelected) {
            AppUtils.startPageTask(this, docId, pages, new PageReprocessDialogFragment(), "PAGE_REPROCESS", true);
        } else if (item.getItemId() == R.id.menuTurnLeft || item.getItemId() == R.id.menuTurnRight) {
            for (long pageId : pages) {
                new PageOrientationTask(new DocumentModel().getPage(pageId), this).execute(item.getItemId() == R.id.menuTurnLeft
                        ? ImageProcessing.ImageOperation.ROTATE_LEFT : ImageProcessing.ImageOperation.ROTATE_RIGHT);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        grid.clearChoices();
        return true;
    }

    @Override
    public void onPropertiesReady(PageProperties pageProperties) {
        adapter.changeCursor(new DocumentModel().getPageList(docId));
    }

    /** Back from the crop screen: the pages as they are now. */
    @Override
    protected void onRestart() {
        super.onRestart();
        onPropertiesReady(null);
    }

    /** After a reprocess the pages go through the crop and filter screens anew. */
    @Override
    public void onDialogPositiveAction(String dialogTag, Bundle savedState) {
        onPropertiesReady(null);
        long[] pages = savedState != null ? savedState.getLongArray("PAGES") : null;
        if ("PAGE_REPROCESS".equals(dialogTag) && pages != null && pages.length > 0) {
            Intent intent = new Intent(this, PageEnhanceActivity.class);
            intent.putExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", docId);
            new DocumentModel().getDocument(docId).writeToIntent(intent);
            ArrayList<Long> list = new ArrayList<>();
            for (long pageId : pages) {
                list.add(pageId);
            }
            intent.putExtra("CROP_PAGE_LIST", list);
            startActivity(intent);
        }
    }

    @Override
    public void onDialogNegativeAction(String dialogTag, Bundle savedState) {
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }
}
