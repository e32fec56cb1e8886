/*
 * Stands in for the PDF engine behind com.fenlerel.pdf.js.JSEngine: the engine's side of document
 * scripts. It runs no script itself: like the engine, it hands each script to the JSEngine's
 * WebView (JSEngine.evaluate). init binds it to the document (ShadowPDFDocument); appInit keeps the
 * library's init scripts and docOpen hands them over with the document's own scripts (the catalog's
 * /Names /JavaScript). A field event (keystroke, validate, mouse down/up) finds the field's script
 * action in the document's AcroForm (PDFBox, by the field's full name) and hands over the event set
 * up as the init scripts define it (event.value, change, willCommit, target), the script and
 * event.end(); calculateForm does so for the calculation order's fields. Calculations can be
 * switched off. What event.end() sends back (change, value, result code) keeps the default answer.
 * A widget's mouse up is its /AA /U, else its /A where that is JavaScript.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.js.JSEngine;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDAnnotationAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.action.PDFormFieldAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(JSEngine.class)
public class ShadowJSEngine {
    /** Error codes: no document to run scripts for; no such field. */
    public static final int ERR_NO_DOCUMENT = -1006, ERR_NO_FIELD = -1007;

    @RealObject
    private JSEngine real;
    private ShadowPDFDocument document;
    private final StringBuilder initScripts = new StringBuilder();
    private boolean calculationsEnabled = true;

    @Implementation
    protected int init(long docPtr) {
        document = EngineHandles.get(docPtr);
        if (document == null)
            return ERR_NO_DOCUMENT;
        ReflectionHelpers.setField(real, "_handle", EngineHandles.put(this));
        return 0;
    }

    @Implementation
    protected int appInit(String script) {
        initScripts.append(script).append('\n');
        return 0;
    }

    @Implementation
    protected int docOpen() {
        StringBuilder scripts = new StringBuilder(initScripts);
        try {
            PDDocumentNameDictionary names = document.pdf.getDocumentCatalog().getNames();
            PDJavascriptNameTreeNode tree = names == null ? null : names.getJavaScript();
            if (tree != null && tree.getNames() != null)
                for (PDActionJavaScript action : tree.getNames().values())
                    scripts.append(action.getAction()).append('\n');
        } catch (Exception e) {
            // a name tree that can't be read has no scripts to run
        }
        real.evaluate(scripts.toString());
        return 0;
    }

    @Implementation
    protected int fieldKeystroke(PDFFormField field, int selStart, int selEnd, String value, boolean willCommit, String change) {
        return fieldEvent(field, COSName.K, value, change, willCommit);
    }

    @Implementation
    protected int fieldValidate(PDFFormField field) {
        return fieldEvent(field, COSName.V, null, null, true);
    }

    @Implementation
    protected int fieldMouseDown(PDFFormField field, String which) {
        return fieldEvent(field, COSName.D, null, null, false);
    }

    @Implementation
    protected int fieldMouseUp(PDFFormField field, String which) {
        return fieldEvent(field, COSName.U, null, null, false);
    }

    @Implementation
    protected int calculateForm() {
        PDAcroForm form = document.pdf.getDocumentCatalog().getAcroForm();
        if (!calculationsEnabled || form == null)
            return 0;
        StringBuilder scripts = new StringBuilder();
        for (PDField field : form.getCalcOrder()) {
            PDFormFieldAdditionalActions actions = field.getActions();
            String script = script(actions == null ? null : actions.getC());
            if (script != null)
                scripts.append(event(field, null, null, true, script));
        }
        if (scripts.length() > 0)
            real.evaluate(scripts.toString());
        return 0;
    }

    @Implementation
    protected boolean calculationsEnabled() {
        return calculationsEnabled;
    }

    @Implementation
    protected void setCalculationsEnabled(boolean enabled) {
        calculationsEnabled = enabled;
    }

    /** The field's action of that trigger (field actions, else its widgets' mouse actions, or on release their /A) handed over. */
    private int fieldEvent(PDFFormField field, COSName trigger, String value, String change, boolean willCommit) {
        PDAcroForm form = document.pdf.getDocumentCatalog().getAcroForm();
        PDField pdField = form == null ? null : form.getField(field.getFullName());
        if (pdField == null)
            return ERR_NO_FIELD;
        String script = null;
        if (trigger == COSName.K || trigger == COSName.V) {
            PDFormFieldAdditionalActions actions = pdField.getActions();
            if (actions != null)
                script = script(trigger == COSName.K ? actions.getK() : actions.getV());
        } else if (pdField instanceof PDTerminalField) {
            for (PDAnnotationWidget widget : ((PDTerminalField) pdField).getWidgets()) {
                PDAnnotationAdditionalActions actions = widget.getActions();
                if (script == null && actions != null)
                    script = script(trigger == COSName.D ? actions.getD() : actions.getU());
                if (script == null && trigger == COSName.U)
                    script = script(widget.getAction());
            }
        }
        if (script != null)
            real.evaluate(event(pdField, value == null ? pdField.getValueAsString() : value, change, willCommit, script));
        return 0;
    }

    private static String script(PDAction action) {
        return action instanceof PDActionJavaScript ? ((PDActionJavaScript) action).getAction() : null;
    }

    /** The event as glob.js defines it, the script, then event.end(). */
    private static String event(PDField field, String value, String change, boolean willCommit, String script) {
        return "event.rc = true;\nevent.value = " + quote(value == null ? field.getValueAsString() : value)
                + ";\nevent.change = " + quote(change == null ? "" : change)
                + ";\nevent.willCommit = " + willCommit
                + ";\nevent.target = getField(" + quote(field.getFullyQualifiedName()) + ");\n"
                + script + "\n;event.end();\n";
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                quoted.append('\\').append(c);
            else if (c < ' ' || c == '\u2028' || c == '\u2029')
                quoted.append(String.format("\\u%04x", (int) c));
            else
                quoted.append(c);
        }
        return quoted.append('"').toString();
    }
}
