/*
 * Shows the upgrade screen and reports the user's choice to the caller through the activity
 * result. The go button returns RESULT_OK, while the close and back buttons only finish. Phones
 * get a fixed portrait, full-screen layout with a back button; tablets keep free rotation and a
 * close button. A promo layout replaces the normal one while the billing manager reports an active
 * promo.
 */
package com.quatetix.bookscanner.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.BillingManager;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.error.CrashHandler;

public class BuyNowActivity extends Activity {
    private final LogHelper log = new LogHelper(this);
    private Button goButton = null;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before anything else so a crash during setup is also handled.
        CrashHandler.install(this.getApplicationContext());
        log.d("OnCreate called");

        // The is_tablet resource is non-zero on tablet configurations; this flag drives the theme,
        // orientation and which dismiss button is shown.
        boolean isTablet = (getResources().getInteger(R.integer.is_tablet)!=0);
        if (!isTablet) {
            // The theme is set before super.onCreate so it is in place when the activity creates
            // its window.
            super.setTheme(R.style.AppTheme_Main);
            // A failure to lock portrait is ignored and the screen simply keeps its default
            // orientation.
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Throwable t) {
            }
        } else {
            // orientation switching allowed
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        super.onCreate(savedInstanceState);

        BillingManager mBillingManager = BillingManager.getInstance(this);

        // Both layouts are expected to share the button ids looked up below; every lookup is
        // null-checked in case a layout lacks one.
        setContentView(mBillingManager.isPromoActive() ? R.layout.activity_buy_now_promo : R.layout.activity_buy_now);
        goButton = (Button) findViewById(R.id.goProButton);
        if (null != goButton) {
            Bundle intentExtras = getIntent().getExtras();
            String userPriceText = null;
            if (null != intentExtras ) {
                // A caller-supplied price label replaces the button's layout text; without the
                // extra the layout text stays.
                userPriceText = intentExtras.getString("UPGRADE_PRICE_TEXT");
                if (null != userPriceText) {
                    goButton.setText(userPriceText);
                }
            }

            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // RESULT_OK is the only positive outcome; close and back finish without
                    // setting a result.
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
        View closeButton = this.findViewById(R.id.closeButton);
        if (null != closeButton) {
            // Phones hide close and use back; tablets do the reverse, so exactly one dismiss
            // button is active.
            if (!isTablet) {
                closeButton.setVisibility(View.GONE);
            } else {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }
        View backButton = this.findViewById(R.id.backButton);
        if (null != backButton) {
            if (isTablet) {
                backButton.setVisibility(View.GONE);
            } else {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }
    }

    @Override
    protected void onStart() {
        log.d("onStart called");
        super.onStart();
        boolean isTablet = (getResources().getInteger(R.integer.is_tablet)!=0);
        // Full screen is applied on each start, and only on phones.
        if (!isTablet) {
            // Hide status bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onStop() {
        log.d("onStop called");
        super.onStop();
    }
}
