/*
 * Holds one store purchase, either parsed from a purchase JSON string or built from a type, sku
 * and date, and exposes its fields through getters.
 */
package com.quatetix.bookscanner.common.util;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String purchaseData;
    String type;
    String orderId;
    String sku;
    String developerPayload;
    String token;
    /**
     * Missing keys read as empty strings; token falls back to purchaseToken when absent, and the
     * signature is not kept.
     */
    public Purchase(String type, String purchaseData, String signature) throws JSONException {
        this.type = type;
        this.purchaseData = purchaseData;
        JSONObject o = new JSONObject(this.purchaseData);
        this.orderId = o.optString("orderId");
        String packageName = o.optString("packageName");
        this.sku = o.optString("productId");
        long purchaseTime = o.optLong("purchaseTime");
        int purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        this.token = o.optString("token", o.optString("purchaseToken"));
    }

    /**
     * purchaseData stays null, so toString uses the short form, and orderId, token and payload
     * stay null.
     */
    public Purchase(String type, String sku, Date aLong) {
        this.type = type;
        this.sku = sku;
        long purchaseTime = aLong.getTime();
    }

    public String getDeveloperPayload() {
        return this.developerPayload;
    }

    public String getType() {
        return this.type;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getSku() {
        return this.sku;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * Prints the raw JSON when the purchase was parsed, otherwise only type and sku.
     */
    @Override
    public String toString() {
        String result = null;
        if( this.purchaseData != null ) result = "PurchaseInfo(type:" + this.type + "):" + this.purchaseData;
        else result = "Purchase type:" + this.type + " sku:" + this.sku;
        return result;
    }
}
