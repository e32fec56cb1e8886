/*
 * Stand-in for what a camera sees: its pictures and preview frames. Robolectric's ShadowCamera
 * (extended here) keeps the camera's state and settings, but its takePicture hands over empty
 * data, and the four-argument takePicture that the app calls does nothing at all. Here, as on a
 * device, takePicture calls the shutter callback at once and the JPEG callback from the looper,
 * with the picture of what is in front of the lens: the pictures given to setPictures, one per
 * shot, the last one again after them. showPreviewFrame() hands the preview callback the picture
 * the next shot will take, as an NV21 frame of the camera's preview size.
 */
package com.quatetix.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(Camera.class)
public class ShadowCameraPictures extends ShadowCamera {
    private static final List<byte[]> pictures = new ArrayList<>();
    private static int shots;
    private static byte[] frame;
    private static int frameShot = -1;

    @RealObject
    private Camera realCamera;

    /** What the camera will see, shot by shot (JPEGs). */
    public static void setPictures(byte[]... jpegs) {
        reset();
        Collections.addAll(pictures, jpegs);
    }

    /** The number of pictures taken. */
    public static int getShots() {
        return shots;
    }

    @Resetter
    public static void reset() {
        pictures.clear();
        shots = 0;
        frame = null;
        frameShot = -1;
    }

    private static byte[] scene() {
        return pictures.get(Math.min(shots, pictures.size() - 1));
    }

    /**
     * The raw callback is ignored here, unlike Android's Camera, which calls it (with null data
     * when there is no raw buffer).
     */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview,
                               final Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        final byte[] picture = scene();
        shots++;
        if (jpeg != null) {
            // This always uses the main looper, unlike Android's Camera, which uses the opening
            // thread's looper when that thread has one.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    jpeg.onPictureTaken(picture, realCamera);
                }
            });
        }
    }

    /** One preview frame (NV21: the luminance plane, then V and U of each 2 x 2 block). */
    public void showPreviewFrame() {
        if (frameShot != shots) {
            Camera.Size size = realCamera.getParameters().getPreviewSize();
            byte[] jpeg = scene();
            Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            Bitmap scaled = Bitmap.createScaledBitmap(picture, size.width, size.height, true);
            int w = size.width, h = size.height;
            int[] argb = new int[w * h];
            scaled.getPixels(argb, 0, w, 0, 0, w, h);
            frame = new byte[w * h * 3 / 2];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = argb[y * w + x], r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                    frame[y * w + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                    if (y % 2 == 0 && x % 2 == 0) {
                        int uv = w * h + (y / 2) * w + x;
                        frame[uv] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                        frame[uv + 1] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                    }
                }
            }
            frameShot = shots;
        }
        invokePreviewCallback(frame);
    }
}
