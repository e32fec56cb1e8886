package com.quatetix.bookscanner.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quatetix.bookscanner.controller.NotificationBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import premium.account.status.provider.PremiumStatusProvider;

@RunWith(RobolectricTestRunner.class)
public class PromoSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AlarmManager alarmManager;
    private ShadowAlarmManager alarms;
    private SharedPreferences prefs;
    private long notifyAt;

    /**
     * Each test starts with a promotion due in a day, lasting an hour, and not yet scheduled.
     */
    @Before
    public void promoOfTomorrow() {
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarms = shadowOf(alarmManager);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notifyAt = System.currentTimeMillis() + 24 * 3600 * 1000L;
        prefs.edit().putLong(CommonPreferences.Keys.SPECIAL_PROMO_NEXT_TIME.getKey(), notifyAt)
                .putLong(CommonPreferences.Keys.SPECIAL_PROMO_NEXT_END.getKey(), notifyAt + 3600 * 1000L)
                .putBoolean(CommonPreferences.Keys.SPECIAL_PROMO_NOTIFICATION_SCHEDULED.getKey(), false).commit();
    }

    @Test
    public void schedulesThePromotionAlarmOnceUnlessAskedAgain() {
        // The first call schedules because the stored flag is false.
        PromoScheduler.updatePromoSchedule(app, false);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(notifyAt, alarm.getTriggerAtMs());
        assertEquals(NotificationBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(prefs.getBoolean(CommonPreferences.Keys.SPECIAL_PROMO_NOTIFICATION_SCHEDULED.getKey(), false));

        // With the alarm cancelled but the flag still true, an unforced call sets nothing.
        alarmManager.cancel(alarm.operation);
        PromoScheduler.updatePromoSchedule(app, false);
        assertNull(alarms.getNextScheduledAlarm());
        // Forcing ignores the flag and sets the alarm again.
        PromoScheduler.updatePromoSchedule(app, true);
        assertEquals(notifyAt, alarms.getNextScheduledAlarm().getTriggerAtMs());

        alarmManager.cancel(alarm.operation);
        // A promotion already over gets no alarm, even when forced.
        prefs.edit().putLong(CommonPreferences.Keys.SPECIAL_PROMO_NEXT_END.getKey(), System.currentTimeMillis() - 1).commit();
        PromoScheduler.updatePromoSchedule(app, true);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void noAlarmForAPremiumUser() {
        // With this provider status, no alarm is set, even when forced.
        PremiumStatusProvider.getInstance(app).status = 2;
        PromoScheduler.updatePromoSchedule(app, true);
        assertNull(alarms.getNextScheduledAlarm());
    }
}
