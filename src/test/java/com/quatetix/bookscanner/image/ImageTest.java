package com.quatetix.bookscanner.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.quatetix.bookscanner.TestImages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bitmapSizeFollowsMemoryRuleAndIsTurnedByOrientation() throws Exception {
        // A 64x32 JPEG tagged to rotate 90°. getSize reports the stored width, not the turned one.
        Image image = new Image(TestImages.jpeg(tmp.getRoot(), "a.jpg", 64, 32, ExifInterface.ORIENTATION_ROTATE_90));
        assertEquals(64, image.getSize().getWidth());
        assertEquals(ImageOrientation.ROTATE_90, image.getSize().getOrientation());

        // shown as 32x64: NONE keeps at least the requested size, HARD fits within it
        Bitmap atLeast = image.getScaledBitmap(10, 10, null, Image.RestrictMemory.NONE);
        // Shown as 32x64, the factors here are 2 (16x32, both sides still at least 10) for NONE
        // and 8 (4x8, both at most 10) for HARD.
        assertEquals(16, atLeast.getWidth());
        assertEquals(32, atLeast.getHeight());
        Bitmap within = image.getScaledBitmap(10, 10, null, Image.RestrictMemory.HARD);
        assertEquals(4, within.getWidth());
        assertEquals(8, within.getHeight());

        // turned clockwise: the red left half is now on top
        Bitmap full = image.getScaledBitmap(0, 0, null, Image.RestrictMemory.NONE);
        assertEquals(32, full.getWidth());
        assertTrue(TestImages.isRed(full.getPixel(16, 5)));
        assertTrue(TestImages.isBlue(full.getPixel(16, 58)));

        // Overriding the orientation drops the EXIF rotation: 64 wide again, with red on the left.
        image.setOrientation(ImageOrientation.NORMAL);
        full = image.getScaledBitmap(0, 0, null, Image.RestrictMemory.NONE);
        assertEquals(64, full.getWidth());
        assertTrue(TestImages.isRed(full.getPixel(5, 16)));
    }

    @Test
    public void dataThatIsNoImageIsRejected() throws Exception {
        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        try {
            new Image(text);
            fail();
        } catch (Image.InvalidImageTypeException e) {
        }
        try {
            // Empty data must raise an ImageException other than InvalidImageTypeException. The
            // catch order tells the two apart.
            new Image(new byte[0]);
            fail();
        } catch (Image.InvalidImageTypeException e) {
            fail("empty data is a bad image, not an unknown type");
        } catch (Image.ImageException e) {
        }
        try {
            // A missing file surfaces as FileNotFoundException rather than an image exception.
            new Image(new File(tmp.getRoot(), "missing.jpg"));
            fail();
        } catch (FileNotFoundException e) {
        }
    }
}
