package com.quatetix.bookscanner.common.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.quatetix.bookscanner.common.LogHelper;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (version 3) helper: sets up the store service, queries the owned items and the
 * product details, and starts the purchase flow. Owned items count only when their signature
 * verifies with the app's public key. Setup and inventory results reach the listeners on the
 * main thread.
 */
public class BillingHelper {
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    // the helper's own result codes, next to the store's response codes (0..8)
    public static final int RESULT_REMOTE_EXCEPTION = -1001;
    public static final int RESULT_BAD_RESPONSE = -1002;
    public static final int RESULT_SEND_INTENT_FAILED = -1004;

    public interface SetupListener {
        void onSetupFinished(OperationResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(OperationResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(OperationResult result, Purchase purchase);
    }

    private final LogHelper log = new LogHelper(this);
    private final Context context;
    private final String base64PublicKey;
    /**
     * Bound to the main looper, so the listeners run on the main thread whichever thread calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    private boolean debugLogging = false;
    private boolean asyncInProgress = false;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        this.debugLogging = enable;
    }

    private void logDebug(String message) {
        if (debugLogging)
            log.d(message);
    }

    public static String getResponseDescription(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User cancelled";
            case 2: return "Service unavailable";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case RESULT_REMOTE_EXCEPTION: return "Remote exception";
            case RESULT_BAD_RESPONSE: return "Bad response from the store";
            case RESULT_SEND_INTENT_FAILED: return "Could not send the purchase intent";
            default: return "Unknown response " + code;
        }
    }

    /** Connects to the store (it runs in this process) and checks that it sells in-app items. */
    public void startSetup(final SetupListener listener) {
        logDebug("Starting in-app billing setup.");
        service = new InAppBillingService(context);
        OperationResult result;
        try {
            int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
            result = new OperationResult(response, response == 0 ? "Setup successful."
                    : "Error checking for billing v3 support.");
        } catch (RemoteException e) {
            result = new OperationResult(RESULT_REMOTE_EXCEPTION, "Remote exception during setup.");
        }
        final OperationResult setupResult = result;
        // Posted, so the listener runs after startSetup returns, even when it is called on the
        // main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(setupResult);
            }
        });
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /**
     * Queries the owned items and the details of the owned and of the given products (moreSkus may
     * be null).
     */
    public void queryInventoryAsync(final List<String> moreSkus, final QueryInventoryListener listener) {
        // Cleared only in the posted runnable, just before the listener hears the result.
        asyncInProgress = true;
        final Inventory inventory = new Inventory();
        OperationResult result;
        try {
            int response = queryPurchases(inventory);
            String message = "Error refreshing inventory (querying owned items).";
            // Details are asked only after the owned items were read. The message names the step
            // that failed.
            if (response == 0) {
                response = querySkuDetails(inventory, moreSkus);
                message = "Error refreshing inventory (querying prices of items).";
            }
            result = new OperationResult(response, response == 0 ? "Inventory refresh successful." : message);
        } catch (RemoteException e) {
            result = new OperationResult(RESULT_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            result = new OperationResult(RESULT_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        final OperationResult queryResult = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                listener.onQueryInventoryFinished(queryResult, inventory);
            }
        });
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        // A null continuation token asks for the first page of owned items.
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != 0)
            return response;
        // Parallel lists: signature i belongs to purchase data i.
        ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; i < purchaseData.size(); i++) {
            // An item failing verification stays out of the inventory and is only logged.
            if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                logDebug("Owned item: " + purchaseData.get(i));
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData.get(i), signatures.get(i)));
            } else {
                log.e("Purchase signature verification failed, item not added: " + purchaseData.get(i));
            }
        }
        return 0;
    }

    private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        // Details of the owned items plus the extra ones, without duplicates.
        ArrayList<String> skus = new ArrayList<>(inventory.getSkusOfType(ITEM_TYPE_INAPP));
        if (moreSkus != null)
            for (String sku : moreSkus)
                if (!skus.contains(sku))
                    skus.add(sku);
        // With nothing to ask, the store is not called and the result is OK with no details.
        if (skus.isEmpty())
            return 0;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != 0)
            return response;
        for (String json : details.getStringArrayList("DETAILS_LIST"))
            inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
        return 0;
    }

    /** True when the signature (base64) of the purchase data verifies with the app's public key. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // The key is an X.509-encoded RSA public key, decoded again on every check.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | UnsupportedEncodingException e) {
            return false;
        }
    }

    /**
     * Asks the store for the purchase of the item and starts the store's purchase screen. When the
     * store refuses, the listener hears it at once with no purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener,
            String extraData) {
        logDebug("Launching purchase flow for " + sku);
        OperationResult result;
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response == 0) {
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                // On success the listener is not called here. The store's screen answers the
                // activity under requestCode.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new OperationResult(response, "Unable to buy item");
        } catch (RemoteException e) {
            result = new OperationResult(RESULT_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        } catch (IntentSender.SendIntentException e) {
            result = new OperationResult(RESULT_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        // Called synchronously, on the caller's thread.
        listener.onPurchaseFinished(result, null);
    }
}
