/*
 * Stand-in for the Play Store's in-app billing service (no store app here), run in the app's
 * process. It answers unpaid: it sells nothing (no product details; a buy request answers "item
 * unavailable", or "item already owned"), and it owns nothing until a test's own call to
 * addPurchase gives it an item. Owned items are kept in the store's own preferences file.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService implements IInAppBillingService {
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** sku -> purchase data (JSON); the signature under "signature:" + sku. */
    private final SharedPreferences owned;

    public InAppBillingService(Context context) {
        owned = context.getSharedPreferences("in_app_billing_store", Context.MODE_PRIVATE);
    }

    /** Gives the store an owned in-app item, with its purchase data (JSON) and signature. */
    public void addPurchase(String sku, String purchaseData, String signature) {
        owned.edit().putString(sku, purchaseData).putString("signature:" + sku, signature).commit();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" counts as supported here; the Play Store also accepts "subs" at API version
        // 3.
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle reply = response(RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(owned.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if ("inapp".equals(type)) {
            for (String key : owned.getAll().keySet()) {
                if (key.startsWith("signature:"))
                    continue;
                skus.add(key);
                data.add(owned.getString(key, null));
                signatures.add(owned.getString("signature:" + key, ""));
            }
        }
        Bundle reply = response(RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    private static Bundle response(int code) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", code);
        return reply;
    }
}
