package com.fenlerel.pdf.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.form.PDFForm;
import com.fenlerel.pdf.form.PDFTextFormField;
import com.fenlerel.pdf.js.JSCallback;
import com.fenlerel.pdf.js.JSEngine;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.VisiblePage;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDFormFieldAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The document's scripts through the example host: its JSEngine, a field's events, the msApp bridge. */
@RunWith(RobolectricTestRunner.class)
public class PdfScriptsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * With "7" typed into quantity, this script makes total 14, the value the bridge call below
     * sets by hand.
     */
    private static final String CALCULATE = "event.value = getField(\"quantity\").value * 2;";
    private static final String PRESSED = "getField(\"note\").value = \"pressed\";";

    private PdfViewerActivity activity;

    /** A form: quantity, total (calculated from quantity), note, a button whose release runs a script. */
    private File writeForm() throws Exception {
        File file = folder.newFile("form.pdf");
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            pdf.addPage(page);
            PDAcroForm form = new PDAcroForm(pdf);
            pdf.getDocumentCatalog().setAcroForm(form);
            // The /Helv font and the default appearance must exist before setValue below, which
            // builds each widget's appearance stream from them.
            PDResources resources = new PDResources();
            resources.put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            form.setDefaultResources(resources);
            form.setDefaultAppearance("/Helv 12 Tf 0 g");
            String[] names = {"quantity", "total", "note"};
            for (int i = 0; i < names.length; i++) {
                PDTextField field = new PDTextField(form);
                field.setPartialName(names[i]);
                PDAnnotationWidget widget = field.getWidgets().get(0);
                // Fields are stacked 60 units apart: quantity at y 740, total at 680, note at 620,
                // each 200 by 20 from x 50.
                widget.setRectangle(new PDRectangle(50, 740 - 60 * i, 200, 20));
                widget.setPage(page);
                widget.setPrinted(true);
                page.getAnnotations().add(widget);
                form.getFields().add(field);
                field.setValue("");
            }
            PDFormFieldAdditionalActions actions = new PDFormFieldAdditionalActions();
            actions.setC(new PDActionJavaScript(CALCULATE));
            // The calculate script sits in total's additional-actions dictionary, and the
            // calculation order lists total, so a change to another field recalculates it.
            form.getField("total").getCOSObject().setItem(COSName.AA, actions.getCOSObject());
            form.setCalcOrder(Collections.singletonList(form.getField("total")));
            PDPushButton press = new PDPushButton(form);
            press.setPartialName("press");
            PDAnnotationWidget widget = press.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(300, 740, 80, 20));
            widget.setPage(page);
            // The button's script is its widget's own action, run on release, not an additional
            // action.
            widget.setAction(new PDActionJavaScript(PRESSED));
            page.getAnnotations().add(widget);
            form.getFields().add(press);
            pdf.save(file);
        }
        return file;
    }

    /** Runs the main looper and draws the screen (drawing asks for the pages) until done holds. */
    private void settle(BooleanSupplier done) throws Exception {
        PdfViewerTest.settle(activity, done);
    }

    /** A tap on the PDFView at its own coordinates, from the window down. */
    private void tap(float x, float y) {
        PDFView view = activity.getPDFView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The view's window offset is added because the event enters at the decor view. Both
            // events share one down time, so they form one gesture.
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + at[0], y + at[1], 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        // The looper is advanced 400 ms so delayed work posted by the tap runs before the next
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The script thread of the WebView calling the msApp bridge; the main looper runs meanwhile. */
    private static void onScriptThread(Runnable call) throws InterruptedException {
        Thread script = new Thread(call);
        script.start();
        // The thread is joined in 10 ms slices while the main looper is idled. If the call waits
        // for work posted to the main thread, that work runs only because of this.
        while (script.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            script.join(10);
        }
    }

    @Test
    public void fieldEventsReachTheEngineAndItsBridgeChangesFields() throws Exception {
        activity = Robolectric.buildActivity(PdfViewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(writeForm())))
                .setup().get();
        JSEngine engine = activity.getJSEngine();
        assertNotNull(engine);
        VisiblePage page = activity.getPDFView().getVisiblePageByPageNumber(0);
        settle(() -> page.getBitmap() != null && !page.isLoadingBitmap());

        // the WebView's page loads: the library's init scripts reach it
        WebView web = ReflectionHelpers.getField(engine, "mWebView");
        // Robolectric's WebView loads nothing, so the client's page-finished callback is called by
        // hand.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("var event = {"));

        // quantity typed and committed: its events, then the calculation of total
        PDFPoint p = new PDFPoint(150, 750);
        page.userToDevicePoint(p);
        tap(p.x, p.y);
        // The text goes through the annotation view's input connection, as a keyboard's would.
        activity.getPDFView().getAnnotationEditor().getAnnotationView().onCreateInputConnection(new EditorInfo()).commitText("7", 1);
        // A tap 300 pixels lower lands off the field. That commits it and fires total's
        // calculation.
        tap(p.x, p.y + 300);
        String evaluated = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(evaluated, evaluated.contains("event.target = getField(\"total\");\n" + CALCULATE));

        // the button pressed and let go: its script on release
        PDFPoint b = new PDFPoint(340, 750);
        page.userToDevicePoint(b);
        tap(b.x, b.y);
        evaluated = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(evaluated, evaluated.contains("event.target = getField(\"press\");\n" + PRESSED));

        // the script's result: total's value set, note hidden
        JSCallback msApp = (JSCallback) shadowOf(web).getJavascriptInterface("msApp");
        // Bridge calls come from a thread other than the main one, as the WebView's script thread
        // would make them.
        onScriptThread(() -> msApp.setFieldValue("total", "14"));
        // A display value of "1" hides the field, as the asserts below expect.
        onScriptThread(() -> msApp.setFieldDisplay("note", "1"));
        PDFForm form = activity.getDocument().getForm();
        assertEquals("7", ((PDFTextFormField) form.getField("quantity")).getValue());
        assertEquals("14", ((PDFTextFormField) form.getField("total")).getValue());
        assertFalse(form.getField("note").getAnnotations()[0].isVisible());
        assertTrue(form.getField("total").getAnnotations()[0].isVisible());

        // a field the form lacks changes nothing; no view hides a field on screen
        onScriptThread(() -> msApp.setFieldDisplay("missing", "1"));
        onScriptThread(() -> msApp.setFieldDisplay("quantity", "3"));
        assertFalse(form.getField("quantity").getAnnotations()[0].isVisible());
    }
}
