package com.quatetix.bookscanner.controller;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.view.LazyRecyclingImageView;

/**
 * The pages of a document ("OPEN_DOCUMENT_SELECTED_DOC_ID") as a grid of thumbnails. With
 * "TITLE_PAGE_SELECTION_ACTIVE" a tap on a page makes it the document's title page.
 */
public class PageGridActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private final LazyRecyclingImageView.ThumbnailLoader thumbnailLoader = new LazyRecyclingImageView.ThumbnailLoader();
    private long docId;
    private SimpleCursorAdapter adapter;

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
                return true;
            }
        });
        GridView grid = (GridView) findViewById(R.id.pageGridView);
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
    protected void onDestroy() {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }
}
