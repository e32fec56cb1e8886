package com.quatetix.bookscanner.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import premium.account.status.provider.PremiumStatusProvider;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The status reaches the callback through the main looper, so it is idled before anything is
     * read.
     */
    private BillingManager resolveStatus(List<Boolean> results) {
        BillingManager billing = new BillingManager(app);
        billing.requestStatus(results::add);
        shadowOf(Looper.getMainLooper()).idle();
        return billing;
    }

    @Test
    public void theStoreAnswersUnpaidAndRewritesTheStoredStatus() {
        // A stored premium flag that the store's answer must overwrite.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(CommonPreferences.Keys.PREMIUM_ACCOUNT.getKey(), true).commit();
        assertTrue(new BillingManager(app).isPremium());

        List<Boolean> results = new ArrayList<>();
        BillingManager billing = resolveStatus(results);

        assertEquals(1, results.size());
        // The callback's boolean is not the premium state: it is true while isPremium is false.
        assertTrue(results.get(0));
        assertFalse(billing.isPremium());
        assertFalse(billing.isPaidForAds());
        // A fresh manager reads the stored value, so the rewrite was persisted.
        assertFalse(new BillingManager(app).isPremium());
    }

    @Test
    public void anOwnedItemCountsOnlyWithTheStoresSignature() {
        // The owned item carries an empty signature and must not make the user premium.
        new InAppBillingService(app).addPurchase(AppUtils.DEFAULT_LIFETIME_GPLAY_SKU,
                "{\"productId\":\"" + AppUtils.DEFAULT_LIFETIME_GPLAY_SKU + "\",\"purchaseState\":0,"
                        + "\"purchaseToken\":\"t1\",\"developerPayload\":\"\"}", "");

        assertFalse(resolveStatus(new ArrayList<>()).isPremium());
    }

    @Test
    public void thePremiumStatusProviderMakesThePremiumUser() {
        // The provider's status alone, with no store query, makes the manager premium and ad-free.
        PremiumStatusProvider.getInstance(app).status = 2;

        BillingManager billing = new BillingManager(app);
        assertTrue(billing.isPremium());
        assertTrue(billing.isPaidForAds());
    }
}
