package com.quatetix.bookscanner.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.quatetix.bookscanner.Background;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.BillingManager;
import com.quatetix.bookscanner.common.CommonPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theUpgradeScreenShowsThePriceAndGoProEndsUnpaid() {
        // Starts from an accepted EULA for the list screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EULA_ACCEPTED", true).commit();
        DocumentListActivity list = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
        list.onPromoHeaderClicked();
        Intent upgrade = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BuyNowActivity.class.getName(), upgrade.getComponent().getClassName());

        BuyNowActivity buyNow = Robolectric.buildActivity(BuyNowActivity.class,
                new Intent(upgrade).putExtra("UPGRADE_PRICE_TEXT", "Upgrade for 4.99")).setup().get();
        Button goPro = (Button) buyNow.findViewById(R.id.goProButton);
        assertEquals("Upgrade for 4.99", goPro.getText().toString());
        goPro.performClick();
        assertTrue(buyNow.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(buyNow).getResultCode());

        shadowOf(list).receiveResult(upgrade, Activity.RESULT_OK, null);
        // The result is handled in the background, so this waits for a toast before reading it.
        Background.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Item unavailable"));
        // An unavailable item must leave the user without premium.
        assertFalse(BillingManager.getInstance(list).isPremium());
    }

    @Test
    public void theInstallReferrerKeepsItsSource() {
        // The source is given twice. Only the first value is kept.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_medium=cpc&utm_source=sonymobile-reco&utm_source=other");
        new InstallReferrerReceiver().onReceive(app, referrer);
        // a later referrer with an empty source changes nothing
        new InstallReferrerReceiver().onReceive(app, new Intent(referrer).putExtra("referrer", "utm_source=&utm_medium=cpc"));

        assertEquals("sonymobile-reco", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(CommonPreferences.Keys.REFERRER_SOURCE.getKey(), null));
    }
}
