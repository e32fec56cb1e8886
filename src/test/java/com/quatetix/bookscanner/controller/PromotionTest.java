package com.quatetix.bookscanner.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.quatetix.bookscanner.common.CommonPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import premium.account.status.provider.PremiumStatusProvider;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Wraps the given values as a holder whose container is built from them and whose status
     * always carries code 0.
     */
    private static ContainerHolder container(final JSONObject values) {
        return new ContainerHolder() {
            @Override
            public Container getContainer() {
                return new Container(values);
            }

            @Override
            public Status getStatus() {
                return new Status(0);
            }
        };
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void theContainersPromotionReachesThePreferencesAndItsAlarm() throws Exception {
        // The date is 24 hours ahead in dd.MM.yyyy, so the promotion is never already past when
        // applied.
        String tomorrow = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        JSONObject values = new JSONObject().put("date", tomorrow).put("desc_en", "Half price today")
                .put("ticker_en", "Sale").put("show_rating", "1");

        assertTrue(MyApplication.applyPromo(container(values), app, false));
        assertEquals("Half price today", prefs.getString(CommonPreferences.Keys.SPECIAL_PROMO_CONTENT.getKey(), null));
        assertEquals("Sale", prefs.getString(CommonPreferences.Keys.SPECIAL_PROMO_TICKER.getKey(), null));
        assertEquals(1, prefs.getInt("SHOW_RATING_DIALOG", 0));
        long start = prefs.getLong(CommonPreferences.Keys.SPECIAL_PROMO_NEXT_START.getKey(), -1);
        // The promotion window is 15 hours long: 15 * 3600 * 1000 = 54,000,000 ms between the
        // stored start and end.
        assertEquals(15 * 3600 * 1000L, prefs.getLong(CommonPreferences.Keys.SPECIAL_PROMO_NEXT_END.getKey(), -1) - start);
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());

        // A second apply of unchanged values is refused. JSONObject.put changes values in place,
        // so the next line reuses the same object with a past date.
        assertFalse("the same promotion is applied once", MyApplication.applyPromo(container(values), app, false));
        assertFalse(MyApplication.applyPromo(container(values.put("date", "01.01.2001")), app, false));
    }

    /**
     * Stores a promotion due in one hour and ending an hour later, marked as already scheduled.
     * commit() writes synchronously, so the receivers read it at once.
     */
    private void promotionPending() {
        long at = System.currentTimeMillis() + 3600 * 1000L;
        prefs.edit().putLong(CommonPreferences.Keys.SPECIAL_PROMO_NEXT_TIME.getKey(), at)
                .putLong(CommonPreferences.Keys.SPECIAL_PROMO_NEXT_END.getKey(), at + 3600 * 1000L)
                .putBoolean(CommonPreferences.Keys.SPECIAL_PROMO_NOTIFICATION_SCHEDULED.getKey(), true).commit();
    }

    @Test
    public void afterBootThePromotionIsRescheduledForAUserWhoIsNotPremium() {
        promotionPending();
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
        // Boot also starts GDriveChangeService, whether or not a promotion is pending.
        assertEquals(GDriveChangeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void afterBootNothingIsScheduledForAPremiumUser() {
        // Status 2 on the provider singleton is what keeps the boot receiver from rescheduling
        // here.
        PremiumStatusProvider.getInstance(app).status = 2;
        promotionPending();
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void theAdFreeBuildShowsNoPromotionNotification() {
        promotionPending();
        // An empty intent is enough, because the receiver reads the pending promotion from
        // preferences.
        new NotificationBroadcastReceiver().onReceive(app, new Intent());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }
}
