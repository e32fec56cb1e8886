/*
 * Stand-in for tess-two's Tesseract OCR engine (com.rmtheis:tess-two on Maven Central ships its
 * engine only as Android builds, which the JVM host cannot load). Just the members the app calls:
 * init succeeds only when <datapath>/tessdata/<lang>.traineddata exists, as the engine's does, and
 * recognition finds no text.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;

import java.io.File;

/** One OCR engine instance. */
public class TessBaseAPI {
    /** Receives the engine's progress while it recognises. */
    public interface ProgressNotifier {
        void onProgressValues(ProgressValues progressValues);
    }

    /** Progress of a recognition: percent done and the word being read. */
    public class ProgressValues {
        private final int percent;
        private final Rect currentWordRect;

        public ProgressValues(int percent, Rect currentWordRect) {
            this.percent = percent;
            this.currentWordRect = currentWordRect;
        }

        public int getPercent() {
            return percent;
        }

        public Rect getCurrentWordRect() {
            return currentWordRect;
        }
    }

    private final ProgressNotifier progressNotifier;
    private String languages;
    private Pix image;
    private Rect rectangle;

    public TessBaseAPI(ProgressNotifier progressNotifier) {
        this.progressNotifier = progressNotifier;
    }

    /**
     * Loads the language data from datapath/tessdata; languages may be joined with '+'. Returns
     * false when a data file is missing.
     */
    public boolean init(String datapath, String language) {
        if (datapath == null || language == null)
            throw new IllegalArgumentException("Data path and language must be non-null");
        for (String lang : language.split("\\+")) {
            if (!new File(new File(datapath, "tessdata"), lang + ".traineddata").isFile())
                return false;
        }
        languages = language;
        return true;
    }

    /** The languages of the last successful init, "" before it or after end(). */
    public String getInitLanguagesAsString() {
        return languages == null ? "" : languages;
    }

    public void setImage(Bitmap bmp) {
        setImage(ReadFile.readBitmap(bmp));
    }

    public void setImage(Pix pix) {
        image = pix;
        rectangle = new Rect(0, 0, pix.getWidth(), pix.getHeight());
    }

    public void setRectangle(Rect rect) {
        rectangle = new Rect(rect);
    }

    /** Recognises the rectangle of the image; this stand-in finds no text. */
    public String getUTF8Text() {
        return recognize();
    }

    public String getHOCRText(int page) {
        return recognize();
    }

    public String getBoxText(int page) {
        return recognize();
    }

    private String recognize() {
        if (image == null || languages == null)
            return null;
        if (progressNotifier != null)
            progressNotifier.onProgressValues(new ProgressValues(100, new Rect(rectangle.left, rectangle.top, rectangle.left, rectangle.top)));
        return "";
    }

    /** Interrupts a recognition running on another thread; nothing runs long here. */
    public void stop() {
    }

    /** Forgets the image and the results. */
    public void clear() {
        image = null;
        rectangle = null;
    }

    /** Releases the engine; init must run again before use. */
    public void end() {
        clear();
        languages = null;
    }
}
