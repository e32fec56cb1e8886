package com.quatetix.bookscanner.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.quatetix.TargetConfig.Store;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.util.BillingHelper;
import com.quatetix.bookscanner.common.util.Inventory;
import com.quatetix.bookscanner.common.util.OperationResult;
import com.quatetix.bookscanner.common.util.Purchase;
import com.quatetix.bookscanner.common.util.SkuDetails;
import com.quatetix.bookscanner.controller.MyApplication;
import com.quatetix.config.BuildSettings;
import premium.account.status.provider.PremiumStatusProvider;

import java.util.ArrayList;

public class BillingManager
{
    private final LogHelper   log              = new LogHelper(this);

    /** True from helper creation until its setup succeeds. */
    private boolean           setupInProgress  = false;

    private BillingHelper     billingHelper;

    private boolean           inventoryQueryPending = false;

    private PurchaseCallback  purchaseCallback;
    private Activity          purchaseActivity;
    private ArrayList<StatusListener> statusListeners;

    private boolean           statusResolved      = false;
    private boolean           paidForAds          = false;
    private boolean           premium             = false;
    private boolean           referredBySony      = false;
    private boolean           forcedPromo         = false;

    private String            defaultSku          = null;
    private String            promoSku            = null;
    private static String     cachedDefaultSkuPrice;
    private static String     cachedPromoSkuPrice;

    private Context           context;
    private Handler           handler             = null;

    public BillingManager(Context context)
    {
        try
        {
            this.handler = new Handler();
        }
        catch (Throwable e)
        {
            //don't fail if no looper
        }

        this.context = context;
        this.statusListeners = new ArrayList<StatusListener>();
        updatePaidStatus2();
    }

    public interface StatusListener
    {
        public void onStatusUpdated(final boolean ok);
    }

    public interface PurchaseCallback
    {
        public void onResult(final boolean ok);
    }

    private synchronized String getPurchaseSku()
    {
        if (isSpecialPromoActive())
            return "mobiscanner.campaign.50off";
        else if (BuildSettings.store == Store.GPLAY
              && isPromoActive())
            return "mobiscanner.lifetime.50off";
        else
            return getDefaultSku();
    }

    private String getDefaultSku()
    {
        if (isSpecialPromoActive())
            return "mobiscanner.campaign.50off";
        String defaultSku = null;
        if (BuildSettings.store == Store.GPLAY)
        {
            defaultSku = referredBySony ? "mobiscanner.lifetime.sony"
                    : AppUtils.DEFAULT_LIFETIME_GPLAY_SKU;
        }
        else if (BuildSettings.store == Store.AMAZON)
        {
            defaultSku = "com.quatetix.bookscanner.premium";
        }
        else if (BuildSettings.store == Store.SAMSUNG)
        {
            defaultSku = "com.fenlerel.quickpdf.samsung.oneoff";
        }
        return defaultSku;
    }

    private void queryInventory()
    {
        final ArrayList<String> skuList;
        if (AppUtils.isNetworkAvailable(this.context))
        {
            skuList = new ArrayList<String>(2);
            skuList.add(getDefaultSku());
            skuList.add("mobiscanner.lifetime.50off");
        }
        else
            skuList = null;

        if (!this.billingHelper.isAsyncInProgress())
        {
            this.billingHelper.queryInventoryAsync(skuList,
                    this.inventoryListener);
        }
        else
        {
            if (handler == null)
                handler = new Handler();
            if (handler != null)
                handler.postDelayed(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                notifyStatus(false);
                            }
                        }, 0);
        }
    }

    private final BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener()
    {
        public void onQueryInventoryFinished(final OperationResult result,
                final Inventory inventory)
        {
            log.d("Query inventory finished.");

            boolean ok = true;

            // Is it a failure?
            if (BillingManager.this.billingHelper == null)
            {
                ok = false;
            }
            else if (result.isFailure())
            {
                ok = false;
                log.e("**** IAB Error: Failed to query inventory: " + result);
            }
            else
            {
                boolean paidForAds = false;
                boolean premium = false;

                log.d("Query inventory was successful.");

                final Context ctx = BillingManager.this.context;
                final SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(ctx);
                SharedPreferences.Editor prefsEdit;

                // store the price of the default product
                String defaultSku = getDefaultSku();
                log.d("Default SKU: " + defaultSku);
                final SkuDetails defaultSkuDetails = inventory
                        .getSkuDetails(defaultSku);
                if (defaultSkuDetails != null)
                {
                    BillingManager.this.defaultSku = defaultSkuDetails
                            .getPrice();
                    prefsEdit = prefs.edit();
                    prefsEdit.putString(
                            CommonPreferences.Keys.DEFAULT_SKU_PRICE_CACHE
                                    .getKey(),
                                    BillingManager.this.defaultSku);
                    synchronized (BillingManager.class)
                    {
                        cachedDefaultSkuPrice = BillingManager.this.defaultSku;
                    }
                }
                else
                {
                    // maybe password issues prevent us from retrieving the
                    // sku
                    log.e("Unable to find the default SKU");
                    BillingManager.this.defaultSku = BillingManager
                            .getCachedDefaultPrice(BillingManager.this.context);
                    prefsEdit = null;
                }
                log.d("Default SKU price is: "
                        + BillingManager.this.defaultSku);

                // store the price of the promo product
                final SkuDetails promoSkuDetails = inventory
                        .getSkuDetails("mobiscanner.lifetime.50off");
                if (promoSkuDetails != null)
                {
                    BillingManager.this.promoSku = promoSkuDetails
                            .getPrice();
                    if (prefsEdit == null)
                        prefsEdit = prefs.edit();
                    prefsEdit.putString(
                            CommonPreferences.Keys.PROMO_SKU_PRICE_CACHE
                                    .getKey(),
                                    BillingManager.this.promoSku);
                    synchronized (BillingManager.class)
                    {
                        cachedPromoSkuPrice = BillingManager.this.promoSku;
                    }
                }
                else
                {
                    // maybe password issues prevent us from retrieving the
                    // sku
                    log.e("Unable to find the promo SKU");
                    BillingManager.this.promoSku = BillingManager
                            .getCachedPromoPrice(BillingManager.this.context);
                }
                log.d("Promo SKU price is: "
                        + BillingManager.this.promoSku);

                if (prefsEdit != null)
                    prefsEdit.apply();

                // Do we have the premium upgrade?
                Purchase adRemovalPurchase = null;
                Purchase premiumUpgrade1YearPurchase = null;
                Purchase premiumUpgradeSonyPurchase = null;
                Purchase premiumUpgradeLifetimePurchase = null;
                Purchase premiumUpgradeLifetimeSonyPurchase = null;
                Purchase premiumUpgradeLifetime50offPurchase = null;
                Purchase premiumUpgradeCampaignPurchase = null;

                if (BuildSettings.store == Store.GPLAY)
                {
                    adRemovalPurchase = inventory.getPurchase("mobiscanner.remove_ads");
                    premiumUpgrade1YearPurchase = inventory
                            .getPurchase("mobiscanner.year1");
                    premiumUpgradeSonyPurchase = inventory
                            .getPurchase("mobiscanner.year1.sony");
                    premiumUpgradeLifetimePurchase = inventory
                            .getPurchase(AppUtils.DEFAULT_LIFETIME_GPLAY_SKU);
                    premiumUpgradeLifetimeSonyPurchase = inventory
                            .getPurchase("mobiscanner.lifetime.sony");
                    premiumUpgradeLifetime50offPurchase = inventory
                            .getPurchase("mobiscanner.lifetime.50off");
                    premiumUpgradeCampaignPurchase = inventory.getPurchase("mobiscanner.campaign.50off");
                }
                else if (BuildSettings.store == Store.AMAZON)
                {
                    premiumUpgradeLifetimePurchase = inventory.getPurchase("com.quatetix.bookscanner.premium");
                }
                else if (BuildSettings.store == Store.SAMSUNG)
                {
                    premiumUpgradeLifetimePurchase = inventory.getPurchase("com.fenlerel.quickpdf.samsung.oneoff");
                }

                if ((premiumUpgrade1YearPurchase != null
                            && AppUtils.isAuthentic(premiumUpgrade1YearPurchase))
                    || (premiumUpgradeSonyPurchase != null
                    && AppUtils
                            .isAuthentic(premiumUpgradeSonyPurchase))
                    || (premiumUpgradeLifetimePurchase != null
                    && AppUtils
                            .isAuthentic(premiumUpgradeLifetimePurchase))
                    || (premiumUpgradeLifetimeSonyPurchase != null
                    && AppUtils
                            .isAuthentic(premiumUpgradeLifetimeSonyPurchase))
                    || (premiumUpgradeLifetime50offPurchase != null
                    && AppUtils
                            .isAuthentic(premiumUpgradeLifetime50offPurchase))
                    || (premiumUpgradeCampaignPurchase != null
                    && AppUtils
                            .isAuthentic(premiumUpgradeCampaignPurchase)))
                {
                    premium = true;
                }
                else if (PremiumStatusProvider.getInstance(context).status == 2)
                {
                    premium = true;
                }

                if (adRemovalPurchase != null
                        && AppUtils.isAuthentic(adRemovalPurchase))
                {
                    paidForAds = true;
                }
                savePremiumStatus(paidForAds, premium);
            }

            notifyStatus(ok);
        }
    };

    public boolean isSpecialPromoActive()
    {
        final long minDate;
        final long maxDate;
        if (BuildSettings.store != Store.GPLAY)
            return false;

        minDate = 1479859200000L; // Nov 23, 2016 00:00 UTC
        maxDate = 1480464000000L; // Nov 30, 2016 00:00 UTC

        final long now = System.currentTimeMillis();

        // default sale window
        if (now > minDate && now < maxDate)
            return true;

        final Context context = MyApplication.getAppContext();
        if (context == null)
            return false;

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        final long startTime = prefs.getLong(
                CommonPreferences.Keys.SPECIAL_PROMO_NEXT_START.getKey(), -1);
        final long endTime = prefs.getLong(
                CommonPreferences.Keys.SPECIAL_PROMO_NEXT_END.getKey(), -1);

        // check if date change is within 9 hours of sale start
        return now > startTime - 9 * 3600 * 1000 && now < endTime;
    }

    public boolean isPromoActive()
    {
        if (forcedPromo)
            return true;

        if (isSpecialPromoActive())
            return true;

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this.context);
        long startTime = prefs.getLong(
                CommonPreferences.Keys.PROMO_NEXT_START.getKey(), -1);
        long endTime = prefs.getLong(
                CommonPreferences.Keys.PROMO_NEXT_END.getKey(), -1);

        long now = System.currentTimeMillis();
        if (startTime < 0)
        {
            // not configured yet
            return false;
        }
        else
        {
            if (now >= startTime
                    && (now <= endTime || now <= startTime + 15 * 3600 * 1000))
            {
                // promo jump window
                return true;
            }
            else if (now < startTime && now < endTime && startTime > endTime)
            {
                // jump back in time (negative time skew?)
                return true;
            }
        }

        return false;
    }

    public synchronized boolean isSetupDone()
    {
        return this.billingHelper != null && !this.setupInProgress;
    }

    public synchronized boolean isBillingReady()
    {
        return isSetupDone()
                && !this.billingHelper.isAsyncInProgress();
    }

    public synchronized boolean isPaidForAds()
    {
        return this.paidForAds;
    }

    public synchronized boolean isPremium()
    {
        return this.premium;
    }

    public synchronized void updatePaidStatus2()
    {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this.context);
        String referrer = prefs.getString(
                CommonPreferences.Keys.REFERRER_SOURCE.getKey(), "");
        if (referrer.equals("sonymobile-reco"))
            this.referredBySony = true;

        if (PremiumStatusProvider.getInstance(this.context).status == 2)
        {
            this.paidForAds = true;
            this.premium = true;
        }
        else
        {
            this.paidForAds = prefs.getBoolean(
                    CommonPreferences.Keys.NO_ADVERTS.getKey(), false);
            this.premium = prefs.getBoolean(
                    CommonPreferences.Keys.PREMIUM_ACCOUNT.getKey(), false);
            if (!this.paidForAds)
                this.paidForAds = this.premium;
        }
        
        
        this.log.d("updatePaidStatus(): paidForAds=" + paidForAds + " , premium="
                + premium);
    }

    private static synchronized String getCachedPromoPrice(Context context)
    {
        if (BillingManager.cachedPromoSkuPrice == null)
        {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            BillingManager.cachedPromoSkuPrice = prefs
                    .getString(
                            CommonPreferences.Keys.PROMO_SKU_PRICE_CACHE
                                    .getKey(), null);
        }

        return BillingManager.cachedPromoSkuPrice;
    }

    public synchronized String getPromoPrice()
    {
        if (this.promoSku == null)
            this.promoSku = getCachedPromoPrice(this.context);
        return this.promoSku;
    }

    private static synchronized String getCachedDefaultPrice(Context context)
    {
        if (BillingManager.cachedDefaultSkuPrice == null)
        {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            BillingManager.cachedDefaultSkuPrice = prefs
                    .getString(
                            CommonPreferences.Keys.DEFAULT_SKU_PRICE_CACHE
                                    .getKey(), null);
        }

        return BillingManager.cachedDefaultSkuPrice;
    }

    public synchronized String getDefaultPrice()
    {
        if (this.defaultSku == null)
            this.defaultSku = getCachedDefaultPrice(this.context);
        return this.defaultSku;
    }

    public synchronized BillingHelper getBillingHelper()
    {
        return this.billingHelper;
    }

    public void setForcedPromo(boolean forcedPromo)
    {
        this.forcedPromo = forcedPromo;
    }

    public synchronized void addStatusListener(final StatusListener listener)
    {
        if (this.statusResolved)
        {
            if (this.handler == null)
                this.handler = new Handler();
            if (this.handler != null)
            {
                this.handler.postDelayed(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onStatusUpdated(true);
                            }
                        }, 0);
            }
            return;
        }

        if (!this.statusListeners.contains(listener))
            this.statusListeners.add(listener);

        if (this.inventoryQueryPending)
            return;
        this.inventoryQueryPending = true;
        if (!isSetupDone())
        {
            this.log.d("Creating IAB helper.");
            this.setupInProgress = true;
            this.billingHelper = new BillingHelper(this.context,
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAle0KDJU7Zg7d7HflT1Je3G5kqqOS1qF/Za33GaPcnIxb21WBm+1B6X6CQ8ES6rgFcM6aCBiUp1PggQz0Ilu141iPtRftbWu325bchLHIg4Uyi8JtC4qq7Ath3obzqQDOU4PpAgx730uNcm7Ltd+pmEcRBbN4zTxbHPsvcW4JLnwy2ZSwZ4Ov7XyPTio29ZXpgCH8jznGOghuNyp3SdGG0bYd22E5w/0PILC6Fu8FO/d6nUxONDUxWN1OLJTPZk9xBwGvJOEkQlJZI+lzZqWZ+VYCIYf8aFRGeQUUhUMlyOFCcmFM2UM/6KZFtkX//dPQP/wafzzGf9TKIt3GervMTwIDAQAB");
            this.billingHelper.enableDebugLogging(false);

            this.log.d("Starting setup.");
            this.billingHelper
                    .startSetup(new BillingHelper.SetupListener()
                    {
                        public void onSetupFinished(
                                final OperationResult result)
                        {
                            BillingManager.this.log
                                    .d("Setup finished.");

                            if (!result.isSuccess())
                            {
                                BillingManager.this.log
                                        .e("**** IAB Error: Problem setting up in-app billing: "
                                                + result);

                                notifyStatus(false);
                                return;
                            }
                            if (BillingManager.this.billingHelper == null)
                            {
                                notifyStatus(false);
                                return;
                            }

                            BillingManager.this.log
                                    .d("Setup successful. Querying inventory.");

                            BillingManager.this.setupInProgress = false;
                            if (!BillingManager.this.premium
                                    && BuildSettings.store == Store.AMAZON)
                                notifyStatus(false);
                            else
                                queryInventory();
                        }
                    });
        }
        else
        {
            if (!this.premium
                    && BuildSettings.store == Store.AMAZON)
                notifyStatus(false);
            else
                queryInventory();
        }
    }

    public synchronized String getCurrentPrice()
    {
        return isPromoActive() ? getPromoPrice() : getDefaultPrice();
    }

    public static BillingManager getInstance(Activity activity)
    {
        final MyApplication app;
        try
        {
            app = ((MyApplication) activity.getApplication());
        }
        catch (ClassCastException e)
        {
            return null;
        }

        if (app == null)
            return null;

        return app.getPremiumChecker();
    }

    private interface SetupCallback
    {
        public void onSetupDone(boolean ok);
    }

    private void startSetup(final SetupCallback callback)
    {
        this.log.d("Creating IAB helper.");
        this.setupInProgress = true;
        this.billingHelper = new BillingHelper(this.context,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAle0KDJU7Zg7d7HflT1Je3G5kqqOS1qF/Za33GaPcnIxb21WBm+1B6X6CQ8ES6rgFcM6aCBiUp1PggQz0Ilu141iPtRftbWu325bchLHIg4Uyi8JtC4qq7Ath3obzqQDOU4PpAgx730uNcm7Ltd+pmEcRBbN4zTxbHPsvcW4JLnwy2ZSwZ4Ov7XyPTio29ZXpgCH8jznGOghuNyp3SdGG0bYd22E5w/0PILC6Fu8FO/d6nUxONDUxWN1OLJTPZk9xBwGvJOEkQlJZI+lzZqWZ+VYCIYf8aFRGeQUUhUMlyOFCcmFM2UM/6KZFtkX//dPQP/wafzzGf9TKIt3GervMTwIDAQAB");
        this.billingHelper.enableDebugLogging(false);

        this.log.d("Starting setup.");
        this.billingHelper
                .startSetup(new BillingHelper.SetupListener()
                {
                    public void onSetupFinished(
                            final OperationResult result)
                    {
                        BillingManager.this.log
                                .d("Setup finished.");

                        if (!result.isSuccess())
                        {
                            BillingManager.this.log
                                    .e("**** IAB Error: Problem setting up in-app billing: "
                                            + result);
                            callback.onSetupDone(false);
                            return;
                        }
                        if (BillingManager.this.billingHelper == null)
                        {
                            callback.onSetupDone(false);
                            return;
                        }

                        BillingManager.this.log
                                .d("IAB setup successful.");

                        BillingManager.this.setupInProgress = false;
                        callback.onSetupDone(true);
                    }
                });
    }

    public void requestStatus(final StatusListener listener)
    {
        if (!this.statusListeners.contains(listener))
            this.statusListeners.add(listener);

        if (this.inventoryQueryPending)
            return;

        this.inventoryQueryPending = true;
        if (!isSetupDone())
        {
            startSetup(new SetupCallback() {
                @Override
                public void onSetupDone(boolean ok)
                {
                    if (ok)
                    {
                        queryInventory();
                    }
                    else
                    {
                        notifyStatus(false);
                    }
                }
            });
        }
        else
        {
            queryInventory();
        }
    }

    public synchronized void launchPurchase(final Activity activity,
            final int requestCode,
            final PurchaseCallback cb)
    {
        this.purchaseCallback = cb;
        this.purchaseActivity = activity;

        String sku = getPurchaseSku();
        this.log.d("Launching purchase flow for " + sku);
        this.billingHelper.launchPurchaseFlow(activity,
                sku,
                requestCode, this.purchaseFinishedListener, "");
    }

    private void notifyStatus(final boolean ok)
    {
        this.inventoryQueryPending = false;
        this.statusResolved |= ok;
        for (StatusListener listener : this.statusListeners)
        {
            listener.onStatusUpdated(ok);
        }

        this.statusListeners.clear();
    }

    // Callback for when a purchase is finished
    BillingHelper.PurchaseListener purchaseFinishedListener = new BillingHelper.PurchaseListener()
    {
        public void onPurchaseFinished(final OperationResult result,
                final Purchase purchase)
        {
            BillingManager.this.log.d("Purchase finished: "
                    + result
                    + ", purchase: "
                    + purchase);

            boolean ok = true;
            if (BillingManager.this.billingHelper == null)
            {
                ok = false;
            }
            else
            {
                com.google.android.gms.analytics.Tracker tracker = ((MyApplication) BillingManager.this.purchaseActivity
                        .getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

                if (result.isFailure() &&
                        BuildSettings.store == Store.AMAZON &&
                        result.getResponseCode() == 7)
                {
                    // already owned - let's claim it
                    
                    Toast.makeText(
                            BillingManager.this.purchaseActivity,
                            R.string.iab_purchase_restored,
                            Toast.LENGTH_LONG).show();
                    
                    savePremiumStatus(false, true);
                  
                    BillingManager.this.log
                        .d("Item already owned. Restoring the paid status");
                    ok = true;
                }
                else if (result.isFailure())
                {
                    BillingManager.this.log
                            .d("Error purchasing: "
                                    + result);
                    
                    if (result.getResponseCode() != -1005)
                        Toast.makeText(
                                BillingManager.this.purchaseActivity,
                                result.getMessage(),
                                Toast.LENGTH_LONG).show();
                    
                    ok = false;
                    
                    // Purchase failed
                    com.google.android.gms.analytics.HitBuilders.EventBuilder event = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                    event.setCategory("QPDF Prem No");
                    event.setAction(result.getMessage());
                    event.setLabel(Build.BRAND + " - " +  Build.MODEL);
                    tracker.send(event.build());
                }
                else if (!AppUtils.isAuthentic(purchase))
                {
                    BillingManager.this.log
                            .d("Error purchasing. Authenticity verification failed.");
                    ok = false;
                }
                else
                {
                    BillingManager.this.log
                            .d("Purchase successful.");

                    if (purchase.getSku().equals(
                            "mobiscanner.year1")
                            || purchase.getSku().equals(
                                    "mobiscanner.year1.sony")
                            || purchase.getSku().equals(
                                    AppUtils.DEFAULT_LIFETIME_GPLAY_SKU)
                            || purchase.getSku().equals(
                                    "mobiscanner.lifetime.sony")
                            || purchase.getSku().equals(
                                    "mobiscanner.lifetime.50off")
                            || purchase.getSku().equals(
                                    "mobiscanner.campaign.50off")
                            || purchase.getSku().equals(
                                    "com.quatetix.bookscanner.premium")
                            || purchase.getSku().equals(
                                    "com.fenlerel.quickpdf.samsung.oneoff"))
                    {
                        // Purchase succesful
                        com.google.android.gms.analytics.HitBuilders.EventBuilder event = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                        event.setCategory("QPDF Prem Yes");
                        event.setAction(result.getMessage());
                        event.setLabel(Build.BRAND + " - " +  Build.MODEL);
                        tracker.send(event.build());
                        
                        com.google.android.gms.analytics.HitBuilders.TransactionBuilder ecommerce = new com.google.android.gms.analytics.HitBuilders.TransactionBuilder().
                          setTransactionId(purchase.getOrderId()).
                          setAffiliation("Quick PDF").
                          setRevenue(4.99d).
                          setCurrencyCode("USD").
                          setTax(0d).
                          setShipping(1.497d);
                
                        tracker.send(ecommerce.build());
                        
                        com.google.android.gms.analytics.HitBuilders.ItemBuilder item = new com.google.android.gms.analytics.HitBuilders.ItemBuilder().
                                setTransactionId(purchase.getOrderId()).
                                setName("Quick PDF Premium Account").
                                setSku(purchase.getSku()).
                                setPrice(4.99).
                                setQuantity(1L);
                            
                        tracker.send(item.build());
                        
                        BillingManager.this.log
                                .d("Purchase is premium upgrade. Congratulating user.");

                        // upgrade SharedPreferences
                        final SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(BillingManager.this.context);
                        final SharedPreferences.Editor editor = prefs
                                .edit();
                        editor.putBoolean(CommonPreferences.Keys.PREMIUM_ACCOUNT.getKey(),
                                true);
                        editor.commit();

                        // give user access to premium content and update our status
                        BillingManager.this.premium = true;
                        if (!BillingManager.this.paidForAds)
                            BillingManager.this.paidForAds = true;
                    }
                }
            }

            BillingManager.this.purchaseActivity = null;

            if (BillingManager.this.purchaseCallback != null)
            {
                BillingManager.this.purchaseCallback.onResult(ok);
                BillingManager.this.purchaseCallback = null;
            }
        }
    };

    private void savePremiumStatus(final boolean paidForAds,
            final boolean premium)
    {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this.context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(CommonPreferences.Keys.NO_ADVERTS.getKey(),
                paidForAds);
        editor.putBoolean(CommonPreferences.Keys.PREMIUM_ACCOUNT.getKey(),
                premium);
        editor.apply();

        // update status
        this.paidForAds = paidForAds;
        this.premium = premium;
        if (!this.paidForAds)
            this.paidForAds = premium;

        this.log.d("PremiumChecker status updated: "
                + "paidForAds=" + this.paidForAds 
                + " , premium=" + this.premium);
    }
}
