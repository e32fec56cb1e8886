package com.quatetix.bookscanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Real JPEG files for tests: left half red, right half blue. */
public final class TestImages {
    private TestImages() {
    }

    /**
     * Blue fill with a red rectangle over the left half; an odd width splits mid-pixel, for
     * example 2.5 of 5.
     */
    public static File jpeg(File dir, String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(0, 0, width / 2f, height, red);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, so colors come back only near pure; isRed and isBlue allow for that.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** A JPEG whose EXIF orientation tag says it is shown turned (ExifInterface.ORIENTATION_*). */
    public static File jpeg(File dir, String name, int width, int height, int exifOrientation) throws IOException {
        File file = jpeg(dir, name, width, height);
        // Only the tag is rewritten; the pixels stay as drawn.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return file;
    }

    public static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    public static boolean isBlue(int pixel) {
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60;
    }

    public static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // In-memory JPEG bytes at quality 90, against 95 for files.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Out of focus: the detail of an eighth of the size. */
    public static Bitmap blurred(Bitmap bitmap) {
        // An eighth by integer division: 800 by 600 becomes 100 by 75 before scaling back. Sides
        // under 8 give 0, which createScaledBitmap rejects.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 8, bitmap.getHeight() / 8, true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }
}
