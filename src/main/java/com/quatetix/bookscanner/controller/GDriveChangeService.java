package com.quatetix.bookscanner.controller;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background backup service that MyApplication and the boot receiver start or stop by the
 * BACKUP_BACKGROUND_SERVICE preference. The backup itself goes to Google Drive, a sign-in service
 * that is not part of this build: the service runs and does no backup.
 */
public class GDriveChangeService extends Service {
    /** Set when the system refused to start the service (background start limits). */
    public static boolean startFailed = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any start that reaches here clears the flag left by an earlier refused start.
        startFailed = false;
        // After the system kills the service, it recreates it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
