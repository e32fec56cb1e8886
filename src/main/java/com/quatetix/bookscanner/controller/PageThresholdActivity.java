package com.quatetix.bookscanner.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.util.PageOutline;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;

/**
 * The filter screen of a page (PageThresholdFragment), opened by PageEnhanceActivity with the
 * cropped page through the application's payload store: "CROPPED_BITMAP" (the rectified page) or
 * "CROPPED_IMAGE" (the uncropped image), "CROPPING_QUAD" or "CROPPING_BOOK_QUAD" (the shape it was
 * cut out by), the page (PageProperties.saveToIntent) and the crop mode it now has
 * ("page_crop_mode_new", "page_book_mode_type_new"). Its menu turns the page and saves it; the
 * fragment then ends the screen with RESULT_OK.
 */
public class PageThresholdActivity extends ToolbarActivity {
    private PageThresholdFragment fragment;
    private PageProperties pageProperties;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_threshold);
        initAbToolbar();

        Intent intent = getIntent();
        Bundle args = new Bundle(intent.getExtras());
        args.putInt("page_crop_mode", intent.getIntExtra("page_crop_mode_new", 0));
        args.putInt("page_book_mode_type", intent.getIntExtra("page_book_mode_type_new", 0));
        pageProperties = new PageProperties(args);

        fragment = (PageThresholdFragment) getFragmentManager().findFragmentById(R.id.pageThresholdFragment);
        if (fragment == null) {
            fragment = new PageThresholdFragment();
            MyApplication app = (MyApplication) getApplication();
            if (intent.hasExtra("CROPPED_IMAGE")) {
                fragment.setImage(app.getImage(intent.getLongExtra("CROPPED_IMAGE", 0)));
            }
            if (intent.hasExtra("CROPPED_BITMAP")) {
                fragment.setSourceBitmap(app.getBitmap(intent.getLongExtra("CROPPED_BITMAP", 0)));
            }
            if (intent.hasExtra("CROPPING_QUAD")) {
                fragment.setQuadInfo((QuadInfo) app.loadPayload(intent.getLongExtra("CROPPING_QUAD", 0)));
            }
            if (intent.hasExtra("CROPPING_BOOK_QUAD")) {
                fragment.setBookInfo((PageOutline) app.loadPayload(intent.getLongExtra("CROPPING_BOOK_QUAD", 0)));
            }
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.pageThresholdFragment, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ab_page_threshold, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.rotateLeft:
                fragment.changeOrientation(-90);
                return true;
            case R.id.rotateRight:
                fragment.changeOrientation(90);
                return true;
            case R.id.thresholdDone:
                // the page keeps the crop it was cut out by
                new DocumentModel().setPageCropModeAndBookModeType(pageProperties.getId(),
                        pageProperties.getCropMode().getValue(), pageProperties.getBookModeType().getCode());
                fragment.requestSave();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
