package com.quatetix.bookscanner.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.quatetix.bookscanner.common.CommonPreferences;

/**
 * Takes the value of the 'utm_source' parameter from the referrer intent, saves it in the shared preferences and
 * forwards the intent to the Google Analytics campaign receiver.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing referrer still reaches the analytics receiver below.
		if (intent != null && intent.getExtras() != null) {
			String referrerString = intent.getExtras().getString("referrer", "");
			System.out.println("InstallReferrerReceiver onReceive referrerString = " + referrerString);
			String[] referrerSplit = referrerString.split("&");
			for (String keyValue : referrerSplit) {
				// A utm_source without "=" or with an empty value stores nothing. Values are
				// stored as they stand, not URL-decoded.
				String[] keyValueSplit = keyValue.split("=");
				String key = keyValueSplit[0];
				if ("utm_source".equals(key)) {
					if (keyValueSplit.length < 2)
						break;
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString(CommonPreferences.Keys.REFERRER_SOURCE.getKey(), keyValueSplit[1]);
					editor.commit();
					// Only the first utm_source is kept.
					break;
				}
			}
		}

		// Forward the referrer to the Google Analytics campaign receiver
		new CampaignTrackingReceiver().onReceive(context, intent);

	}

}
