package com.quatetix.bookscanner.controller;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.quatetix.bookscanner.common.LogHelper;

/**
 * Service that MyApplication.startAutoCrop starts for a page. The cropping itself comes with the
 * crop screen; until then the service reports that it stopped, so the application's crop
 * bookkeeping is cleared.
 */
public class AutoCropService extends Service {
    private final LogHelper log = new LogHelper(this);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            log.d("Auto-crop requested for page " + intent.getLongExtra("AUTO_CROP_SERVICE_PAGE_ID", -1));
            Messenger messenger = intent.getParcelableExtra("AUTO_CROP_SERVICE_MESSENGER");
            if (messenger != null) {
                try {
                    messenger.send(Message.obtain(null, 2));
                } catch (RemoteException e) {
                    log.e("Could not report the service stop", e);
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
