/*
 * Part of the PDF engine stand-in (see ShadowAnnotation): a widget is a PDFBox widget annotation
 * and the form field (PDAcroForm) it belongs to: its field, appearance characteristics (/MK),
 * font size (/DA), actions, and its list or combo box options as lines of text for hit testing.
 */
package com.quatetix.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.actions.PDFAction;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.annotation.WidgetScrollableContent;
import com.fenlerel.pdf.form.PDFFormField;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WidgetAnnotation.class)
public class ShadowWidgetAnnotation extends ShadowAnnotation {
    @RealObject
    private WidgetAnnotation real;
    /** The height of a list box's line, in font sizes (PDFBox's Helvetica box). */
    static final float LINE_HEIGHT = 1.154f;

    PDField field() {
        return ShadowPDFFormField.fieldOf(objects, (PDAnnotationWidget) annot);
    }

    @Override
    void rebuildAppearance() {
        PDField field = field();
        try {
            if (field instanceof PDChoice)
                ShadowPDFChoiceField.setValues((PDChoice) field, ((PDChoice) field).getValue());
            else if (field instanceof PDVariableText)
                field.setValue(field.getValueAsString());
        } catch (IOException | IllegalArgumentException e) {
            // the value stays as it was drawn
        }
    }

    @Implementation
    protected PDFFormField getField() {
        return ShadowPDFFormField.wrap(objects, field());
    }

    @Implementation
    protected boolean isComboBox() {
        return field() instanceof PDComboBox;
    }

    @Implementation
    protected boolean isEditableComboBox() {
        return field() instanceof PDComboBox && ((PDComboBox) field()).isEdit();
    }

    @Implementation
    protected boolean isPushButton() {
        return field() instanceof PDPushButton;
    }

    @Implementation
    protected boolean isBoxChecked() {
        return field() instanceof PDCheckBox && ((PDCheckBox) field()).isChecked();
    }

    @Implementation
    protected int getRotation() {
        COSDictionary mk = annot.getCOSObject().getCOSDictionary(COSName.MK);
        return mk != null ? mk.getInt(COSName.R, 0) : 0;
    }

    private int color(COSName name, int otherwise) {
        COSDictionary mk = annot.getCOSObject().getCOSDictionary(COSName.MK);
        COSArray c = mk != null ? mk.getCOSArray(name) : null;
        if (c == null || c.size() == 0)
            return otherwise;
        float[] v = c.toFloatArray();
        if (v.length == 1)
            v = new float[] {v[0], v[0], v[0]};
        if (v.length != 3)
            return otherwise;
        return 0xFF000000 | Math.round(v[0] * 255) << 16 | Math.round(v[1] * 255) << 8 | Math.round(v[2] * 255);
    }

    @Implementation
    protected int getBgrColor() {
        return color(COSName.BG, 0);
    }

    @Implementation
    protected int getBorderColor() {
        return color(COSName.BC, 0xFF000000);
    }

    @Implementation
    protected float getFontSize() {
        String da = field() instanceof PDVariableText ? ((PDVariableText) field()).getDefaultAppearance() : null;
        Matcher m = da != null ? Pattern.compile("([0-9.]+)\\s+Tf").matcher(da) : null;
        float size = m != null && m.find() ? Float.parseFloat(m.group(1)) : 0;
        return size > 0 ? size : 12;
    }

    @Implementation
    protected int getMaxLen() {
        return field() instanceof PDTextField ? ((PDTextField) field()).getMaxLen() : -1;
    }

    @Implementation
    protected int getFirstSelectedChoice() {
        if (!(field() instanceof PDChoice))
            return -1;
        PDChoice choice = (PDChoice) field();
        List<String> values = choice.getValue();
        return values.isEmpty() ? -1 : choice.getOptionsDisplayValues().indexOf(values.get(0));
    }

    /** The box inside the border, where the value is drawn. */
    @Implementation
    protected void getContentBoxNative(PDFRect rect) {
        PDRectangle r = annot.getRectangle();
        float inset = getBorderWidth();
        setRect(rect, r.getLowerLeftX() + inset, r.getLowerLeftY() + inset, r.getUpperRightX() - inset, r.getUpperRightY() - inset);
    }

    /** A combo box's drop-down list; other widgets have none here. */
    @Implementation
    protected WidgetScrollableContent getScrollableContentNative() {
        if (!(field() instanceof PDComboBox))
            return null;
        try {
            Constructor<WidgetScrollableContent> constructor = WidgetScrollableContent.class.getDeclaredConstructor(WidgetAnnotation.class);
            constructor.setAccessible(true);
            return constructor.newInstance(real);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The drop-down list's options from its scroll on, through m's scale, on white; the chosen one marked. */
    Bitmap drawList(PDFMatrix m, int width, int height, ShadowPDFText out) {
        ShadowWidgetScrollableContent list = Shadow.extract(real.getScrollableContent());
        float scale = (float) Math.hypot(m.a, m.b), line = list.lineHeight() * scale;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(getFontSize() * scale);
        if (out != null)
            out.clear();
        List<String> options = ((PDChoice) field()).getOptionsDisplayValues();
        int chosen = getFirstSelectedChoice();
        for (int i = 0; i < options.size(); i++) {
            float top = i * line - list.getScrollY() * scale;
            if (i == chosen) {
                paint.setColor(0xFF3060C0);
                canvas.drawRect(0, top, width, top + line, paint);
            }
            paint.setColor(i == chosen ? 0xFFFFFFFF : 0xFF000000);
            canvas.drawText(options.get(i), 2 * scale, top + line * 0.8f, paint);
            float[] quad = {0, top + line, 0, top, width, top, width, top + line};
            if (out != null) {
                for (char c : options.get(i).toCharArray())
                    out.add(c, quad);
                out.add('\n', quad);
            }
        }
        if (out != null)
            out.fillSeparatorQuads();
        return bitmap;
    }

    @Implementation
    protected int reloadFieldValueNative() {
        rebuildAppearance();
        return 0;
    }

    @Implementation
    protected PDFAction getAction() {
        return ShadowPDFActionGoTo.wrap(objects, annot.getCOSObject().getCOSDictionary(COSName.A));
    }

    @Implementation
    protected PDFAction getActionDown() {
        COSDictionary aa = annot.getCOSObject().getCOSDictionary(COSName.AA);
        return aa != null ? ShadowPDFActionGoTo.wrap(objects, aa.getCOSDictionary(COSName.D)) : null;
    }

    @Implementation
    protected PDFAction getActionUp() {
        COSDictionary aa = annot.getCOSObject().getCOSDictionary(COSName.AA);
        return aa != null ? ShadowPDFActionGoTo.wrap(objects, aa.getCOSDictionary(COSName.U)) : null;
    }

    /**
     * A list box's options as lines of text, one under the other from the top of its box, or a one-line
     * text field's value (valueLine), through m.
     */
    void listLines(PDFMatrix m, ShadowPDFText out) {
        out.clear();
        PDFRect box = new PDFRect();
        getContentBoxNative(box);
        if (field() instanceof PDTextField && !((PDTextField) field()).isMultiline())
            valueLine(m, box, out);
        float lineHeight = LINE_HEIGHT * getFontSize();
        float top = box.top();
        if (field() instanceof PDListBox) {
            for (String option : ((PDListBox) field()).getOptionsDisplayValues()) {
                float[] quad = quad(m, box.left(), top - lineHeight, box.right(), top);
                for (char c : option.toCharArray())
                    out.add(c, quad);
                out.add('\n', quad);
                top -= lineHeight;
            }
        }
        out.fillSeparatorQuads();
    }

    /**
     * A text field's value where PDFBox draws it: from the padding on, moved by half (/Q 1) or all (/Q 2) of the room
     * the value leaves, each character as wide as its font (/DA) makes it.
     */
    private void valueLine(PDFMatrix m, PDFRect box, ShadowPDFText out) {
        PDTextField field = (PDTextField) field();
        float padding = 2 * Math.max(1, getBorderWidth());
        try {
            Matcher da = Pattern.compile("/(\\S+)\\s+[0-9.]+\\s+Tf").matcher(field.getDefaultAppearance());
            PDFont font = da.find() ? field.getAcroForm().getDefaultResources().getFont(COSName.getPDFName(da.group(1))) : null;
            if (font == null)
                return; // no font: no places to give
            float room = annot.getRectangle().getWidth() - 2 * padding - font.getStringWidth(field.getValue()) / 1000 * getFontSize();
            int quadding = annot.getCOSObject().getInt(COSName.Q, field.getQ());
            float x = annot.getRectangle().getLowerLeftX() + padding + (room <= 0 ? 0 : quadding == 1 ? room / 2 : quadding == 2 ? room : 0);
            for (char c : field.getValue().toCharArray()) {
                float width = font.getStringWidth(String.valueOf(c)) / 1000 * getFontSize();
                out.add(c, quad(m, x, box.bottom(), x + width, box.top()));
                x += width;
            }
        } catch (IOException | IllegalArgumentException e) {
            out.clear(); // the font's widths can't be read, or it lacks a character: no places to give
        }
    }

    /** The box from left, bottom to right, top through m, as a character's quadrilateral. */
    private static float[] quad(PDFMatrix m, float left, float bottom, float right, float top) {
        float[] quad = {left, bottom, left, top, right, top, right, bottom};
        for (int i = 0; i < quad.length; i += 2) {
            float x = quad[i], y = quad[i + 1];
            quad[i] = m.a * x + m.c * y + m.e;
            quad[i + 1] = m.b * x + m.d * y + m.f;
        }
        return quad;
    }
}
