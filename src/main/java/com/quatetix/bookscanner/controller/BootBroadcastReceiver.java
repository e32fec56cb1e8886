/*
 * Starts background work when this broadcast arrives. It may launch the Drive change service, and
 * for non-premium users it reschedules promos and loads a Tag Manager container that can apply a
 * promo. The container is loaded on a worker thread under goAsync(), so the broadcast stays open
 * until that thread calls finish() on the PendingResult.
 */
package com.quatetix.bookscanner.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quatetix.TargetConfig;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.CommonPreferences;
import com.quatetix.bookscanner.common.PromoScheduler;
import com.quatetix.config.BuildSettings;

import java.util.concurrent.TimeUnit;

public class BootBroadcastReceiver extends BroadcastReceiver {

    /**
     * Loads the Tag Manager container on a new thread and applies its promo. The thread is started
     * only when pendingResult is non-null, because every exit path calls finish() on it.
     */
    public static void loadTagContainer(final BroadcastReceiver.PendingResult pendingResult, final Context context, final boolean checkPermissions) {
        final MyApplication app = (MyApplication) context.getApplicationContext();
        // Each early return below calls finish(); otherwise the async broadcast would never be
        // released.
        Thread t = new Thread() {
          @Override
          public void run() {
              if (app == null) {
                  pendingResult.finish();
                  return;
              }
              com.google.android.gms.tagmanager.TagManager mTagManager = com.google.android.gms.tagmanager.TagManager.getInstance(app);
              if (mTagManager == null) {
                  pendingResult.finish();
                  return;
              }
              // The AD_FREE flavor uses its own bundled default container. The wait is capped at 7
              // seconds so the broadcast is not held open indefinitely.
              com.google.android.gms.tagmanager.ContainerHolder mContainer = mTagManager.loadContainerPreferNonDefault(MyApplication.CONTAINER_ID, BuildSettings.flavor == TargetConfig.Flavor.AD_FREE ? R.raw.add_free_tag_container : R.raw.initial_tag_container).await(7, TimeUnit.SECONDS);
              if (mContainer == null) {
                  pendingResult.finish();
                  return;
              }
              // The promo is applied only when getContainer() is non-null and getStatus().isSuccess() holds.
              if (mContainer.getContainer() != null && mContainer.getStatus().isSuccess()) {
                  MyApplication.applyPromo(mContainer, app, checkPermissions);
              }
              if (pendingResult != null) {
                  pendingResult.finish();
              }
          }
        };
        if(pendingResult!=null)
        {
            t.start();
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The backup service is on unless the user turned the preference off, since the default is
        // true.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref != null)
        {
            boolean backupEnabled =  sharedPref.getBoolean(CommonPreferences.Keys.BACKUP_BACKGROUND_SERVICE.getKey(), true);
            if (backupEnabled) {
                Intent statusIntent = new Intent(context, GDriveChangeService.class);
                // A failing startService is swallowed so that the promo handling below still runs.
                try {
                    context.startService(statusIntent);
                } catch (Throwable t) {
                }
            }

        }

        MyApplication app = (MyApplication) context.getApplicationContext();
        // Premium users skip both promo rescheduling and the container load.
        if (! app.getPremiumChecker().isPremium()) {
            PromoScheduler.updatePromoSchedule(context, true);
            //Check for promo from GTM
            loadTagContainer(goAsync(), context, true);
        }
    }
}
