package com.quatetix.bookscanner.controller;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.quatetix.bookscanner.R;

/**
 * Hosts PageDownloadAndInstallOcrLanguageFragment, which downloads and installs the OCR language
 * of the intent's OCR_LANGUAGE_PERSISTENT. Going back stops the download.
 */
public class PageDownloadAndInstallOcrLanguageActivity extends ToolbarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_page);
        initAbToolbar();
        FragmentManager fragmentManager = getFragmentManager();
        if (null == fragmentManager.findFragmentById(R.id.fragmentContainer)) {
            fragmentManager.beginTransaction().add(R.id.fragmentContainer, new PageDownloadAndInstallOcrLanguageFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        PageDownloadAndInstallOcrLanguageFragment fragment =
                (PageDownloadAndInstallOcrLanguageFragment) getFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment != null) {
            fragment.cancelTasks(true);
        }
        super.onBackPressed();
    }
}
