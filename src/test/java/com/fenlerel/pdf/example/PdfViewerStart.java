package com.fenlerel.pdf.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.VisiblePage;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: starts the example host on a PDF file (README: mvn -q test -Dtest=PdfViewerStart
 * -Dpdf=file.pdf), prints the page count and the text of the pages on screen, and writes a
 * screenshot to target/pdf-screenshot.png; for a file it can't open it prints the host's error.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerStart {

    @Test
    public void start() throws Exception {
        File pdf = new File(System.getProperty("pdf", ""));
        // A path that is not a regular file prints the usage and returns, so the run still passes.
        if (!pdf.isFile()) {
            System.out.println("Give the PDF file: -Dpdf=<file.pdf>");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf.getAbsoluteFile()));
        // setup() takes the activity through create, start and resume with the file's URI. A null
        // document means the host could not open the file and has put the reason in a toast.
        PdfViewerActivity activity = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        if (activity.getDocument() == null) {
            System.out.println(ShadowToast.getTextOfLatestToast());
            return;
        }
        View root = activity.getWindow().getDecorView();
        PDFView view = activity.getAdapter().getCurrentPageFragment().getPDFView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Pages open, their text loads and they render in the background; drawing asks for the bitmaps.
        for (int i = 0; i < 100; i++) {
            // Each round moves the main looper on 50 ms and sleeps 20 ms of real time so
            // background work can run. 100 rounds give 5 s of looper time and at least 2 s of wall
            // time. The count is fixed, so a slow file may print before every page has loaded.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(new Canvas(bitmap));
            Thread.sleep(20);
        }
        System.out.println("Pages: " + activity.getDocument().pageCount());
        // Starts at the first page on screen. Stops at the first page that is not open or whose
        // top lies below the bottom of the screen.
        for (int page = view.firstVisiblePage(); page < activity.getDocument().pageCount(); page++) {
            VisiblePage visible = view.getVisiblePageByPageNumber(page);
            if (visible == null || view.getPageTopPos(page) > view.getScrollY() + view.getHeight()) {
                break;
            }
            PDFText text = visible.getText();
            // A page whose text has not loaded yet prints an empty body.
            System.out.println("Page " + (page + 1) + ":\n" + (text != null ? text.extractText(0, text.length()) : ""));
        }
        File out = new File("target/pdf-screenshot.png");
        // This throws if target/ does not exist under the working directory.
        FileOutputStream stream = new FileOutputStream(out);
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
