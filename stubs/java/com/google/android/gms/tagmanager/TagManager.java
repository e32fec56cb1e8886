/*
 * Stand-in for Google Tag Manager in Play services (not served): just the members the app calls.
 * There is no network and no saved container here, so a load always gives the default container
 * that the app ships as a raw resource: a JSON object of keys and values.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class TagManager {
    /** Status code of a failed load (CommonStatusCodes.ERROR). */
    private static final int ERROR = 13;

    private final Context context;

    private TagManager(Context context) {
        this.context = context;
    }

    public static TagManager getInstance(Context context) {
        // A new manager on each call, where Play services keeps one shared instance.
        return new TagManager(context.getApplicationContext());
    }

    /**
     * Loads the container: with no saved or downloaded one at hand, the default container in the
     * raw resource. The result is ready at once, so the waits' time limits never run out.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        Container container = null;
        try (InputStream in = context.getResources().openRawResource(defaultContainerResourceId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            container = new Container(new JSONObject(bytes.toString("UTF-8")));
        } catch (IOException | JSONException | Resources.NotFoundException e) {
            // the holder reports the failure through its status
        }
        final Container loaded = container;
        final Status status = new Status(loaded != null ? 0 : ERROR);
        final ContainerHolder holder = new ContainerHolder() {
            @Override
            public Container getContainer() {
                return loaded;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        };
        return new PendingResult<ContainerHolder>() {
            @Override
            public ContainerHolder await(long time, TimeUnit units) {
                return holder;
            }

            @Override
            public void setResultCallback(final ResultCallback<? super ContainerHolder> callback, long time, TimeUnit units) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(holder);
                    }
                });
            }
        };
    }
}
