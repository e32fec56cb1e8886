/*
 * Stand-in for Google Play services analytics (not served): just the members the app calls.
 * There is no analytics service to hand the install campaign to: the referrer is written to the log.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        Log.i("GAv4", "install campaign: " + referrer);
    }
}
