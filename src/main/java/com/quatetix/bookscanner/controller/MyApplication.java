/*
 * Sets up the process when the app starts and keeps in-memory state that activities and services
 * share. onCreate publishes the static instance and context, installs crash reporting, attaches
 * the document database with retries, migrates preferences when the stored build is older, starts
 * the Tag Manager load (whose result feeds applyPromo, which turns a configured date into a stored
 * promo schedule) and starts or stops the Drive change service. A payload stash passes objects
 * between components by numeric id: storePayload adds an entry and starts a timer, loadPayload
 * removes it, and the timer drops entries older than ten seconds. Auto-crop bookkeeping counts
 * running crops per document and tracks pending pages, updated by startAutoCrop and by messages
 * the service sends back through the Messenger.
 */
package com.quatetix.bookscanner.controller;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import premium.account.status.provider.PremiumStatusProvider;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.quatetix.TargetConfig;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.BillingManager;
import com.quatetix.bookscanner.common.CommonPreferences;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.PromoScheduler;
import com.quatetix.bookscanner.error.CrashHandler;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.ImageOrientation;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.config.BuildSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Application class for main application
 */

public class MyApplication extends Application {

    private static final LogHelper LOG = new LogHelper("MyApplication", true);
    /**
     * Both statics are set in onCreate and are null before it runs, which is why loadTagContainer
     * checks getInstance for null.
     */
    private static Context appContext = null;
    private static MyApplication instance = null;
    /**
     * Cache filled by getTracker; a name with no tracking id is stored with a null value, so the
     * lookup is not repeated.
     */
    HashMap<TrackerName, Tracker> trackers = new HashMap<>();
    /**
     * Container id depends on the build flavor, as does the raw fallback container in
     * loadTagContainer.
     */
    public static final String CONTAINER_ID = BuildSettings.flavor == TargetConfig.Flavor.AD_FREE ? "GTM-XXXXXXX" : "GTM-YYYYYYY";

    /**
     * Clock time in ms when premiumChecker was created; getPremiumChecker compares it against a
     * 30-minute limit.
     */
    private long premiumCheckTime = 0;
    private BillingManager premiumChecker;

    /**
     * Registered through addListener, notified from MessageHandler and onAutoCropStopped, and
     * emptied when the service stops; guarded by this instance's monitor.
     */
    private HashSet<AutoCropListener> listeners = new HashSet<>();
    /**
     * Per document id, crops started with apply-crop set minus pages reported back; isDocCropping
     * is true while the count is above zero.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, Integer> cropCounts = new HashMap<>();
    /**
     * Page ids sent with apply-crop set and not yet reported by the service.
     */
    private HashSet<Long> pendingPages = new HashSet<>();
    /**
     * Sent to AutoCropService in the intent so its replies reach MessageHandler, whose Handler
     * binds to the looper of the thread that builds the Application.
     */
    private Messenger messenger = new Messenger(new MessageHandler());
    /**
     * Its own monitor guards both the map and the creation of expirationTimer, because
     * expirePayloads runs on the Timer thread.
     */
    private final HashMap<Long, PayloadEntry> payloads = new HashMap<>();
    private Timer expirationTimer;
    /**
     * Seeded with the clock in onCreate and then incremented by one per stored payload.
     */
    private long nextPayloadId;
    /**
     * rotateExifAbsolute holds its default true until isRotateExifAbsolute first reads the
     * preference.
     */
    private boolean rotateExifLoaded = false;
    private boolean rotateExifAbsolute = true;

    /**
     * Creates the timer only when none exists; first run after 10 s, then every 10 s. Since an
     * entry lives 10 s, one stored just after a tick can survive almost 20 s: stored at t, the
     * next tick near t+10 sees it as not yet expired, and the tick near t+20 removes it.
     */
    private void startExpirationTimer() {
        synchronized (payloads) {
            if (expirationTimer == null) {
                expirationTimer = new Timer();
                expirationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        expirePayloads();
                    }
                }, 10000, 10000);
                LOG.d("Payload expiration timer created");
            }
        }
    }

    /**
     * Hook that loadTagContainer calls with each loaded holder before its status is checked, so it
     * also receives failed loads.
     */
    public static class TagContainerHolder {
        public static void onContainerLoaded(ContainerHolder containerData) {
        }
    }

    /**
     * Asks Tag Manager for the container, preferring a non-default one over the flavor's raw
     * resource, and waits up to 30 s for the result. A successful, non-null container is passed to
     * applyPromo with ntf false.
     */
    public static void loadTagContainer() {
        //load first time tag container asynchronously
        if (getInstance() == null) return;
        TagManager tagManager = TagManager.getInstance(getInstance());
        PendingResult<ContainerHolder> pendingResult;
        try {
            pendingResult = tagManager.loadContainerPreferNonDefault(CONTAINER_ID,
                    BuildSettings.flavor == TargetConfig.Flavor.AD_FREE ? R.raw.add_free_tag_container : R.raw.initial_tag_container);
        } catch (Throwable th) {
            // Any Throwable from starting the load ends it silently without registering a
            // callback.
            return;
        }
        pendingResult.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                TagContainerHolder.onContainerLoaded(containerHolder);

                //get the container
                Container cfg = containerHolder.getContainer();
                if (!containerHolder.getStatus().isSuccess())
                    return;
                if (cfg == null) return;
                applyPromo(containerHolder, getAppContext(), false);
            }
        }, 30000, TimeUnit.MILLISECONDS);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
        UI_TRACKER
    }

    /**
     * Runs on the Timer thread. Entries are removed through the iterator so the map can change
     * during the loop; expired Bitmap payloads are recycled to release their pixel memory.
     */
    private void expirePayloads() {
        synchronized (payloads) {
            LOG.d("Payload expiration timer fired. Total payload entries: " + payloads.size());
            for (Iterator<Map.Entry<Long, PayloadEntry>> iterator = payloads.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Long, PayloadEntry> entry = iterator.next();
                if (entry.getValue().isExpired()) {
                    Object payload = entry.getValue().payload;
                    if (payload != null) {
                        if (payload instanceof Bitmap) {
                            ((Bitmap) payload).recycle();
                        }
                    }
                    LOG.d("Payload entry " + entry.getKey() + " expired");
                    iterator.remove();
                }
            }
            // Once the stash is empty the timer is cancelled and cleared, and the next
            // storePayload starts a new one.
            if (payloads.isEmpty()) {
                // Cancelling ends the timer thread; startExpirationTimer builds a new one on the
                // next store because the field is null again.
                expirationTimer.cancel();
                expirationTimer = null;
                LOG.d("Payload expiration timer deleted as the stash queue is empty");
            }
        }
    }

    /**
     * Inner class; expiresAt is fixed at 10,000 ms after construction.
     */
    class PayloadEntry {
        Object payload;
        long expiresAt;

        PayloadEntry(Object payload) {
            this.payload = payload;
            this.expiresAt = System.currentTimeMillis() + 10000;
        }

        boolean isExpired() {
            // Strict comparison, so an entry exactly at expiresAt is still kept.
            return System.currentTimeMillis() > expiresAt;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so the static getters work for the rest of onCreate, including
        // loadTagContainer.
        instance = this;
        appContext = this;
        // Id seed for storePayload.
        nextPayloadId = System.currentTimeMillis();

        CrashHandler.install(getApplicationContext());
        // ExceptionReporter forwards to the default handler read at this point, which is after
        // CrashHandler.install has run.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(getTracker(TrackerName.APP_TRACKER), Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

        if (AppUtils.shouldHidePdfImport()) {
            AppUtils.setComponentEnabled("com.fenlerel.pdf.ui.PDFImportActivityAlias", false);
        }

        //retry until the database has been attached; a third failure is thrown on
        int attempts = 0;
        // No delay between tries: the first and second failures retry at once, and the third is
        // rethrown, which aborts application start.
        while (true) {
            try {
                DocumentModel.attachDatabase(getApplicationContext());
                break;
            } catch (Throwable t) {
                if (++attempts == 3) throw t;
            }
        }

        // readAgain is true, so defaults from the XML are applied on every start, without
        // overwriting values already set.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);

        CommonPreferences.init(getApplicationContext());
        ImageOrientation.init(getApplicationContext());
        PremiumStatusProvider.init(getApplicationContext());
        {
            SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
            // A fresh install has no stored build, so installed is 0 and the block below runs.
            final int installed = shp.getInt(CommonPreferences.Keys.INSTALLED_BUILD.getKey(), 0);
            // For example, with installed 0 the block writes 101, and later starts skip it until
            // current is raised.
            final int current = 101;
            if (current > installed) {
                SharedPreferences.Editor ed = shp.edit();
                ed.putInt(CommonPreferences.Keys.INSTALLED_BUILD.getKey(), current);

                final String deprecatedKey = CommonPreferences.Keys.SHOW_DEPRECATED_UI.getKey();
                final String restLevelKey = CommonPreferences.Keys.FREE_RESTRICTIONS_LEVEL.getKey();
                // The restriction level is written only when absent, so a value kept across
                // upgrades is left untouched.
                if (!shp.contains(restLevelKey)) {
                    // Default 3; 1 when the deprecated-UI flag is set or the installed build is
                    // strictly between 319 and 383.
                    int value = 3;
                    if (shp.getBoolean(deprecatedKey, false)
                            || (319 < installed && installed < 383)) {
                        value = 1;
                    }
                    //after the cutoff time the level is at most 2
                    if (System.currentTimeMillis() > 1449871200000L) {
                        // After the cutoff, 3 becomes 2 and 1 stays 1.
                        value = Math.min(2, value);
                    }
                    ed.putInt(restLevelKey, value);
                }
                // commit writes synchronously, so the values are on disk before startup continues.
                ed.commit();
            }

            // The first-use timestamp is written once and never overwritten.
            if (!shp.contains(CommonPreferences.Keys.USE_FIRST_USE.getKey())) {
                SharedPreferences.Editor ed = shp.edit();
                ed.putLong(CommonPreferences.Keys.USE_FIRST_USE.getKey(), System.currentTimeMillis());
                ed.commit();
            }

            //restore/show the launcher alias
            boolean enable = shp.getBoolean(CommonPreferences.Keys.DEDICATED_SCAN_LAUNCHER_ICON.getKey(), false);
            // Only enables the alias; when the preference is false nothing is disabled here.
            if (enable)
                AppUtils.setComponentEnabled("com.quatetix.bookscanner.QuickScanActivity", true);
        }

        getAppTracker().enableAdvertisingIdCollection(true);
        //get tag tagManager asynchronously
        loadTagContainer();

        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);

        if (shp != null) {
            try {
                // Defaults to true, so the service runs unless the user turned the background
                // backup off.
                if (shp.getBoolean(CommonPreferences.Keys.BACKUP_BACKGROUND_SERVICE.getKey(), true)) {
                    startService(new Intent(this, GDriveChangeService.class));
                } else {
                    stopService(new Intent(this, GDriveChangeService.class));
                }
            } catch (SecurityException ex) {
            } catch (IllegalStateException ex) {
                // startService throws IllegalStateException when the platform refuses to start a
                // service from the background; the failure is recorded on the service class.
                GDriveChangeService.startFailed = true;
            }
        }
    }

    /**
     * Synchronized; each name resolves once per process. UI_TRACKER gets an id only before a fixed
     * cutoff time, and after it the cached null is returned, so callers must handle a null
     * tracker.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        String trackingId = null;
        if (!trackers.containsKey(trackerId)) {
            if (trackerId == TrackerName.APP_TRACKER) {
                trackingId = "UA-00000000-1";
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                trackingId = "UA-00000000-1";
            } else if (trackerId == TrackerName.ECOMMERCE_TRACKER) {
                trackingId = "UA-00000000-1";
            } else if (trackerId == TrackerName.UI_TRACKER) {
                final long profile2StartTime = 1476478800000L;
                if (System.currentTimeMillis() < profile2StartTime) {
                    trackingId = "UA-00000000-1";
                }
            }

            if (trackingId != null) {
                Tracker t = GoogleAnalytics.getInstance(this)
                        .newTracker(trackingId);
                trackers.put(trackerId, t);
            } else {
                trackers.put(trackerId, null);
            }
        }
        return trackers.get(trackerId);
    }

    public Tracker getAppTracker() {
        return getTracker(TrackerName.APP_TRACKER);
    }

    synchronized public BillingManager getPremiumChecker() {
        // Recreated when missing or older than 30 * 60 * 1000 = 1,800,000 ms; for example, a
        // checker made 31 minutes ago is replaced on the next call.
        if (premiumChecker == null || System.currentTimeMillis() - premiumCheckTime > 30 * 60 * 1000) {
            LOG.d("Creating new PremiumChecker object");
            premiumChecker = new BillingManager(this);
            premiumCheckTime = System.currentTimeMillis();
        }
        return premiumChecker;
    }

    /**
     * Compares whether the pixel size is landscape with whether the orientation value is 1 or 3.
     * For example, 4000x3000 (landscape) with orientation value 6 disagrees, so the flag becomes
     * false and is saved. Once false, this method returns immediately on later calls.
     */
    public void fixRotation(Image srcImage) {
        if (!isRotateExifAbsolute()) return;

        Image.ImageSize s = srcImage.getSize();
        int orientation = srcImage.getSize().getOrientation().getValue();

        boolean horz1 = s.getHeight() < s.getWidth();
        boolean horz2 = orientation == 1 || orientation == 3;

        if (horz1 != horz2) {
            //we found the rotation, rotating the whole image instead of the tag
            LOG.d("CameraPreferences.setRotation rotates the whole image, not the EXIF data");
            rotateExifAbsolute = false;
            SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor ed = shp.edit();
            ed.putBoolean(CommonPreferences.Keys.CAMERA_ROTATE_EXIF_ABSOLUTE.getKey(), rotateExifAbsolute);
            // apply saves asynchronously; the cached field already holds false for this process.
            ed.apply();
        }
    }

    //need to pay attention to thread safety
    public boolean isRotateExifAbsolute() {
        //read the preference once and cache it
        if (!rotateExifLoaded) {
            // Read once, with default true; later changes go through fixRotation, which updates
            // the cached field directly.
            SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
            rotateExifAbsolute = shp.getBoolean(CommonPreferences.Keys.CAMERA_ROTATE_EXIF_ABSOLUTE.getKey(), true);
            rotateExifLoaded = true;
        }
        return rotateExifAbsolute;
    }

    //need to pay attention to thread safety
    public Bitmap getBitmap(long bitmapUID) {
        // loadPayload removes the entry, so a second call with the same id returns null; an entry
        // of another type is still removed.
        Object result = loadPayload(bitmapUID);
        if (result != null && result instanceof Bitmap)
            return (Bitmap) result;
        else return null;
    }

    //need to pay attention to thread safety
    public Image getImage(long bitmapUID) {
        // One-shot like getBitmap: the entry is gone after this call even when it is not an Image.
        Object result = loadPayload(bitmapUID);
        if (result != null && result instanceof Image) {
            return (Image) result;
        }
        return null;
    }

    //load payload, also cleans up the store
    public Object loadPayload(long uid) {
        Object payload = null;
        synchronized (payloads) {
            // remove makes every load one-shot; an id that expired or was already loaded gives
            // null.
            PayloadEntry e = payloads.remove(uid);
            if (e != null) {
                payload = e.payload;
            }
        }
        LOG.d("loadPayload(" + uid + ") = " + payload + " (total " + payloads.size() + ")");
        return payload;
    }

    //store payload, always returns a unique identifier for the new entry
    //need to pay attention to thread safety
    public long storePayload(Object payload) {
        long uid;
        synchronized (payloads) {
            // The id is taken and the entry added under the same lock, so concurrent stores get
            // distinct ids; a seed of 1000 yields 1000, then 1001.
            uid = nextPayloadId++;
            payloads.put(uid, new PayloadEntry(payload));
        }
        // Called after the lock is released; startExpirationTimer takes the same lock itself.
        startExpirationTimer();
        LOG.d("storePayload(" + uid + ") (total " + payloads.size() + ")");
        return uid;
    }

    /**
     * Callbacks run under the application's monitor, from MessageHandler and onAutoCropStopped.
     */
    interface AutoCropListener {
        void onPageProcessed(long doc, long page, boolean success);

        void onServiceStopped();
    }

    synchronized void addListener(AutoCropListener listener) {
        listeners.add(listener);
    }

    synchronized void removeListener(AutoCropListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isDocCropping(long docId) {
        Integer count = cropCounts.get(docId);
        // An unknown document counts as not cropping.
        if (count == null) return false;
        return count > 0;
    }

    public synchronized boolean isPagePending(long pageId) {
        return pendingPages.contains(pageId);
    }

    /**
     * Start autocrop service
     *
     * @param docId         Target Document ID
     * @param pageId        Target Page ID
     * @param doncrop - true if the crop should be applied, otherwise use further manual crop
     */
    public synchronized void startAutoCrop(long docId, long pageId, boolean doncrop) {
        Intent i = new Intent(this, AutoCropService.class);
        i.putExtra("AUTO_CROP_SERVICE_DOC_ID", docId);
        i.putExtra("AUTO_CROP_SERVICE_PAGE_ID", pageId);
        i.putExtra("AUTO_CROP_SERVICE_APPLY_CROP", doncrop);

        // Only apply-crop runs are counted and receive the messenger; other runs start the service
        // with no reply channel.
        if (doncrop) {
            // The first crop for a document stores 1 and a second stores 2; each page-processed
            // message lowers the count by one.
            Integer crops = cropCounts.get(docId);
            if (crops == null) {
                crops = 1;
            } else {
                crops += 1;
            }
            cropCounts.put(docId, crops);
            pendingPages.add(pageId);
            i.putExtra("AUTO_CROP_SERVICE_MESSENGER", messenger);
        }

        try {
            // Any Throwable from startService is ignored.
            startService(i);
        } catch (Throwable t) {
        }
    }

    /**
     * Clears all counts and pending pages, notifies each listener, then drops every listener, so
     * activities must register again after the service stops.
     */
    public void onAutoCropStopped() {
        LOG.d("The auto-crop service has stopped");
        synchronized (this) {
            cropCounts.clear();
            pendingPages.clear();
            //callback for any activity than has registered
            for (AutoCropListener listener : listeners) {
                listener.onServiceStopped();
            }
            listeners.clear();
        }
    }

    /**
     * what 2 runs onAutoCropStopped; what 1 reports one processed page and updates the counts.
     * Other values are ignored.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (2 == msg.what) {
                onAutoCropStopped();
            } else if (1 == msg.what) {
                Bundle data = msg.getData();
                // Missing ids default to -1 and are skipped by the >= 0 checks below, but
                // listeners still receive them.
                long docId = data.getLong("AUTO_CROP_SERVICE_DOC_ID", -1);
                long pageId = data.getLong("AUTO_CROP_SERVICE_PAGE_ID", -1);
                boolean success = data.getBoolean("AUTO_CROP_SERVICE_SUCCESS", false);
                LOG.d("Page " + pageId + " (doc: " + docId + ") processed with result " + success);
                // Locks the outer instance, the same monitor used by the synchronized methods that
                // read and write these fields.
                synchronized (MyApplication.this) {
                    if (docId >= 0) {
                        Integer crops = cropCounts.get(docId);
                        if (crops != null) {
                            // Only a document with a recorded count is decremented, for example 2
                            // becomes 1.
                            crops -= 1;
                            cropCounts.put(docId, crops);
                        }
                    }
                    if (pageId >= 0)
                        pendingPages.remove(pageId);

                    for (AutoCropListener listener : listeners) {
                        listener.onPageProcessed(docId, pageId, success);
                    }
                }//synchronized
            }
        }
    }

    static public boolean isValidDate(String inDate) {
        try {
            // Non-lenient parsing rejects out-of-range fields such as month 13; a null input
            // throws and is caught, giving false.
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            df.setLenient(false);
            df.parse(inDate);
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Reads a rating flag and a promo date from the container and schedules a promo from 9:00 to
     * 24:00 of that local day, with a notification at a random time no later than 18:00. Returns
     * false when the context or container is missing, the date is unusable or already over, or the
     * same start is already stored.
     */
    static public boolean applyPromo(ContainerHolder containerHolder, Context context, boolean ntf) {
        if (context == null) return false;

        if (containerHolder == null || !containerHolder.getStatus().isSuccess())
            return false;

        Container cfg = containerHolder.getContainer();
        if (cfg == null) return false;

        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);

        int showRating = 0;
        String strShowRating = cfg.getString("show_rating");
        try {
            // A missing or non-numeric value leaves showRating at 0, which is still written.
            showRating = Integer.parseInt(strShowRating);
        } catch (Throwable tt) {
        }
        if (shp != null) {
            shp.edit().putInt("SHOW_RATING_DIALOG", showRating).apply();
        }

        //load string names which refer date
        String dateStrName = "date";
        String date = cfg.getString(dateStrName);

        String promoPriceStrName = context.getString(R.string.promo_desc_name);
        String promoPrice = cfg.getString(promoPriceStrName);
        // The ticker key is "ticker" followed by the promo key name without its first four
        // characters; a name "abcdXY" gives "tickerXY".
        String tickerKey = "ticker" + promoPriceStrName.substring(4);
        String promoTicker = cfg.getString(tickerKey);

        //determine the separator
        char sep = '.';
        // An index below 1 means the separator is missing (-1) or first (0, no day digits), so the
        // next separator is tried.
        int dateDelim1 = date.indexOf(sep);
        if (dateDelim1 < 1) {
            //fallback
            sep = '-';
            dateDelim1 = date.indexOf(sep);
            if (dateDelim1 < 1) {
                sep = '/';
                dateDelim1 = date.indexOf(sep);
                if (dateDelim1 < 1) {
                    return false;
                }
            }
        }

        //determine position of separators in the date string
        int dateDelim2 = dateDelim1 + 1;
        // The second separator is searched starting just after the first.
        dateDelim2 = date.indexOf(sep, dateDelim2);
        if (dateDelim2 < 1) {
            return false;
        }

        //parse the date
        int day = Integer.parseInt(date.substring(0, dateDelim1));
        // For input "5-3-21": '.' is absent, '-' is at 1, the next '-' is at 3, giving day 5,
        // month 3 and year 21, which becomes 2021 and is formatted as "05.03.2021".
        int month = Integer.parseInt(date.substring(dateDelim1 + 1, dateDelim2));
        int yearFrag = Integer.parseInt(date.substring(dateDelim2 + 1));
        if (yearFrag < 100) {
            //fix the year
            yearFrag += 2000;
        }
        String formattedDate = String.format("%02d.%02d.%04d", day, month, yearFrag);

        if (!isValidDate(formattedDate)) {
            return false;
        }

        //make sure that we always use dd.MM.yyyy format
        DateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        Date start;
        try {
            // Parsed in the default time zone, so start is local midnight of the promo day.
            start = format.parse(formattedDate);
        } catch (Throwable t) {
            return false;
        }
        //start promo at 9 AM local time

        if (start == null) return false;

        long startTime = start.getTime();
        // 24 * 3600 * 1000 = 86,400,000; once the clock passes midnight plus that minus 5 ms, the
        // promo day is over.
        if (System.currentTimeMillis() > (startTime + (24 * 3600 * 1000) - 5)) {
            return false;
        }

        final long nineAM = 9 * 60 * 60 * 1000;
        // Adds 32,400,000 ms to midnight to reach the 9:00 start.
        startTime += nineAM;

        // The same start already stored means this promo was applied before, so a repeated
        // container load does not reschedule it or reset the notification flag.
        if (shp.getLong(CommonPreferences.Keys.SPECIAL_PROMO_NEXT_START.getKey(), -1) == startTime) {
            return false;
        }

        final long fifteenHours = 15 * 60 * 60 * 1000;
        // Adding 54,000,000 ms to 9:00 puts the end at 24:00 counted from midnight.
        long endTime = startTime + fifteenHours;

        //select next notification time, no later than 6 PM of the promo day
        long notificationTime = Math.max(System.currentTimeMillis(), startTime);
        // The deadline is midnight plus 64,800,000 ms, which is 18:00.
        long notifyDeadline = start.getTime() + 18 * 60 * 60 * 1000;
        long promoLen = notifyDeadline - notificationTime;
        // Before 9:00 the window is 9:00 to 18:00 (32,400,000 ms) and a random offset within it is
        // added; with 1000 ms or less left, the notification time is the deadline itself.
        if (promoLen > 1000) {
            long r = Math.abs((new Random()).nextLong()) % promoLen;
            notificationTime += r;
        } else {
            notificationTime = notifyDeadline;
        }
        SharedPreferences.Editor e = shp.edit();
        e.putLong(CommonPreferences.Keys.SPECIAL_PROMO_NEXT_START.getKey(), startTime);
        e.putLong(CommonPreferences.Keys.SPECIAL_PROMO_NEXT_END.getKey(), endTime);
        e.putLong(CommonPreferences.Keys.SPECIAL_PROMO_NEXT_TIME.getKey(), notificationTime);
        e.putString(CommonPreferences.Keys.SPECIAL_PROMO_CONTENT.getKey(), promoPrice);
        e.putString(CommonPreferences.Keys.SPECIAL_PROMO_TICKER.getKey(), promoTicker);
        //flag that the notification for new promo has not been scheduled yet
        e.putBoolean(CommonPreferences.Keys.SPECIAL_PROMO_NOTIFICATION_SCHEDULED.getKey(), false);
        // apply updates the in-memory preferences at once, so PromoScheduler reads the new values.
        e.apply();
        PromoScheduler.updatePromoSchedule(context, ntf);
        return true;
    }
}
