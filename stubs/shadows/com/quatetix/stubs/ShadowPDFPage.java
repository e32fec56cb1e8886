/*
 * Stands in for the PDF engine behind com.fenlerel.pdf.PDFPage: the page of the document's
 * PDDocument (see ShadowPDFDocument). It gives the page's crop box, rotation, user unit and shown
 * size, the matrix from user space to a device rectangle, draws the page with PDFBox's renderer
 * into the pixels loadContent is given, through the matrix given, and fills a PDFText with the
 * page's characters and their quadrilaterals from PDFBox's PDFTextStripper; for reflow, the text
 * where ShadowPDFTextReflowPrint's layout puts it, and that text drawn; the page's PDFBox
 * annotations (count, lookup, add, remove) and their appearance drawn as a layer of their own, and a
 * combo box's drop-down list drawn. The other natives keep Robolectric's default answer (no warning).
 */
package com.quatetix.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenlerel.pdf.PDFCancellationSignal;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFSize;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.PDFTextReflowPrint;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.AnnotationFilter;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;

@Implements(PDFPage.class)
public class ShadowPDFPage {
    /** Error code: no page of that index. */
    public static final int ERR_PAGE_INDEX = -1003;
    /** Error code: PDFBox failed to draw or read the page. */
    public static final int ERR_PAGE_CONTENT = -1004;

    private PDDocument pdf;
    private PDPage page;
    private int pageIndex;

    @Implementation
    protected int init(PDFDocument document) {
        pdf = ((ShadowPDFDocument) Shadow.extract(document)).pdf;
        return 0;
    }

    @Implementation
    protected int openNative(int index) {
        if (pdf == null || index < 0 || index >= pdf.getNumberOfPages())
            return ERR_PAGE_INDEX;
        pageIndex = index;
        page = pdf.getPage(index);
        return 0;
    }

    @Implementation
    protected int getRotation() {
        return ((page.getRotation() % 360) + 360) % 360;
    }

    @Implementation
    protected float getUserUnit() {
        return page.getUserUnit();
    }

    @Implementation
    protected void getCropBox(PDFPoint ll, PDFPoint ur) {
        PDRectangle crop = page.getCropBox();
        ll.set(crop.getLowerLeftX(), crop.getLowerLeftY());
        ur.set(crop.getUpperRightX(), crop.getUpperRightY());
    }

    @Implementation
    protected PDFSize getContentSize() {
        PDRectangle crop = page.getCropBox();
        return getRotation() % 180 == 0 ? new PDFSize(crop.getWidth(), crop.getHeight())
                : new PDFSize(crop.getHeight(), crop.getWidth());
    }

    /** User space to the rectangle at (x, y), w by h, y down, the page turned by its rotation. */
    @Implementation
    protected int makeTransformMappingContentToRect(PDFMatrix m, float x, float y, float w, float h) {
        PDRectangle crop = page.getCropBox();
        float llx = crop.getLowerLeftX(), lly = crop.getLowerLeftY();
        float urx = crop.getUpperRightX(), ury = crop.getUpperRightY();
        int rotation = getRotation();
        float sx = w / (rotation % 180 == 0 ? crop.getWidth() : crop.getHeight());
        float sy = h / (rotation % 180 == 0 ? crop.getHeight() : crop.getWidth());
        switch (rotation) {
            case 90:
                set(m, 0, sy, sx, 0, x - lly * sx, y - llx * sy);
                break;
            case 180:
                set(m, -sx, 0, 0, sy, x + urx * sx, y - lly * sy);
                break;
            case 270:
                set(m, 0, -sy, -sx, 0, x + ury * sx, y + urx * sy);
                break;
            default:
                set(m, sx, 0, 0, -sy, x - llx * sx, y + ury * sy);
        }
        return 0;
    }

    private static void set(PDFMatrix m, float a, float b, float c, float d, float e, float f) {
        m.a = a; m.b = b; m.c = c; m.d = d; m.e = e; m.f = f;
    }

    @Implementation
    protected int loadContent(PDFMatrix m, int[] pixels, int stride, PDFText text, int flags) {
        try {
            if (pixels != null && (flags & 4) != 0)
                render(m, pixels, stride);
            if (pixels != null && (flags & 2) != 0)
                renderAnnotations(m, pixels, stride, null);
            if (text != null && (flags & 1) != 0)
                loadText((ShadowPDFText) Shadow.extract(text));
            return 0;
        } catch (IOException e) {
            return ERR_PAGE_CONTENT;
        }
    }

    /** PDFBox draws the page on white; the matrix given replaces its own mapping to the device. */
    private void render(PDFMatrix m, int[] pixels, int stride) throws IOException {
        int height = pixels.length / stride;
        BufferedImage image = new BufferedImage(stride, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(Color.WHITE);
        g.clearRect(0, 0, stride, height);
        toDevice(g, m);
        PDFRenderer renderer = new PDFRenderer(pdf);
        // the annotations are a layer of their own (flag 2)
        renderer.setAnnotationsFilter(annotation -> false);
        renderer.renderPageToGraphics(pageIndex, g, 1f);
        g.dispose();
        image.getRGB(0, 0, stride, height, pixels, 0, stride);
    }

    /** Maps the page as PDFBox draws it (1 pixel a point, turned) through m instead. */
    private void toDevice(Graphics2D g, PDFMatrix m) throws IOException {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // PDFBox maps user space to the turned crop box at 1 pixel a point; undo that, then apply m
        PDFSize size = getContentSize();
        PDFMatrix own = new PDFMatrix();
        makeTransformMappingContentToRect(own, 0, 0, size.width, size.height);
        AffineTransform toDevice = new AffineTransform(m.a, m.b, m.c, m.d, m.e, m.f);
        try {
            toDevice.concatenate(new AffineTransform(own.a, own.b, own.c, own.d, own.e, own.f).createInverse());
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            throw new IOException(e);
        }
        g.transform(toDevice);
    }

    /** The page's words in reading order, a space between words and a newline after each line. */
    private void loadText(final ShadowPDFText out) throws IOException {
        final PDRectangle crop = page.getCropBox();
        out.clear();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String string, List<TextPosition> positions) {
                for (TextPosition tp : positions) {
                    String unicode = tp.getUnicode();
                    float[] quad = quad(tp, crop);
                    for (int i = 0; i < unicode.length(); i++)
                        out.add(unicode.charAt(i), quad);
                }
            }

            @Override
            protected void writeWordSeparator() {
                out.add(' ', null);
            }

            @Override
            protected void writeLineSeparator() {
                out.add('\n', null);
            }
        };
        stripper.setSortByPosition(true);
        stripper.setStartPage(pageIndex + 1);
        stripper.setEndPage(pageIndex + 1);
        stripper.writeText(pdf, Writer.nullWriter());
        out.fillSeparatorQuads();
    }

    /** The glyph's box in user space: along its baseline, its height above, a quarter below. */
    private static float[] quad(TextPosition tp, PDRectangle crop) {
        Matrix tm = tp.getTextMatrix();
        float ox = tm.getTranslateX() + crop.getLowerLeftX();
        float oy = tm.getTranslateY() + crop.getLowerLeftY();
        float ux = tm.getValue(0, 0), uy = tm.getValue(0, 1);
        float len = (float) Math.hypot(ux, uy);
        ux /= len;
        uy /= len;
        float nx = -uy, ny = ux;
        float w = tp.getWidthDirAdj(), up = tp.getHeightDir(), down = up / 4;
        return new float[] {
            ox - nx * down, oy - ny * down,
            ox + nx * up, oy + ny * up,
            ox + ux * w + nx * up, oy + uy * w + ny * up,
            ox + ux * w - nx * down, oy + uy * w - ny * down };
    }

    /**
     * The page's text as laid out for reflow, in the print's pixels (y down): the same characters,
     * a separator that breaks the reflowed line is a newline, the others spaces.
     */
    @Implementation
    protected void loadReflowText(PDFTextReflowPrint reflowPrint, PDFText source, PDFText out, PDFCancellationSignal cancel) {
        ShadowPDFTextReflowPrint print = Shadow.extract(reflowPrint);
        String chars = ((ShadowPDFText) Shadow.extract(source)).chars.toString();
        HashSet<Integer> lineStarts = new HashSet<>();
        for (int line = 1; line < print.getLinesCount(); line++)
            lineStarts.add(print.getLineStart(line));
        ShadowPDFText text = Shadow.extract(out);
        text.clear();
        for (int i = 0; i < chars.length(); i++) {
            float[] box = print.boxes.get(i);
            if (box == null) {
                text.add(lineStarts.contains(i + 1) ? '\n' : ' ', null);
                continue;
            }
            float left = box[0], top = box[1], right = box[0] + box[2], bottom = box[1] + box[3];
            text.add(chars.charAt(i), new float[] { left, bottom, left, top, right, top, right, bottom });
        }
        text.fillSeparatorQuads();
    }

    /** The strip of the reflowed page from y down, w by h: its characters in a plain font. */
    @Implementation
    protected Bitmap printReflow(PDFTextReflowPrint reflowPrint, PDFText source, int w, int h, int y, PDFCancellationSignal cancel) {
        if (w <= 0 || h <= 0)
            return null;
        ShadowPDFTextReflowPrint print = Shadow.extract(reflowPrint);
        String chars = ((ShadowPDFText) Shadow.extract(source)).chars.toString();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(0, -y);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF000000);
        int i = 0;
        while (i < chars.length()) {
            float[] box = print.boxes.get(i);
            int end = i + 1;
            if (box == null) {
                i = end;
                continue;
            }
            // a word: the characters up to the next separator, on one line
            float width = box[2], height = box[3];
            while (end < chars.length() && print.boxes.get(end) != null && print.boxes.get(end)[1] == box[1]) {
                width += print.boxes.get(end)[2];
                height = Math.max(height, print.boxes.get(end)[3]);
                end++;
            }
            if (box[1] <= y + h && box[1] + height >= y) {
                // the box is the glyph's height above the baseline and a quarter of it below; the
                // word is drawn as wide as its box
                String word = chars.substring(i, end);
                float size = height / 1.25f;
                paint.setTextSize(size);
                paint.setTextScaleX(1);
                float measured = paint.measureText(word);
                if (measured > 0)
                    paint.setTextScaleX(width / measured);
                canvas.drawText(word, box[0], box[1] + size, paint);
            }
            i = end;
        }
        return bitmap;
    }

    // Annotations (see ShadowAnnotation): the PDFBox annotations of the page.

    /** Error code: the annotation kind is not one the stand-in makes, or PDFBox failed to read it. */
    public static final int ERR_ANNOTATION = -1005;

    private List<PDAnnotation> annotations() {
        try {
            return page.getAnnotations();
        } catch (IOException e) {
            throw new PDFError(ERR_ANNOTATION);
        }
    }

    /** The page's annotations (widgets, whose fields the form holds, count among them). */
    @Implementation
    protected int getAnnotationsCount() {
        return page == null ? 0 : annotations().size();
    }

    @Implementation
    protected Annotation getAnnotation(int index) {
        return PdfBoxObjects.of(pdf).annotation(annotations().get(index), page);
    }

    @Implementation
    protected Annotation getAnnotationById(PDFObjectIdentifier id) {
        PdfBoxObjects objects = PdfBoxObjects.of(pdf);
        for (PDAnnotation annot : annotations())
            if (objects.number(annot.getCOSObject()) == id.getObject())
                return objects.annotation(annot, page);
        return null;
    }

    /** A new annotation of the class over the box, printed, drawn by PDFBox. */
    @Implementation
    protected Annotation addAnnotation(Class<? extends Annotation> annotationClass, PDFPoint ll, PDFPoint ur) {
        Class<?> kind = PdfBoxObjects.pdfBoxClass(annotationClass);
        if (kind == null)
            throw new PDFError(ERR_ANNOTATION);
        PDAnnotation annot;
        try {
            annot = (PDAnnotation) kind.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new PDFError(ERR_ANNOTATION);
        }
        annot.setRectangle(new PDRectangle(Math.min(ll.x, ur.x), Math.min(ll.y, ur.y), Math.abs(ur.x - ll.x), Math.abs(ur.y - ll.y)));
        annot.setPage(page);
        annot.setPrinted(true);
        annot.setAnnotationName(java.util.UUID.randomUUID().toString());
        if (annot instanceof PDAnnotationLine)
            ((PDAnnotationLine) annot).setLine(new float[] {ll.x, ll.y, ur.x, ur.y});
        if (annot instanceof PDAnnotationText)
            ((PDAnnotationText) annot).setName(PDAnnotationText.NAME_NOTE);
        if (annot instanceof PDAnnotationFreeText)
            ((PDAnnotationFreeText) annot).setDefaultAppearance("/Helv 12 Tf 0 g");
        List<PDAnnotation> list = annotations();
        list.add(annot);
        page.setAnnotations(list);
        Annotation wrapper = PdfBoxObjects.of(pdf).annotation(annot, page);
        ((ShadowAnnotation) Shadow.extract(wrapper)).rebuildAppearance();
        return wrapper;
    }

    @Implementation
    protected void removeAnnotation(Annotation annotation) {
        ShadowAnnotation shadow = Shadow.extract(annotation);
        List<PDAnnotation> list = annotations();
        list.removeIf(a -> a.getCOSObject() == shadow.annot.getCOSObject());
        page.setAnnotations(list);
    }

    /** The annotation alone on transparent pixels, through m. */
    @Implementation
    protected Bitmap loadAnnotationBitmap(Annotation annotation, PDFMatrix m, int width, int height,
            Annotation.AppearanceMode mode, PDFText text) {
        if (width <= 0 || height <= 0)
            return null;
        int[] pixels = new int[width * height];
        final COSDictionary target = ((ShadowAnnotation) Shadow.extract(annotation)).annot.getCOSObject();
        try {
            renderAnnotations(m, pixels, width, a -> a.getCOSObject() == target);
        } catch (IOException e) {
            throw new PDFError(ERR_PAGE_CONTENT);
        }
        if (text != null && annotation instanceof WidgetAnnotation)
            ((ShadowWidgetAnnotation) Shadow.extract(annotation)).listLines(m, (ShadowPDFText) Shadow.extract(text));
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The page's annotations (those the filter takes) over the pixels given. */
    private void renderAnnotations(PDFMatrix m, int[] pixels, int stride, AnnotationFilter filter) throws IOException {
        if (getAnnotationsCount() == 0)
            return;
        int height = pixels.length / stride;
        // PDFBox clears what it draws on: the annotations go on a clear layer laid over the pixels
        BufferedImage layer = new BufferedImage(stride, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = layer.createGraphics();
        g.setBackground(new Color(0, 0, 0, 0));
        toDevice(g, m);
        PdfBoxObjects.of(pdf).drawAnnotations(page, g, filter != null ? filter : a -> !a.isHidden());
        g.dispose();
        BufferedImage image = new BufferedImage(stride, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, stride, height, pixels, 0, stride);
        g = image.createGraphics();
        g.drawImage(layer, 0, 0, null);
        g.dispose();
        image.getRGB(0, 0, stride, height, pixels, 0, stride);
    }

    /** A combo box's drop-down list (see ShadowWidgetAnnotation.drawList). */
    @Implementation
    protected Bitmap loadWidgetScrollableContentBitmap(WidgetAnnotation widget, PDFMatrix m, int width, int height,
            float originX, float originY, int backgroundRGB, PDFText text) {
        if (width <= 0 || height <= 0 || widget.getScrollableContent() == null)
            return null;
        return ((ShadowWidgetAnnotation) Shadow.extract(widget)).drawList(m, width, height,
                text != null ? (ShadowPDFText) Shadow.extract(text) : null);
    }
}
