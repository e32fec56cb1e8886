package com.fenlerel.pdf.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.fenlerel.pdf.js.JSCallback;
import com.fenlerel.pdf.js.JSEngine;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDFormFieldAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The document's scripts through the example host: its JSEngine, field events, the msApp bridge. */
@RunWith(RobolectricTestRunner.class)
public class PdfScriptsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String CALCULATE = "event.value = getField(\"quantity\").value * 2;";

    /** A form: quantity (3), total calculated from it, note. */
    private File writeForm() throws Exception {
        File file = folder.newFile("form.pdf");
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            PDAcroForm form = new PDAcroForm(pdf);
            pdf.getDocumentCatalog().setAcroForm(form);
            form.setNeedAppearances(true);
            String[] names = {"quantity", "total", "note"};
            for (int i = 0; i < names.length; i++) {
                PDTextField field = new PDTextField(form);
                field.setPartialName(names[i]);
                PDAnnotationWidget widget = field.getWidgets().get(0);
                widget.setRectangle(new PDRectangle(72, 600 - 40 * i, 200, 24));
                widget.setPage(page);
                page.getAnnotations().add(widget);
                form.getFields().add(field);
            }
            form.getField("quantity").getCOSObject().setString(COSName.V, "3");
            PDFormFieldAdditionalActions actions = new PDFormFieldAdditionalActions();
            actions.setC(new PDActionJavaScript(CALCULATE));
            form.getField("total").getCOSObject().setItem(COSName.AA, actions.getCOSObject());
            form.setCalcOrder(Collections.singletonList(form.getField("total")));
            pdf.save(file);
        }
        return file;
    }

    @Test
    public void theDocumentsEngineTakesItsScriptsToTheWebView() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(writeForm()));
        PdfViewerActivity activity = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        JSEngine engine = activity.getJSEngine();
        assertNotNull(engine);
        assertSame(engine, ReflectionHelpers.getField(activity.getAdapter().getCurrentPageFragment().getPDFView(), "mJSEngine"));

        // the WebView's page loads: the library's init scripts reach it
        WebView web = ReflectionHelpers.getField(engine, "mWebView");
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("var event = {"));

        // a script asks for the calculation (doc.calculateNow()): msApp on the WebView's script thread
        JSCallback msApp = (JSCallback) shadowOf(web).getJavascriptInterface("msApp");
        Thread script = new Thread(msApp::docCalculateNow);
        script.start();
        while (script.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            script.join(10);
        }
        String evaluated = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(evaluated, evaluated.contains("event.target = getField(\"total\");\n" + CALCULATE));
        assertTrue(evaluated, evaluated.contains("event.value = \"\";"));
    }
}
