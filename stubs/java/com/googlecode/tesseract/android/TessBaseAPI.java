/*
 * Stand-in for tess-two's Tesseract OCR engine (com.rmtheis:tess-two on Maven Central ships its
 * engine only as Android builds, which the JVM host cannot load). Just the members the app calls.
 * The engine is Debian's Tesseract (package tesseract-ocr, the `tesseract` command): init has it
 * load <datapath>/tessdata/<lang>.traineddata; a recognition writes the rectangle of the image, in a
 * white border, to a temporary file, runs `tesseract` on it and answers in tess-two's forms (text,
 * hOCR, box lines in the whole image's bottom-up coordinates, progress words left and right from
 * the rectangle's left edge, top and bottom in the image).
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /** White pixels around the rectangle that Tesseract is given: it misreads ink at the edge. */
    private static final int BORDER = 10;
    private static final Pattern BBOX = Pattern.compile("bbox (\\d+) (\\d+) (\\d+) (\\d+)");
    private static final Pattern WORD_BBOX = Pattern.compile("class='ocrx_word'[^>]*title='bbox (\\d+) (\\d+) (\\d+) (\\d+)");
    /** Language data files Tesseract has loaded: path, size and time. */
    private static final Set<String> loadable = new HashSet<>();

    private final ProgressNotifier progressNotifier;
    private File tessdata;
    private String languages;
    private Pix image;
    private Rect rectangle;
    private String text;
    private String hocr;
    private String boxes;
    private volatile Process process;

    public TessBaseAPI(ProgressNotifier progressNotifier) {
        this.progressNotifier = progressNotifier;
    }

    /**
     * Loads the language data from datapath/tessdata; languages may be joined with '+'. Returns
     * false when a data file is missing or Tesseract can't load it.
     */
    public boolean init(String datapath, String language) {
        if (datapath == null || language == null)
            throw new IllegalArgumentException("Data path and language must be non-null");
        File dir = new File(datapath, "tessdata");
        StringBuilder key = new StringBuilder();
        for (String lang : language.split("\\+")) {
            File data = new File(dir, lang + ".traineddata");
            // A missing data file gives false in this stub, unlike tess-two, which throws
            // IllegalArgumentException.
            if (!data.isFile())
                return false;
            key.append(data.getAbsolutePath()).append(' ').append(data.length()).append(' ').append(data.lastModified()).append(' ');
        }
        synchronized (loadable) {
            if (!loadable.contains(key.toString())) {
                // Tesseract reads an empty page with the data, or fails to load it
                Bitmap blank = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                blank.eraseColor(0xffffffff);
                if (run(dir, language, blank, new Rect(0, 0, 8, 8)) == null)
                    return false;
                loadable.add(key.toString());
            }
        }
        tessdata = dir;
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
        text = null;
    }

    public void setRectangle(Rect rect) {
        rectangle = new Rect(rect);
        rectangle.intersect(0, 0, image.getWidth(), image.getHeight());
        text = null;
    }

    /** The text of the rectangle of the image, rows ending in '\n', paragraphs apart by an empty row. */
    public String getUTF8Text() {
        return recognize() ? text.trim() : null;
    }

    /** The hOCR page of the rectangle, boxes in the image's coordinates. */
    public String getHOCRText(int page) {
        // This stub ignores the page argument, unlike tess-two, which numbers the hOCR page's ids
        // from it.
        return recognize() ? hocr : null;
    }

    /** One line a letter: the letter, left, bottom, right and top in the image's bottom-up coordinates, page. */
    public String getBoxText(int page) {
        if (!recognize())
            return null;
        StringBuilder out = new StringBuilder();
        int shiftY = image.getHeight() - rectangle.bottom - BORDER;
        for (String line : boxes.split("\n")) {
            String[] f = line.split(" ");
            if (f.length < 6)
                continue;
            int n = f.length;
            out.append(String.join(" ", Arrays.copyOf(f, n - 5)))
                    .append(' ').append(Integer.parseInt(f[n - 5]) + rectangle.left - BORDER)
                    .append(' ').append(Integer.parseInt(f[n - 4]) + shiftY)
                    .append(' ').append(Integer.parseInt(f[n - 3]) + rectangle.left - BORDER)
                    .append(' ').append(Integer.parseInt(f[n - 2]) + shiftY)
                    .append(' ').append(page).append('\n');
        }
        return out.toString();
    }

    /** Runs Tesseract on the rectangle once per image and rectangle; false without image or init. */
    private boolean recognize() {
        if (image == null || languages == null)
            return false;
        if (text != null)
            return true;
        String[] results = run(tessdata, languages, image.getBitmap(), rectangle);
        if (results == null)
            return false;
        text = results[0];
        Matcher page = Pattern.compile("(?s)\\s*<div class='ocr_page'.*</div>").matcher(results[1]);
        String hocrPage = page.find() ? page.group() + "\n" : "";
        StringBuffer shifted = new StringBuffer();
        Matcher box = BBOX.matcher(hocrPage);
        int shiftX = rectangle.left - BORDER, shiftY = rectangle.top - BORDER;
        while (box.find())
            box.appendReplacement(shifted, "bbox " + (Integer.parseInt(box.group(1)) + shiftX) + " "
                    + (Integer.parseInt(box.group(2)) + shiftY) + " " + (Integer.parseInt(box.group(3)) + shiftX)
                    + " " + (Integer.parseInt(box.group(4)) + shiftY));
        box.appendTail(shifted);
        hocr = shifted.toString();
        boxes = results[2];
        if (progressNotifier != null) {
            List<Rect> words = new ArrayList<>();
            Matcher word = WORD_BBOX.matcher(hocr);
            while (word.find())
                words.add(new Rect(Integer.parseInt(word.group(1)) - rectangle.left, Integer.parseInt(word.group(2)),
                        Integer.parseInt(word.group(3)) - rectangle.left, Integer.parseInt(word.group(4))));
            for (int i = 0; i < words.size(); i++)
                progressNotifier.onProgressValues(new ProgressValues((i + 1) * 100 / words.size(), words.get(i)));
            if (words.isEmpty())
                progressNotifier.onProgressValues(new ProgressValues(100, new Rect(0, rectangle.top, 0, rectangle.top)));
        }
        return true;
    }

    /** The text, hOCR document and box lines Tesseract makes of the rectangle; null when it fails. */
    private String[] run(File tessdata, String languages, Bitmap bitmap, Rect rect) {
        File dir = null;
        try {
            dir = Files.createTempDirectory("tesseract").toFile();
            File input = new File(dir, "page.pgm");
            int width = rect.width(), height = rect.height(), outWidth = width + 2 * BORDER;
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, rect.left, rect.top, width, height);
            byte[] gray = new byte[outWidth * (height + 2 * BORDER)];
            Arrays.fill(gray, (byte) 255);
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                gray[(i / width + BORDER) * outWidth + i % width + BORDER] =
                        (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
            }
            try (OutputStream out = new FileOutputStream(input)) {
                out.write(("P5\n" + outWidth + " " + (height + 2 * BORDER) + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                out.write(gray);
            }
            ProcessBuilder builder = new ProcessBuilder("tesseract", input.getPath(), new File(dir, "out").getPath(),
                    "--tessdata-dir", tessdata.getAbsolutePath(), "-l", languages, "--psm", "6",
                    "-c", "page_separator=", "-c", "tessedit_create_txt=1", "-c", "tessedit_create_hocr=1",
                    "-c", "hocr_font_info=0", "-c", "tessedit_create_boxfile=1");
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            builder.redirectErrorStream(true).redirectOutput(new File(dir, "log"));
            process = builder.start();
            int exit = process.waitFor();
            process = null;
            if (exit != 0)
                return null;
            String[] results = new String[3];
            String[] suffixes = {".txt", ".hocr", ".box"};
            for (int i = 0; i < 3; i++)
                results[i] = new String(Files.readAllBytes(new File(dir, "out" + suffixes[i]).toPath()), StandardCharsets.UTF_8);
            return results;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (dir != null) {
                for (File f : dir.listFiles())
                    f.delete();
                dir.delete();
            }
        }
    }

    /** Interrupts a recognition running on another thread. */
    public void stop() {
        Process running = process;
        if (running != null)
            running.destroy();
    }

    /** Forgets the image and the results. */
    public void clear() {
        image = null;
        rectangle = null;
        text = null;
    }

    /** Releases the engine; init must run again before use. */
    public void end() {
        clear();
        languages = null;
    }
}
