package com.quatetix.bookscanner.controller;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.util.LineSegment;
import com.quatetix.bookscanner.common.util.PageOutline;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;

import java.util.HashSet;
import java.util.List;

/**
 * Service that MyApplication.startAutoCrop starts for a page: finds the page in its picture (the
 * crop screen's detection), stores the quad with crop data type 1 (-1 while it runs) and, with
 * "AUTO_CROP_SERVICE_APPLY_CROP", crops the page. Each page is reported to the messenger given
 * (message 1), and the stop, once no page is left, to all of them (message 2).
 */
public class AutoCropService extends Service {
    private final LogHelper log = new LogHelper(this);
    private final HashSet<Messenger> messengers = new HashSet<>();
    private int running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final long docId = intent.getLongExtra("AUTO_CROP_SERVICE_DOC_ID", -1);
        final long pageId = intent.getLongExtra("AUTO_CROP_SERVICE_PAGE_ID", -1);
        final boolean apply = intent.getBooleanExtra("AUTO_CROP_SERVICE_APPLY_CROP", false);
        final Messenger messenger = intent.getParcelableExtra("AUTO_CROP_SERVICE_MESSENGER");
        if (messenger != null) {
            messengers.add(messenger);
        }
        running++;
        final DocumentModel model = new DocumentModel();
        PageProperties page = model.getPage(pageId);
        if (page == null) {
            onPageDone(docId, pageId, false, messenger);
            return START_NOT_STICKY;
        }
        // a quad found already (the camera's) is taken as it is
        final boolean hasQuad = page.getHasCropData() > 0;
        if (!hasQuad) {
            model.setCropDataType(pageId, -1);
        }
        PageEditListener found = new PageEditListener() {
            @Override
            public void onEdgeInfoAvailable(List<LineSegment> edges, int usedBitmapWidth) {
            }

            @Override
            public void onQuadInfoAvailable(QuadInfo quadInfo) {
                if (!hasQuad) {
                    if (quadInfo != null) {
                        model.setCropQuad(pageId, quadInfo);
                    }
                    model.setCropDataType(pageId, quadInfo != null ? 1 : 0);
                }
                if (quadInfo == null || !apply) {
                    onPageDone(docId, pageId, quadInfo != null, messenger);
                    return;
                }
                new CropApplyTask(AutoCropService.this, new CropApplyTask.ResultCallback() {
                    @Override
                    public void onQuadCropApplied(Bitmap rectifiedBitmap, QuadInfo quad) {
                        onPageDone(docId, pageId, model.getPage(pageId).getImageVersion() == 2, messenger);
                    }
                }, pageId, null, quadInfo, null, true).execute();
            }

            @Override
            public void onBookQuadInfoAvailable(PageOutline pageOutline) {
            }
        };
        if (hasQuad) {
            found.onQuadInfoAvailable(model.getCropQuad(pageId));
        } else {
            new EdgeDetector(model.getRawImage(pageId), null, found, pageId, false).startCheck();
        }
        return START_NOT_STICKY;
    }

    private void onPageDone(long docId, long pageId, boolean success, Messenger messenger) {
        log.d("Auto-crop of page " + pageId + ": " + success);
        Message message = Message.obtain(null, 1);
        Bundle data = new Bundle();
        data.putLong("AUTO_CROP_SERVICE_DOC_ID", docId);
        data.putLong("AUTO_CROP_SERVICE_PAGE_ID", pageId);
        data.putBoolean("AUTO_CROP_SERVICE_SUCCESS", success);
        message.setData(data);
        send(messenger, message);
        if (--running == 0) {
            for (Messenger each : messengers) {
                send(each, Message.obtain(null, 2));
            }
            messengers.clear();
            stopSelf();
        }
    }

    private void send(Messenger messenger, Message message) {
        if (messenger != null) {
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                log.e("Could not report to the application", e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
