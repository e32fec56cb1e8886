package com.quatetix.bookscanner.controller;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.quatetix.bookscanner.R;

/**
 * Hosts OcrPageFragment, which recognises the text of a page or of a whole document as the
 * intent asks. For a single page the intent's extras are the page's properties and become the
 * fragment's arguments.
 */
public class OcrPageActivity extends ToolbarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_page);
        initAbToolbar();
        FragmentManager fragmentManager = getFragmentManager();
        // After recreation the fragment is already restored, and adding another would stack a
        // second one.
        if (null == fragmentManager.findFragmentById(R.id.fragmentContainer)) {
            Fragment fragment = new OcrPageFragment();
            // With no extras the fragment gets null arguments.
            fragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts like Back and returns to the previous screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
