package app.font.fallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.fenlerel.remote.FontUtilsRemote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Font choice for the PDF text layer. The host has no /system/etc font lists, so the built-in
 * Droid tables apply, over the font files Robolectric ships.
 */
@RunWith(RobolectricTestRunner.class)
public class FontLookupTest {
    @Before
    public void useRobolectricFonts() {
        // Making a bitmap loads Robolectric's native graphics, which sets the font directory
        // property read on the next line.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        FontUtilsRemote.fontDirectory = System.getProperty("robolectric.nativeruntime.fontdir");
    }

    private static String fileName(String path) {
        // Only file names are compared, as the font directory differs from host to host.
        return path == null ? null : new File(path).getName();
    }

    @Test
    public void familyAndStyleChooseTheFontFile() {
        FontConfig config = FontConfig.getInstance();
        // Family names match whatever their case; the asserts below take style 1 as bold and 3 as
        // bold italic.
        assertEquals("DroidSans.ttf", fileName(config.getFontPath("ARIAL", 0)));
        // the bold file is told apart by its OS/2 style bits
        assertEquals("DroidSans-Bold.ttf", fileName(config.getFontPath("helvetica", 1)));
        // no italic: the upright file of the same weight
        assertEquals("DroidSans-Bold.ttf", fileName(config.getFontPath("arial", 3)));
        assertEquals("DroidSansMono.ttf", fileName(config.getFontPath("Courier New", 0)));
        // the serif files are missing and unknown names get the first family: sans
        assertEquals("DroidSans.ttf", fileName(config.getFontPath("Times", 0)));
        assertEquals("DroidSans.ttf", fileName(config.getFontPath("No Such Font", 2)));
    }

    @Test
    public void characterFindsTheFallbackFontThatHasIt() {
        FontLookup lookup = FontLookup.getInstance();
        assertEquals("DroidSansFallback.ttf", fileName(lookup.lookup(0x6587, 0)));
        assertEquals("DroidSansFallback.ttf", fileName(lookup.lookup(0x3042, 1)));
        // a private-use code point that no font maps
        assertNull(lookup.lookup(0x10FFFD, 0));
        // and again from the cache of misses
        assertNull(lookup.lookup(0x10FFFD, 0));
    }
}
