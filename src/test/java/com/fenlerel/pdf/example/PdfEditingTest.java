package com.fenlerel.pdf.example;

import static com.fenlerel.pdf.example.PdfViewerTest.click;
import static com.fenlerel.pdf.example.PdfViewerTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.CircleAnnotation;
import com.fenlerel.pdf.annotation.FileAttachmentAnnotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.annotation.InkAnnotation;
import com.fenlerel.pdf.annotation.LineAnnotation;
import com.fenlerel.pdf.annotation.SoundAnnotation;
import com.fenlerel.pdf.annotation.SquareAnnotation;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.ui.content.ContentView;
import com.fenlerel.pdf.annotation.TextAnnotation;
import com.fenlerel.pdf.ui.AudioIndicatorView;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.VisiblePage;

import com.fenlerel.pdf.form.PDFButtonField;
import com.fenlerel.pdf.form.PDFChoiceField;
import com.fenlerel.pdf.form.PDFForm;
import com.fenlerel.pdf.form.PDFTextFormField;
import com.fenlerel.pdf.annotation.MarkupAnnotation;
import com.fenlerel.pdf.ui.annotation.AnnotationView;
import com.fenlerel.pdf.ui.annotation.WidgetScrollableContentView;
import com.fenlerel.pdf.ui.annotation.editor.FormEditor;
import com.fenlerel.pdf.ui.annotation.editor.SquareResizeEditor;

import java.io.File;
import java.util.Arrays;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionResetForm;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** Editing through the example host: annotations added, changed and removed as a user does. */
@RunWith(RobolectricTestRunner.class)
public class PdfEditingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PdfViewerActivity activity;
    private PDFView view;

    private void open() throws Exception {
        File file = folder.newFile("blank.pdf");
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage(PDRectangle.LETTER));
            pdf.save(file);
        }
        open(file);
    }

    private void open(File file) throws Exception {
        // The file comes in as an ACTION_VIEW intent, as from another app; setup runs the activity
        // through to resumed.
        activity = Robolectric.buildActivity(PdfViewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        click(activity, "Edit");
        view = activity.getPDFView();
        // Taps before page 0 has a finished bitmap would land before the page is laid out.
        settle(() -> page() != null && page().getBitmap() != null && !page().isLoadingBitmap());
    }

    private VisiblePage page() {
        return view.getVisiblePageByPageNumber(0);
    }

    private Bitmap screenOf() {
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        return screen;
    }

    /** Runs the main looper and draws the screen until done holds. */
    private Bitmap settle(BooleanSupplier done) throws Exception {
        return PdfViewerTest.settle(activity, done);
    }

    /** A finger on the PDFView at its own coordinates, from the window down. */
    private void touch(int action, float x, float y, long downTime) {
        touch(view, action, x, y, downTime);
    }

    private void touch(View target, int action, float x, float y, long downTime) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // MotionEvent coordinates are taken as window coordinates, so view-local x, y are offset
        // by the target's place in the window before the decor view routes the event.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x + at[0], y + at[1], 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Pairs of x, y: the first is the finger down, the last the finger up, any between are moves;
     * all share one downTime so they form one gesture. A single pair is a tap.
     */
    private void drag(float... xy) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1], down);
        for (int i = 2; i < xy.length; i += 2)
            touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], down);
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void tap(float x, float y) throws Exception {
        drag(x, y);
        // Longer than Android's default double-tap timeout of 300 ms, so the next tap starts a new
        // gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Taps the middle of a box of the page given in user space. */
    private void tapAt(float x, float y, float w, float h) throws Exception {
        // The centre is taken in user space and then mapped to view pixels.
        PDFPoint p = new PDFPoint(x + w / 2, y + h / 2);
        page().userToDevicePoint(p);
        tap(p.x, p.y);
    }

    /** The annotation's box on the view. */
    private PDFRect onView(Annotation annotation) {
        PDFRect box = annotation.getBoundingBox(0);
        box.convert(page().makeTransformMatrix());
        return box;
    }

    /** Pixels of the annotations' red (the default colour) in a box of the view. */
    private int redPixels(Bitmap screen, PDFRect box) {
        return pixels(screen, box, p -> Color.red(p) > 180 && Color.green(p) < 100 && Color.blue(p) < 100);
    }

    /** The pixels in a box of the view that are counted. */
    private int pixels(Bitmap screen, PDFRect box, IntPredicate counted) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int count = 0;
        // After the page transform top can be below bottom on screen, so rows run from the smaller
        // to the larger.
        for (int y = (int) Math.min(box.top(), box.bottom()); y <= Math.max(box.top(), box.bottom()); y++)
            for (int x = (int) box.left(); x <= box.right(); x++) {
                if (counted.test(screen.getPixel(x + at[0], y + at[1])))
                    count++;
            }
        return count;
    }

    private Annotation last() {
        // The newest annotation is the last in the page's list.
        return page().page().getAnnotation(page().page().getAnnotationsCount() - 1);
    }

    /** Whether the page comes to show at least min red pixels in the box. */
    private boolean drawn(PDFRect box, int min) throws Exception {
        Bitmap[] screen = new Bitmap[1];
        // Rendering is asynchronous, so the screen is redrawn for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        do {
            screen[0] = settle(() -> true);
        } while (redPixels(screen[0], box) < min && System.currentTimeMillis() < end);
        // Counted again on the last screen, so a timeout gives false.
        return redPixels(screen[0], box) >= min;
    }

    @Test
    public void addsEachKindOfAnnotationWhereItIsPut() throws Exception {
        open();
        click(activity, "Square");
        // From (20, 20) through (60, 50) to (100, 80): the box should span 20 to 100 on the view,
        // within 3 pixels.
        drag(20, 20, 60, 50, 100, 80);
        // The new shape stays in its editor until Done.
        assertEquals(BasePDFView.EditorState.CREATED_ANNOTATION, view.getEditorState());
        click(activity, "Done");
        Annotation square = last();
        assertTrue(square instanceof SquareAnnotation);
        PDFRect box = onView(square);
        assertEquals(20, box.left(), 3);
        assertEquals(100, box.right(), 3);
        assertTrue("the square is drawn", drawn(box, 100));

        click(activity, "Circle");
        drag(150, 20, 200, 60, 230, 90);
        click(activity, "Done");
        assertTrue(last() instanceof CircleAnnotation);
        assertTrue("the circle is drawn", drawn(onView(last()), 50));

        click(activity, "Line");
        drag(20, 120, 80, 130, 150, 160);
        click(activity, "Done");
        LineAnnotation line = (LineAnnotation) last();
        PDFPoint end = line.getPoint2();
        // The point is kept in user space; mapped back it should sit at the drag's end (150, 160).
        page().userToDevicePoint(end);
        assertEquals(150, end.x, 2);
        assertEquals(160, end.y, 2);

        click(activity, "Ink");
        drag(180, 120, 210, 150, 240, 120, 270, 150);
        click(activity, "Done");
        assertTrue(last() instanceof InkAnnotation);
        assertTrue("the stroke is drawn", drawn(onView(last()), 20));

        int count = page().page().getAnnotationsCount();
        click(activity, "Note");
        tap(280, 30);
        click(activity, "Done");
        assertTrue(last() instanceof TextAnnotation);
        assertEquals(count + 1, page().page().getAnnotationsCount());

        click(activity, "Text");
        tap(20, 200);
        FreeTextAnnotation text = (FreeTextAnnotation) view.getAnnotationEditor().getAnnotation();
        // Typed through the input connection, as a soft keyboard would.
        view.getAnnotationEditor().getAnnotationView().onCreateInputConnection(new EditorInfo()).commitText("seven zebras\nsecond line", 1);
        // Ctrl+V with nothing on the clipboard pastes nothing
        view.getAnnotationEditor().getAnnotationView().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, 0, KeyEvent.META_CTRL_ON));
        click(activity, "Done");
        assertEquals("seven zebras\nsecond line", text.getContents());
        assertEquals(count + 2, page().page().getAnnotationsCount());
        // both lines show whole: dark letters in the lower half of the box, inside its border
        assertTrue(drawn(onView(text), 20));
        box = onView(text);
        // Twice the border width in user units, scaled to pixels.
        float border = 2 * text.getBorderWidth() * page().getContentToDeviceScale();
        // The lower half of the box on screen, inset by the border, holds the second line.
        box = new PDFRect(box.left() + border, (box.top() + box.bottom()) / 2, box.right() - border, Math.max(box.top(), box.bottom()) - border);
        // The text is dark, so a low red channel separates it from the white box.
        assertTrue(pixels(settle(() -> true), box, p -> Color.red(p) < 150) > 30);

        // an empty text box and a shape too small to see are taken off again
        click(activity, "Text");
        tap(150, 200);
        click(activity, "Done");
        click(activity, "Square");
        // Ends one pixel from the start, so the square has almost no size; together with the empty
        // text box nothing is added past count + 2.
        drag(250, 200, 290, 200, 251, 200);
        assertNull(view.getAnnotationEditor());
        assertEquals(count + 2, page().page().getAnnotationsCount());
    }

    /** A form: a centred text field, a list box, a check box, a combo box (L by default), a button that resets the four, one to page 2. */
    private File writeForm() throws Exception {
        File file = folder.newFile("form.pdf");
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            pdf.addPage(page);
            pdf.addPage(new PDPage(PDRectangle.LETTER));
            PDAcroForm form = new PDAcroForm(pdf);
            pdf.getDocumentCatalog().setAcroForm(form);
            PDResources resources = new PDResources();
            // Registers Helvetica under HELV, the name the default appearance below uses as /Helv.
            resources.put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            form.setDefaultResources(resources);
            form.setDefaultAppearance("/Helv 12 Tf 0 g");
            PDTextField name = new PDTextField(form);
            PDListBox colour = new PDListBox(form);
            colour.setOptions(Arrays.asList("Red", "Green", "Blue"));
            PDCheckBox agree = new PDCheckBox(form);
            PDPushButton reset = new PDPushButton(form);
            PDPushButton next = new PDPushButton(form);
            PDComboBox size = new PDComboBox(form);
            size.setOptions(Arrays.asList("S", "M", "L"));
            size.setDefaultValue("L");
            PDTextField place = new PDTextField(form);
            PDField[] fields = {name, colour, agree, reset, next, size, place};
            String[] names = {"name", "colour", "agree", "reset", "next", "size", "place"};
            // Each box is x, y, width, height in user space; the tapAt calls below use the same
            // numbers.
            float[][] boxes = {{50, 740, 200, 20}, {50, 640, 150, 60}, {50, 600, 20, 20}, {50, 550, 80, 25}, {150, 550, 80, 25},
                {300, 700, 80, 20}, {300, 640, 200, 20}};
            for (int i = 0; i < fields.length; i++) {
                fields[i].setPartialName(names[i]);
                PDAnnotationWidget widget = fields[i].getWidgets().get(0);
                widget.setRectangle(new PDRectangle(boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3]));
                // The widget has to be in the page's annotations too, or the viewer finds no field
                // on the page.
                widget.setPage(page);
                widget.setPrinted(true);
                page.getAnnotations().add(widget);
                form.getFields().add(fields[i]);
            }
            PDAppearanceDictionary box = new PDAppearanceDictionary();
            COSDictionary states = new COSDictionary();
            // The check box draws a filled square when Yes and an outline when Off.
            for (String state : new String[] {"Yes", "Off"}) {
                PDAppearanceStream stream = new PDAppearanceStream(pdf);
                stream.setBBox(new PDRectangle(20, 20));
                try (PDPageContentStream content = new PDPageContentStream(pdf, stream)) {
                    content.addRect(2, 2, 16, 16);
                    if (state.equals("Yes"))
                        content.fill();
                    else
                        content.stroke();
                }
                states.setItem(state, stream);
            }
            box.getCOSObject().setItem(COSName.N, states);
            agree.getWidgets().get(0).setAppearance(box);
            agree.getWidgets().get(0).setAppearanceState("Off");
            COSArray resetFields = new COSArray();
            // The reset names the text field, list box, check box and size; place and the two
            // buttons keep their state.
            for (int i = 0; i < 3; i++)
                resetFields.add(new COSString(names[i]));
            resetFields.add(new COSString("size"));
            PDActionResetForm action = new PDActionResetForm();
            action.setFields(resetFields);
            reset.getWidgets().get(0).setAction(action);
            PDPageFitDestination second = new PDPageFitDestination();
            second.setPage(pdf.getPage(1));
            PDActionGoTo goTo = new PDActionGoTo();
            goTo.setDestination(second);
            next.getWidgets().get(0).setAction(goTo);
            // Q of 1 centres the text.
            name.setQ(1);
            name.setValue("");
            // Written straight into the dictionary rather than through setValue, so no appearance
            // is built from Helvetica for this value.
            place.getCOSObject().setString(COSName.V, "Łódź Ωmega"); // filled elsewhere: characters Helvetica lacks
            pdf.save(file);
        }
        return file;
    }

    @Test
    public void fillsAFormAndResetsIt() throws Exception {
        open(writeForm());
        PDFForm form = activity.getDocument().getForm();
        PDFTextFormField name = (PDFTextFormField) form.getField("name");
        PDFChoiceField colour = (PDFChoiceField) form.getField("colour");
        PDFButtonField agree = (PDFButtonField) form.getField("agree");

        tapAt(50, 740, 200, 20);
        assertTrue(view.getAnnotationEditor() instanceof FormEditor);
        view.getAnnotationEditor().getAnnotationView().onCreateInputConnection(new EditorInfo()).commitText("Ada Lovelace", 1);
        // A tap away from the fields ends editing and commits the text.
        tap(280, 220);
        assertNull(view.getAnnotationEditor());
        assertEquals("Ada Lovelace", name.getValue());

        // one tap on the L of the closed field (Helvetica 12, centred between 2-point paddings) opens it with the caret before the L
        PDType1Font helvetica = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        // Field width 200 less 2 points of padding each side is 196; Helvetica widths are per 1000
        // units of font size, hence / 1000 * 12. Centred text starts at 52 + room / 2, and the
        // width of "Ada " brings the tap to the L.
        float room = 196 - helvetica.getStringWidth("Ada Lovelace") / 1000 * 12;
        tapAt(52 + room / 2 + helvetica.getStringWidth("Ada ") / 1000 * 12, 740, 2, 20);
        view.getAnnotationEditor().getAnnotationView().onCreateInputConnection(new EditorInfo()).commitText("King ", 1);
        tap(280, 220);
        assertNull(view.getAnnotationEditor());
        assertEquals("Ada King Lovelace", name.getValue());

        // a field whose value Helvetica lacks opens; a letter the engine can't set is reported and leaves the value
        tapAt(300, 640, 200, 20);
        AnnotationView place = view.getAnnotationEditor().getAnnotationView();
        // Waits for the rendering to end either way, then requires that it succeeded.
        settle(() -> place.getBitmapRequestState() == AnnotationView.EBitmapRequestsState.COMPLETE
                || place.getBitmapRequestState() == AnnotationView.EBitmapRequestsState.FAILED);
        assertEquals(AnnotationView.EBitmapRequestsState.COMPLETE, place.getBitmapRequestState());
        place.onCreateInputConnection(new EditorInfo()).commitText("z", 1);
        // The engine's refusal shows as a toast with its code, and the field keeps its old value.
        assertEquals("Error (-1020)", ShadowToast.getTextOfLatestToast());
        assertEquals("Łódź Ωmega", ((PDFTextFormField) form.getField("place")).getValue());
        tap(280, 220);

        // the list box opens on a tap, the second tap picks the line under it
        tapAt(50, 640, 150, 60);
        float lineHeight = 12 * 1.154f;
        // From the top at 700, 1 point down and 1.5 line heights more is the middle of the second
        // line, Green.
        tapAt(60, 640 + 60 - 1 - 1.5f * lineHeight, 1, 1);
        tap(280, 220);
        assertEquals("Green", colour.getExportValue()[0]);

        // the combo box opens with its list below it; a tap on a line picks it
        PDFChoiceField size = (PDFChoiceField) form.getField("size");
        tapAt(300, 700, 80, 20);
        WidgetScrollableContentView list = find(activity.getWindow().getDecorView(), WidgetScrollableContentView.class);
        assertTrue(list.isShown() && list.getHeight() > 0);
        // The list shows the three options at equal height; 1.5 lines down is the middle of M.
        float line = list.getHeight() / 3f;
        tap(list.getLeft() + 10, list.getTop() + 1.5f * line);
        assertEquals("M", size.getExportValue()[0]);
        tap(280, 220);

        tapAt(50, 600, 20, 20);
        assertEquals("Yes", agree.getValue());

        // The reset brings each named field back to its default: empty text, no choice, Off, and
        // the combo's L.
        tapAt(50, 550, 80, 25);
        assertEquals("", name.getValue());
        assertEquals(0, colour.getExportValue().length);
        assertEquals("Off", agree.getValue());
        assertEquals("L", size.getExportValue()[0]);

        // a go-to button turns to its page
        tapAt(150, 550, 80, 25);
        settle(() -> view.firstVisiblePage() == 1);
    }

    @Test
    public void selectsMovesResizesRecoloursAndDeletesAnAnnotation() throws Exception {
        File file = folder.newFile("square.pdf");
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            pdf.addPage(page);
            PDAnnotationSquare square = new PDAnnotationSquare();
            // PDRectangle takes x, y, width, height, so the square spans 100 to 200 by 600 to 680;
            // constructAppearances gives it something to draw.
            square.setRectangle(new PDRectangle(100, 600, 100, 80));
            square.setColor(new PDColor(new float[] {1, 0, 0}, PDDeviceRGB.INSTANCE));
            page.getAnnotations().add(square);
            square.constructAppearances(pdf);
            pdf.save(file);
        }
        open(file);
        Annotation square = page().page().getAnnotation(0);
        PDFRect before = onView(square);

        tap((before.left() + before.right()) / 2, (before.top() + before.bottom()) / 2);
        assertEquals(BasePDFView.EditorState.EDITING_ANNOTATION, view.getEditorState());
        assertTrue(view.getAnnotationEditor() instanceof SquareResizeEditor);

        float top = Math.min(before.top(), before.bottom());
        // Dragged from inside the square by 30 pixels each way: it moves without changing size.
        drag(before.left() + 10, top + 10, before.left() + 25, top + 20, before.left() + 40, top + 30);
        PDFRect moved = onView(square);
        assertEquals(before.left() + 30, moved.left(), 2);
        assertEquals(before.width(), moved.width(), 2);

        // the lower right handle
        float bottom = Math.max(moved.top(), moved.bottom());
        // Dragged 20 pixels out from the corner: the left edge stays and the width grows by 20.
        drag(moved.right(), bottom, moved.right() + 10, bottom + 10, moved.right() + 20, bottom + 20);
        PDFRect resized = onView(square);
        assertEquals(moved.left(), resized.left(), 2);
        assertEquals(moved.width() + 20, resized.width(), 2);

        // Colour and opacity set while the editor is open land on the annotation at Done; 128 is
        // about half of 255.
        activity.setAnnotationColor(0x0000FF);
        activity.setAnnotationOpacity(128);
        click(activity, "Done");
        assertEquals(0x0000FF, square.getColorRGB());
        assertEquals(128, ((MarkupAnnotation) square).getOpacity());
        assertEquals(1, page().page().getAnnotationsCount());

        PDFRect box = onView(square);
        tap((box.left() + box.right()) / 2, (box.top() + box.bottom()) / 2);
        click(activity, "Delete");
        assertNull(view.getAnnotationEditor());
        assertEquals(0, page().page().getAnnotationsCount());
    }

    @Test
    public void attachesAFileToAPageAndCopiesItBackOut() throws Exception {
        open();
        // A fixed seed gives the same 3000 bytes each run, none of it text, so the copy is
        // compared byte for byte.
        byte[] bytes = new byte[3000];
        new java.util.Random(7).nextBytes(bytes);
        File file = folder.newFile("data.bin");
        java.nio.file.Files.write(file.toPath(), bytes);

        activity.attach(file);
        // Lets the attach request reach the view before the tap places it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(150, 100);
        click(activity, "Done");
        FileAttachmentAnnotation attachment = (FileAttachmentAnnotation) last();
        assertEquals("data.bin", attachment.getFileName());

        PDFRect box = onView(attachment);
        tap((box.left() + box.right()) / 2, (box.top() + box.bottom()) / 2);
        assertEquals(attachment, view.getAnnotationEditor().getAnnotation());
        File copy = new File(folder.getRoot(), "copy.bin");
        // Writes out the content of the attachment the editor has selected.
        activity.saveAttachment(copy);
        assertTrue(Arrays.equals(bytes, java.nio.file.Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void recordsASoundNoteAndPlaysItBack() throws Exception {
        // the microphone hears a tone of 4000 samples, then silence
        final short[] tone = new short[4000];
        for (int i = 0; i < tone.length; i++)
            tone[i] = (short) (12000 * Math.sin(i / 5.0));
        final int[] heard = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Hands out at most what is left of the tone; once all is read it returns 0.
                int n = Math.min(size, tone.length - heard[0]);
                System.arraycopy(tone, heard[0], data, offset, n);
                heard[0] += n;
                return n;
            }
        });
        final java.io.ByteArrayOutputStream played = new java.io.ByteArrayOutputStream();
        // Every buffer written to any AudioTrack is appended here.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.write(bytes, 0, bytes.length));

        open();
        click(activity, "Sound");
        tap(150, 100);
        SoundAnnotation sound = (SoundAnnotation) view.getAnnotationEditor().getAnnotation();
        click(activity, "Rec");
        AudioIndicatorView indicator = find(activity.getWindow().getDecorView(), AudioIndicatorView.class);
        // Waits until the whole tone has been read and the indicator has seen it.
        settle(() -> heard[0] == tone.length && indicator.isAudioDetected());
        click(activity, "Stop");
        // The stream object becomes nonzero once the recording is stored in the annotation.
        settle(() -> sound.getStreamObject() != 0);
        assertEquals(View.GONE, indicator.getVisibility());

        click(activity, "Play");
        // Two bytes per 16-bit sample.
        settle(() -> played.size() >= 2 * tone.length);
        byte[] bytes = played.toByteArray();
        for (int i = 0; i < tone.length; i++)
            assertEquals(tone[i], (short) (bytes[2 * i] & 0xFF | bytes[2 * i + 1] << 8));
        click(activity, "Done");
        assertEquals(sound.getStreamObject(), ((SoundAnnotation) last()).getStreamObject());
    }

    @Test
    public void drawsASignatureKeepsItAndStampsIt() throws Exception {
        open();
        click(activity, "Sign");
        ContentView pad = find(activity.getWindow().getDecorView(), ContentView.class);
        assertTrue(pad.isShown() && pad.getWidth() > 0);
        long down = SystemClock.uptimeMillis();
        // Pad coordinates in x, y pairs: a zigzag, then a straight line.
        float[][] strokes = {{40, 60, 80, 120, 120, 60, 160, 120}, {60, 150, 200, 150}};
        for (float[] stroke : strokes) {
            touch(pad, MotionEvent.ACTION_DOWN, stroke[0], stroke[1], down);
            for (int i = 2; i < stroke.length; i += 2)
                touch(pad, MotionEvent.ACTION_MOVE, stroke[i], stroke[i + 1], down);
            touch(pad, MotionEvent.ACTION_UP, stroke[stroke.length - 2], stroke[stroke.length - 1], down);
        }
        assertTrue(!pad.isEmpty());
        click(activity, "Keep");
        // Keep stores the drawn strokes as a content stream with a path.
        assertTrue(activity.mSignature.getContentStream().contains("content-path"));

        click(activity, "Stamp");
        settle(() -> page().page().getAnnotationsCount() == 1 && view.getAnnotationEditor() == null);
        StampAnnotation stamp = (StampAnnotation) last();
        Bitmap[] screen = new Bitmap[1];
        // The array lets the lambda hand back each screen; a sum under 600 counts the stamp's
        // strokes and skips the white page.
        settle(() -> pixels(screen[0] = screenOf(), onView(stamp), p -> Color.red(p) + Color.green(p) + Color.blue(p) < 600) > 30);
    }
}
