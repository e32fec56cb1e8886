/*
 * Posts a notification offering the premium upgrade to users of the ad-supported flavor who are
 * not premium, then reloads the tag container. The text uses the billing checker's promo price or
 * generic resource strings. While a special promo is active, it uses the content and ticker that
 * MyApplication.applyPromo stored in preferences, and falls back to the default texts when that
 * title is empty. The promo schedule is refreshed before the notification is built.
 */
package com.quatetix.bookscanner.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.quatetix.TargetConfig;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.BillingManager;
import com.quatetix.bookscanner.common.CommonPreferences;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.PromoScheduler;
import com.quatetix.config.BuildSettings;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private final LogHelper LOG = new LogHelper(this);

    public NotificationBroadcastReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The ad-free flavor returns before anything else, so it gets no notification and no
        // container reload.
        if (BuildSettings.flavor == TargetConfig.Flavor.AD_FREE) {
            //ad free flavor doesn't have the promo
            return;
        }

        LOG.d("Notification broadcast received ");

        // Shares the application's checker, which is recreated after 30 minutes.
        BillingManager checker = ((MyApplication) context.getApplicationContext()).getPremiumChecker();
        if (checker.isPremium()) {
            //in case something went wrong and we are here
            return;
        }

        //update promo schedule if needed
        PromoScheduler.updatePromoSchedule(context, false);

        //create a notification and show it
        boolean special = checker.isSpecialPromoActive();
        final long now = System.currentTimeMillis();

        String promoPrice = checker.getPromoPrice();
        LOG.d("Promo price " + promoPrice);

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent2 = new Intent(context, DocumentListActivity.class);
        intent2.setAction("QPDFS.DLA.ACTION_SHOW_PROMO");
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with request code 0 and replaces
        // its extras.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);

        String ticker = null;
        String contentTitle = null;
        String contentText = null;

        // A known price fills the price into the format strings; otherwise the generic strings are
        // used.
        if (promoPrice != null) {
            ticker = String.format(context.getResources().getString(R.string.promo_ntf_ticker), promoPrice);
            contentText = String.format(context.getResources().getString(R.string.promo_ntf_content), promoPrice);
        } else {
            ticker = context.getResources().getString(R.string.promo_ntf_ticker2);
            contentText = context.getResources().getString(R.string.promo_ntf_content2);
        }

        contentTitle = "Quick PDF Scanner PRO";
        // Content and title come from the keys applyPromo writes, defaulting to the values already
        // chosen; the ticker becomes the fixed title string.
        if (special) {
            ticker = context.getResources().getString(R.string.promo_ntf_ticker2);
            SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
            if (shp != null) {
                contentText = shp.getString(CommonPreferences.Keys.SPECIAL_PROMO_CONTENT.getKey(), contentText);
                contentTitle = shp.getString(CommonPreferences.Keys.SPECIAL_PROMO_TICKER.getKey(), contentTitle);
                ticker = "Quick PDF Scanner PRO";
            }
        }
        //fall back to the default texts when no title is set

        if (contentTitle == null || contentTitle.equals("")) {
            // Reached when the stored special ticker is empty or null; this rebuilds the same
            // texts as the non-special branch.
            if (promoPrice != null) {
                ticker = String.format(context.getResources().getString(R.string.promo_ntf_ticker), promoPrice);
                contentText = String.format(context.getResources().getString(R.string.promo_ntf_content), promoPrice);
            } else {
                ticker = context.getResources().getString(R.string.promo_ntf_ticker2);
                contentText = context.getResources().getString(R.string.promo_ntf_content2);
            }
            contentTitle = "Quick PDF Scanner PRO";
        }

        // setDefaults is called twice; the builder keeps the later value, sound plus lights.
        nb
                .setAutoCancel(true)
                .setLocalOnly(true)
                .setDefaults(-1)
                .setWhen(now)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.dab_shopping_cart)
                .setTicker(ticker)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pi)
        ;

        // A fixed id, so each new promo notification replaces the previous one.
        final int id = 9025;

        // After posting, goAsync keeps the broadcast alive while BootBroadcastReceiver reloads the
        // container with ntf false.
        nm.notify(id, nb.build());
        //reload the tag container
        BootBroadcastReceiver.loadTagContainer(goAsync(), context, false);
    }
}
