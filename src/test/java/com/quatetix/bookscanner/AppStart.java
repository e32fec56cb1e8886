package com.quatetix.bookscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerel.remote.FontUtilsRemote;
import com.quatetix.bookscanner.controller.DocumentListActivity;
import com.quatetix.stubs.ConversionServer;
import com.quatetix.stubs.OcrLanguageServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the host's part of starting the app (README: mvn -q test -Dtest=AppStart).
 * Robolectric creates MyApplication from the manifest; this starts the stand-ins of the servers the
 * app calls (DOC/EPUB conversion, OCR language download) and points the app at them, gives it the
 * fonts Robolectric ships as the device's fonts (the host has no /system/fonts), then starts the
 * launcher activity, prints the text the screen shows and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.setProperty("ocr.service.url", ConversionServer.start().getUrl());
        OcrLanguageServer.start();
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // loads the native runtime, which unpacks the fonts
        // The font directory property exists only once the native runtime has loaded, hence the
        // bitmap above.
        FontUtilsRemote.fontDirectory = System.getProperty("robolectric.nativeruntime.fontdir");
        Activity activity = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
        // Runs what the activity posted during setup, so the screen is complete before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":" + text);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        // The target directory must already exist relative to the working directory, or this
        // throws.
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void collectText(View view, StringBuilder out) {
        // Invisible and gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }
}
