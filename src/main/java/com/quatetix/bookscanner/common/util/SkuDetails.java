/*
 * Holds one store product listing, built either from explicit fields or by parsing its JSON
 * description, and exposes price and sku.
 */
package com.quatetix.bookscanner.common.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String itemType;
    String sku;
    String price;
    String title;
    String description;
    String json;
    String iconUrl;

    public SkuDetails(String itemType, String sku, String price, String title, String description, String iconUrl) {
        this.itemType = itemType;
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
        this.iconUrl = iconUrl;
    }

    /**
     * Missing keys read as empty strings; iconUrl stays null on this path and the raw JSON is kept
     * for toString.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(this.json);
        this.sku = o.optString("productId");
        String type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getPrice() {
        return this.price;
    }

    public String getSku() {
        return this.sku;
    }

    /**
     * Prints the raw JSON when parsed, otherwise every field including iconUrl.
     */
    @Override
    public String toString() {
        String result = "SkuDetails:";
        if( this.json != null )
        {
            result = result + this.json;
        }
        else
        {
            result = "SkuDetails: itemType=" + this.itemType + " sku=" + this.sku + " price="+ this.price + " title=" + this.title + " description="+this.description + " iconURL=" + this.iconUrl;
        }
        return result;
    }
}
