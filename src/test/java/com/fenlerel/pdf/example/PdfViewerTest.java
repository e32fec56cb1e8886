package com.fenlerel.pdf.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.fenlerel.pdf.PDFDestination;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.ui.DocumentActivity;
import com.fenlerel.pdf.ui.DocumentAdapter;
import com.fenlerel.pdf.ui.DoublePDFView;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.TextSelectionView;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.reflow.PDFReflowView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The PDF viewer through the example host: open, navigate and zoom, search, select and copy, reflow. */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Page i of the PDF shows PAGES[i], one line per entry. The tests rely on where the words are:
     * echo twice on page 0 and once each on pages 1 and 2, kilo twice on page 1, zebra only on
     * page 2, and yankee on the fourth line of page 4.
     */
    private static final String[][] PAGES = {
        {"Alpha bravo charlie", "delta echo echo"},
        {"foxtrot golf hotel", "echo kilo kilo"},
        {"india juliet zebra", "lima echo"},
        {"mike november"},
        {"oscar papa", "quebec romeo", "sierra tango", "yankee"},
        {"uniform victor"},
    };

    private File writePdf() throws Exception {
        File file = folder.newFile("pages.pdf");
        try (PDDocument pdf = new PDDocument()) {
            for (String[] lines : PAGES) {
                // Page 1 is half as big again, of the same shape.
                PDPage page = new PDPage(lines == PAGES[1] ? new PDRectangle(918, 1188) : PDRectangle.LETTER);
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.beginText();
                    // Helvetica Bold at 36 pt. The first baseline is 72 pt from the left and 680
                    // pt from the foot, and each further line is 60 pt lower.
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 36);
                    content.newLineAtOffset(72, 680);
                    for (String line : lines) {
                        content.showText(line);
                        content.newLineAtOffset(0, -60);
                    }
                    content.endText();
                }
            }
            pdf.save(file);
        }
        return file;
    }

    private PdfViewerActivity open() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(writePdf()));
        return Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
    }

    /** Runs the main looper and draws the screen (drawing asks for the bitmaps) until done holds. */
    static Bitmap settle(PdfViewerActivity activity, BooleanSupplier done) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // A 30 s wall-clock limit, so a condition that never holds fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 30000;
        // The do-while always runs at least one round, so settle(activity, () -> true) is one
        // looper step and one draw.
        do {
            assertTrue("viewer did not settle", System.currentTimeMillis() < end);
            // idleFor moves the looper's clock on and runs what falls due. The short real sleep
            // gives background loading time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
            // Cleared before each draw so the returned bitmap holds only the last frame.
            screen.eraseColor(0);
            root.draw(new Canvas(screen));
        } while (!done.getAsBoolean());
        return screen;
    }

    /**
     * True only when at least one page is rendered and each rendered page has its text, a bitmap
     * and no bitmap load still running.
     */
    private static boolean rendered(PDFView view) {
        if (view.renderedPagesCount() == 0) {
            return false;
        }
        for (int i = 0; i < view.renderedPagesCount(); i++) {
            VisiblePage page = view.getVisiblePageByPageNumber(view.firstRenderedPage() + i);
            if (!page.hasText() || page.getBitmap() == null || page.isLoadingBitmap()) {
                return false;
            }
        }
        return true;
    }

    private static PDFView pdfView(PdfViewerActivity activity) {
        return activity.getAdapter().getCurrentPageFragment().getPDFView();
    }

    /** Where a word of a rendered page is, in the PDFView's own coordinates. */
    private static RectF wordRect(PDFView view, int pageNo, String word) {
        VisiblePage page = view.getVisiblePageByPageNumber(pageNo);
        PDFText text = page.getText();
        // Only the first occurrence is used. A word that is missing fails the test.
        int offset = text.indexOf(word, 0);
        assertTrue(word + " not in the page text", offset >= 0);
        // This moves the selection cursors of the page's PDFText onto the word.
        text.setCursor(offset, false);
        text.setCursor(offset + word.length(), true);
        PDFRect box = new PDFRect();
        for (int i = 0; i < text.quadrilaterals(); i++) {
            box.union(text.getQuadrilateral(i).getBoundingBox());
        }
        // Converts from page coordinates to the PDFView's own through the page's transform.
        box.convert(page.makeTransformMatrix());
        // The RectF's top comes from bottom() and its bottom from top(). darkPixels counts rows
        // only when top is the smaller of the two.
        return new RectF(box.left(), box.bottom(), box.right(), box.top());
    }

    private static int darkPixels(Bitmap screen, View view, RectF rect) {
        int[] at = new int[2];
        // The bitmap covers the whole window, so view coordinates are shifted by the view's place
        // in it.
        view.getLocationInWindow(at);
        int dark = 0;
        for (int y = (int) rect.top; y < rect.bottom; y++) {
            for (int x = (int) rect.left; x < rect.right; x++) {
                int pixel = screen.getPixel(x + at[0], y + at[1]);
                // Dark means R+G+B below 200 out of a possible 765.
                if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 200) {
                    dark++;
                }
            }
        }
        return dark;
    }

    private static void touch(View view, int action, float x, float y, long downTime) {
        // All events of one gesture share its downTime. A metaState of 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        // Moving the looper past the long-press timeout, with 100 ms to spare, lets the long-press
        // callback run before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(view, MotionEvent.ACTION_UP, x, y, down);
    }

    @Test
    public void opensAndRendersThePages() throws Exception {
        PdfViewerActivity activity = open();
        PDFView view = pdfView(activity);
        Bitmap screen = settle(activity, () -> rendered(view));

        assertEquals(6, activity.getDocument().pageCount());
        assertEquals(0, view.firstVisiblePage());
        RectF word = wordRect(view, 0, "Alpha");
        // More than an eighth of the word's box must be dark.
        assertTrue("the drawn word is dark on screen", darkPixels(screen, view, word) > word.width() * word.height() / 8);
        RectF blank = new RectF(word.left, word.bottom + 2 * word.height(), word.right, word.bottom + 3 * word.height() - 20);
        // With this offset the strip runs from 4 to 5 word heights below the word, less 20 px at
        // its foot. That is below both lines of page 0.
        blank.offset(0, word.height() * 2);
        assertEquals("below the text the page is blank", 0, darkPixels(screen, view, blank));

        // A file that is not a PDF: the host shows the error and closes.
        File notPdf = folder.newFile("notes.pdf");
        Files.write(notPdf.toPath(), "just some notes".getBytes("UTF-8"));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(notPdf));
        assertTrue(Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get().isFinishing());
        assertEquals("Error (-1001)", ShadowToast.getTextOfLatestToast());
    }

    static void click(PdfViewerActivity activity, String label) {
        View button = findButton(activity.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        // Lets the work that the click posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View findButton(View view, String label) {
        // Searches depth-first. The first Button whose text equals the label wins, and null means
        // none matched.
        if (view instanceof android.widget.Button && label.contentEquals(((android.widget.Button) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((android.view.ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void goesToPagesZoomsAndSwitchesViewModes() throws Exception {
        PdfViewerActivity activity = open();
        PDFView view = pdfView(activity);
        settle(activity, () -> rendered(view));

        activity.onGoToPage(2);
        settle(activity, () -> rendered(view) && view.getVisiblePageByPageNumber(2) != null);
        assertEquals(2, view.firstVisiblePage());
        assertEquals(2, view.currentPage());

        view.scaleTo(2);
        assertEquals(2f, view.getScale(), 0);
        // At scale 2 the page is twice the view's width, so scale 1 fits the width.
        assertEquals(2 * view.getWidth(), view.getVisiblePageByPageNumber(2).getScaledWidth(), 1);
        click(activity, "Page");
        settle(activity, () -> rendered(view));
        VisiblePage page = view.getVisiblePageByPageNumber(view.currentPage());
        assertEquals(2, page.getPageNumber());
        // In fit-page mode the portrait page is whole on screen and narrower than the view.
        assertTrue(page.getScaledHeight() <= view.getHeight() && page.getScaledWidth() < view.getWidth());
        assertTrue("the page is in view", page.getLeft() >= view.getScrollX()
                && page.getLeft() + page.getScaledWidth() <= view.getScrollX() + view.getWidth());
        view.scaleTo(2);
        click(activity, "Width");
        assertEquals(view.getWidth(), view.getVisiblePageByPageNumber(view.currentPage()).getScaledWidth(), 1);
        assertEquals("the page is in view", 0, view.getScrollX());

        // A bookmark to page 0 at 700 (of 792) from its foot, while page 0 is not open.
        assertNull(view.getVisiblePageByPageNumber(0));
        activity.onGoToDest(new PDFDestination(PDFDestination.Type.XYZ, 0, Float.NaN, 700, Float.NaN, Float.NaN, Float.NaN));
        settle(activity, () -> rendered(view) && view.getVisiblePageByPageNumber(0) != null);
        // An XYZ top of 700 lies 92 pt below the top of the 792 pt page. That distance is scaled
        // by the view width over the 612 pt page width, and page 0 starts at 0. For a 480 px wide
        // view: 92 * 480 / 612 ≈ 72 px.
        assertEquals((792 - 700) * view.getWidth() / 612f, view.getScrollY(), 1);

        click(activity, "Single");
        settle(activity, () -> activity.getAdapter().getCurrentPageFragment() != null && rendered(pdfView(activity)));
        // In Single mode each pager item is one page.
        assertEquals(6, activity.getAdapter().getCount());
        activity.onGoToPage(1);
        settle(activity, () -> pdfView(activity).firstRenderedPage() == 1 && rendered(pdfView(activity)));
        assertEquals(1, pdfView(activity).renderedPagesCount());

        click(activity, "Double");
        settle(activity, () -> activity.getAdapter().getCurrentPageFragment() != null && rendered(pdfView(activity)));
        // Double mode pairs the pages, so 6 pages make 3 items.
        assertEquals(3, activity.getAdapter().getCount());
        assertTrue(pdfView(activity) instanceof DoublePDFView);
        assertEquals(2, pdfView(activity).renderedPagesCount());

        click(activity, "Reflow");
        settle(activity, () -> activity.getAdapter().getCurrentReflowFragment() != null);
        assertEquals(DocumentAdapter.EViewMode.REFLOW, activity.getAdapter().getViewMode());
        assertNotNull(activity.getAdapter().getCurrentReflowFragment().getReflowView().getDocument());
    }

    private static void search(PdfViewerActivity activity, PDFView view, String text, String button) throws Exception {
        find(activity.getWindow().getDecorView(), android.widget.EditText.class).setText(text);
        click(activity, button);
        // Waits for a result, for the pages to render and for the scroll to the hit to end.
        settle(activity, () -> activity.mSearchFound != null && rendered(view) && view.getScroller().isFinished());
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Matches the exact class only; a subclass of type does not match.
        if (type == view.getClass()) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void searchFindsHighlightsAndStepsThroughResults() throws Exception {
        PdfViewerActivity activity = open();
        PDFView view = pdfView(activity);
        settle(activity, () -> rendered(view));
        // Page 2 is not open at the start, so the search has to reach a page that is not loaded.
        assertNull(view.getVisiblePageByPageNumber(2));

        search(activity, view, "zebra", ">");
        assertTrue(activity.mSearchFound);
        assertEquals(2, view.currentHighlightPage());
        RectF word = wordRect(view, 2, "zebra");
        assertTrue("the found word is on screen", word.top >= 0 && word.bottom <= view.getHeight());
        assertEquals(1, view.getPageHighlightsCount(2));

        // From here pages 1 and 2 are rendered: echo is on both, and once more on page 0.
        search(activity, view, "echo", ">");
        assertEquals(1, view.currentHighlightPage());
        search(activity, view, "echo", ">");
        assertEquals(2, view.currentHighlightPage());
        search(activity, view, "echo", ">");
        assertFalse("past the last page", activity.mSearchFound);
        search(activity, view, "echo", "<");
        assertEquals(1, view.currentHighlightPage());
        search(activity, view, "echo", "<");
        assertTrue(activity.mSearchFound);
        assertEquals(0, view.currentHighlightPage());

        search(activity, view, "nowhere", ">");
        assertFalse(activity.mSearchFound);

        // Zoomed in, only the pages on screen are open: the page above the found one loads its text
        // first. Forward from page 0 to zebra on page 2, backward from page 2 to kilo, twice on page 1.
        view.scaleTo(2);
        view.scrollTo(0, 0);
        settle(activity, () -> rendered(view));
        search(activity, view, "zebra", ">");
        word = wordRect(view, 2, "zebra");
        assertTrue("the found word is on screen", word.left >= 0 && word.right <= view.getWidth()
                && word.top >= 0 && word.bottom <= view.getHeight());
        // Puts the foot of page 2 at the foot of the view. A backward search then starts on page 2
        // and meets the later of page 1's two kilos first, which is index 1.
        view.scrollTo(0, Math.round(view.getPageBottomPos(2)) - view.getHeight());
        search(activity, view, "kilo", "<");
        assertEquals(1, view.currentHighlight());
        search(activity, view, "kilo", "<");
        assertTrue(activity.mSearchFound);
        assertEquals(1, view.currentHighlightPage());

        // One page at a time: the search turns to the page it is found on, which shows it.
        click(activity, "Single");
        settle(activity, () -> activity.getAdapter().getCurrentPageFragment() != null && rendered(pdfView(activity)));
        activity.search("zebra", DocumentActivity.SearchDirection.FOREWARD);
        settle(activity, () -> activity.mSearchFound != null && pdfView(activity).firstRenderedPage() == 2
                && pdfView(activity).getHighlightsCount() == 1);
        // In Single mode the pager item equals the page number.
        assertEquals(2, activity.getViewPager().getCurrentItem());
        // Backward to page 1, open beside it already: its last kilo is current.
        activity.search("kilo", DocumentActivity.SearchDirection.BACKWORD);
        settle(activity, () -> activity.mSearchFound != null && activity.getViewPager().getCurrentItem() == 1);
        assertEquals(1, pdfView(activity).currentHighlight());
    }

    @Test
    public void selectsTextAndCopiesIt() throws Exception {
        PdfViewerActivity activity = open();
        PDFView view = pdfView(activity);
        settle(activity, () -> rendered(view));

        RectF bravo = wordRect(view, 0, "bravo");
        RectF charlie = wordRect(view, 0, "charlie");
        longPress(view, bravo.centerX(), bravo.centerY() + 4 * bravo.height());
        assertNull("a long press on blank paper selects nothing", view.getTextSelectionView());
        longPress(view, bravo.centerX(), bravo.centerY());
        settle(activity, () -> true);
        TextSelectionView selection = view.getTextSelectionView();
        assertNotNull("a long press selects the word", selection);
        assertEquals("bravo", selection.getSelectedText());

        // Drag the end handle onto the right half of the line's last letter.
        ImageView handle = selection.getSelectionCursors().getCursorEndView();
        // Handle positions include the scroll but touch coordinates do not, so the scroll is taken
        // off. The finger takes the handle at its centre.
        float x = handle.getLeft() - view.getScrollX() + handle.getWidth() / 2f;
        float y = handle.getTop() - view.getScrollY() + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        // The finger holds the handle by its centre. Moving it half the handle's height down keeps
        // the handle's top on charlie's centre line.
        touch(view, MotionEvent.ACTION_MOVE, charlie.right - 2, charlie.centerY() + handle.getHeight() / 2f, down);
        touch(view, MotionEvent.ACTION_UP, charlie.right - 2, charlie.centerY() + handle.getHeight() / 2f, down);
        settle(activity, () -> true);
        assertEquals("bravo charlie", selection.getSelectedText());

        View copy = selection.getSelectionCursors().getContextMenu().getPopupWindow().getContentView()
                .findViewById(R.id.text_edit_copy_text);
        assertTrue(selection.getSelectionCursors().getContextMenu().getPopupWindow().isShowing());
        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("bravo charlie", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull("copying ends the selection", view.getTextSelectionView());

        // Two pages side by side, the second wider: it is hit-tested where it is drawn, right of the first.
        click(activity, "Double");
        settle(activity, () -> activity.getAdapter().getCurrentPageFragment() != null && rendered(pdfView(activity)));
        PDFView spread = pdfView(activity);
        // Page 1 starts one margin to the right of page 0's scaled width.
        assertEquals(spread.getVisiblePageByPageNumber(0).getScaledWidth() + spread.getPageMargin(),
                spread.getVisiblePageByPageNumber(1).getLeft());
        RectF golf = wordRect(spread, 1, "golf");
        longPress(spread, golf.centerX(), golf.centerY());
        assertEquals("golf", spread.getTextSelectionView().getSelectedText());
    }

    @Test
    public void reflowsTheTextScrollsAndFindsAWord() throws Exception {
        PdfViewerActivity activity = open();
        click(activity, "Reflow");
        settle(activity, () -> activity.getAdapter().getCurrentReflowFragment() != null);
        PDFReflowView reflow = activity.getAdapter().getCurrentReflowFragment().getReflowView();
        // Waits until page 1 starts more than the least page height below page 0, which shows page
        // 0's text has been laid out.
        settle(activity, () -> reflow.getVisiblePageTop(1) > reflow.getVisiblePageTop(0) + reflow.getMinPageHeight());
        // Converts 36 pt to px. At 160 dpi that is 36 * 160 / 72 = 80.
        int lineHeight = (int) (36 * reflow.getResources().getDisplayMetrics().densityDpi / 72f);
        // More than four such lines means the page's two lines were wrapped.
        assertTrue("the page's two lines are broken to the view's width",
                reflow.getVisiblePageTop(1) - reflow.getVisiblePageTop(0) > 4 * lineHeight);

        activity.onGoToPage(1);
        settle(activity, () -> true);
        assertEquals(1, reflow.getCurrentPage());

        // yankee is low on page 4, whose text isn't loaded yet: it is brought on screen.
        activity.search("yankee", DocumentActivity.SearchDirection.FOREWARD);
        Bitmap screen = settle(activity, () -> activity.mSearchFound != null && reflow.getHighlightsCount() > 0);
        assertTrue(activity.mSearchFound);
        assertEquals(4, reflow.getCurrentPage());
        Rect found = highlighted(screen);
        assertNotNull("the found word is highlighted on screen", found);

        // A long press near the word's last letter selects the word.
        int[] at = new int[2];
        reflow.getLocationInWindow(at);
        // found is in window coordinates; subtracting the view's place gives the reflow view's
        // own. A point 3 px in from the right edge is on the last letter.
        longPress(reflow, found.right - 3 - at[0], found.centerY() - at[1]);
        settle(activity, () -> true);
        assertEquals("yankee", reflow.extractSelectedText());

        // The start handle dropped on the left of the k (Helvetica: 1612 to 2112 of the word's 3224) starts there;
        // the host's menu copies the selection.
        ImageView handle = reflow.getSelectionCursors().getCursorStartView();
        assertTrue("the start handle hangs below the word", handle.getTop() - reflow.getScrollY() + at[1] >= found.bottom);
        float x = handle.getLeft() - reflow.getScrollX() + handle.getWidth() / 2f;
        float y = handle.getTop() - reflow.getScrollY() + handle.getHeight() / 2f;
        // 1700 of 3224 is 88 units past the start of the k at 1612, inside its 500-unit advance.
        // That is about 0.527 of the word's width.
        float k = found.left - at[0] + found.width() * 1700 / 3224f;
        long down = SystemClock.uptimeMillis();
        touch(reflow, MotionEvent.ACTION_DOWN, x, y, down);
        touch(reflow, MotionEvent.ACTION_MOVE, k, y, down);
        touch(reflow, MotionEvent.ACTION_UP, k, y, down);
        settle(activity, () -> true);
        PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.text_edit_copy_text).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("kee", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse("copying ends the selection", menu.isShowing());
    }

    /** Where the search's highlight colour is on screen, or null. */
    private static Rect highlighted(Bitmap screen) {
        Rect found = null;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                int pixel = screen.getPixel(x, y);
                // A pixel counts when red tops green and green tops blue, each by more than 40.
                // The result is the box around all such pixels.
                if (Color.red(pixel) > Color.green(pixel) + 40 && Color.green(pixel) > Color.blue(pixel) + 40) {
                    if (found == null) {
                        found = new Rect(x, y, x + 1, y + 1);
                    }
                    found.union(x, y);
                }
            }
        }
        return found;
    }

    @Test
    public void pagePositionsAndTheVisiblePage() throws Exception {
        PdfViewerActivity activity = open();
        PDFView view = pdfView(activity);
        settle(activity, () -> rendered(view));
        float margin = view.getPageMargin();
        assertEquals(0, view.getPageTopPos(0), 0);
        // Each page's top is the previous page's bottom plus the margin.
        assertEquals(view.getPageBottomPos(0) + margin, view.getPageTopPos(1), 0.5);
        view.scaleTo(2);
        // The margin scales with the page: the unscaled bottom plus the margin, doubled.
        assertEquals(2 * (view.getPageBottomPos(0) / 2 + margin), view.getPageTopPos(1), 1);
        view.scaleTo(1);

        int bottom = Math.round(view.getPageBottomPos(0));
        // Page 0 still shows at the top, the centre is on page 1.
        view.scrollTo(0, bottom - view.getHeight() / 2 + 5);
        assertEquals(0, view.firstVisiblePage());
        assertEquals(1, view.currentPage());
        // The centre between two pages counts for the lower one.
        view.scrollTo(0, bottom + 2 - view.getHeight() / 2);
        assertEquals(1, view.currentPage());
        // One pixel past page 0's bottom, page 0 is no longer visible.
        view.scrollTo(0, bottom + 1);
        assertEquals(1, view.firstVisiblePage());
    }

    @Test
    public void zoomStaysWithinItsLimits() throws Exception {
        PdfViewerActivity activity = open();
        PDFView view = pdfView(activity);
        settle(activity, () -> rendered(view));
        view.scaleTo(100);
        // The scale is clamped to MAX_SCALE.
        assertEquals(PDFView.MAX_SCALE, view.getScale(), 0);
        view.scaleTo(0.01f);
        // The least scale is the one that shows page 0 whole, which is below the fit-width scale
        // of 1.
        assertEquals("down to the whole page on screen", view.getFitPageScale(0), view.getScale(), 0.001);
        assertTrue(view.getScale() < 1);
        click(activity, "Page");
        view.scaleTo(0.01f);
        assertEquals("fit page is the smallest", 1, view.getScale(), 0);
    }

    @Test
    public void highlightsAreCountedInPageAndTextOrder() throws Exception {
        PdfViewerActivity activity = open();
        PDFView view = pdfView(activity);
        settle(activity, () -> rendered(view));
        assertEquals(2, view.renderedPagesCount());
        view.setHighlightedText("echo");
        // Only rendered pages count: two echos on page 0 and one on page 1.
        assertEquals(3, view.getHighlightsCount());
        assertEquals(2, view.getPageHighlightsCount(0));
        view.setCurrentHighlight(1, false);
        // Indexes run by page, then by place in the text: 0 and 1 are on page 0, 2 is on page 1.
        assertEquals(0, view.currentHighlightPage());
        view.setCurrentHighlight(2, false);
        assertEquals(1, view.currentHighlightPage());

        // When page 0 leaves the rendered pages the numbers move, the current highlight stays.
        view.scrollTo(0, Math.round(view.getPageTopPos(2)));
        settle(activity, () -> rendered(view));
        assertNull(view.getVisiblePageByPageNumber(0));
        // With page 0 gone, page 1's echo becomes index 0.
        assertEquals(0, view.currentHighlight());
        assertEquals(1, view.currentHighlightPage());
        // ... and comes back when it does.
        view.scrollTo(0, 0);
        settle(activity, () -> rendered(view) && view.getVisiblePageByPageNumber(0) != null);
        assertEquals(2, view.currentHighlight());
        assertEquals(1, view.currentHighlightPage());
    }
}
