package com.quatetix.bookscanner.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quatetix.bookscanner.controller.MyApplication;
import com.quatetix.bookscanner.controller.NotificationBroadcastReceiver;

/**
 * Schedules the promotion notification: an alarm at the time MyApplication.applyPromo chose
 * (SPECIAL_PROMO_NEXT_TIME), answered by NotificationBroadcastReceiver. Premium users get none.
 */
public final class PromoScheduler {
    private static final LogHelper log = new LogHelper("PromoScheduler");

    private PromoScheduler() {
    }

    /**
     * @param notify schedule the alarm again even if it was scheduled before (alarms do not
     *               survive a reboot)
     */
    public static void updatePromoSchedule(Context context, boolean notify) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same request code and intent on every call, so this PendingIntent sets, replaces or
        // cancels the one promotion alarm.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0,
                new Intent(context, NotificationBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Premium cancels any alarm set before the purchase.
        if (((MyApplication) context.getApplicationContext()).getPremiumChecker().isPremium()) {
            alarmManager.cancel(alarm);
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long time = prefs.getLong(CommonPreferences.Keys.SPECIAL_PROMO_NEXT_TIME.getKey(), -1);
        long end = prefs.getLong(CommonPreferences.Keys.SPECIAL_PROMO_NEXT_END.getKey(), -1);
        boolean scheduled = prefs.getBoolean(CommonPreferences.Keys.SPECIAL_PROMO_NOTIFICATION_SCHEDULED.getKey(), false);
        long now = System.currentTimeMillis();
        // A missing time or end reads as -1. A missing end therefore counts as past, and nothing
        // is scheduled.
        if (time < 0 || now >= end || (scheduled && !notify)) {
            return;
        }
        // A start time already past fires at once. RTC_WAKEUP wakes the device for it.
        alarmManager.set(AlarmManager.RTC_WAKEUP, Math.max(time, now), alarm);
        // Later calls without notify skip setting the alarm again.
        prefs.edit().putBoolean(CommonPreferences.Keys.SPECIAL_PROMO_NOTIFICATION_SCHEDULED.getKey(), true).apply();
        log.d("Promo notification scheduled at " + Math.max(time, now));
    }
}
