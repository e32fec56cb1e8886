package com.quatetix.bookscanner.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.quatetix.bookscanner.Background;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.TestImages;
import com.quatetix.bookscanner.common.CommonPreferences;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.ImageOrientation;
import com.quatetix.bookscanner.image.ImageProcessing;
import com.quatetix.bookscanner.image.RecyclableDrawable;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;
import com.quatetix.bookscanner.view.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The page flow: import from the launcher, crop (document and book), filter, turn, reprocess. */
@RunWith(RobolectricTestRunner.class)
public class PageFlowTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final DocumentModel model = new DocumentModel();

    @Before
    public void setUp() {
        // The EULA counts as accepted and the storage read permission is granted, so the launcher
        // imports without asking.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EULA_ACCEPTED", true)
                .putInt(CommonPreferences.Keys.FREE_RESTRICTIONS_LEVEL.getKey(), 1).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A light page with lines of text, its corners at pts, on a dark desk; a spine line for a book. */
    private File photo(String name, int width, int height, boolean book, float... pts) throws IOException {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(45, 40, 38));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path page = new Path();
        page.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) {
            page.lineTo(pts[i], pts[i + 1]);
        }
        page.close();
        paint.setColor(Color.rgb(235, 232, 225));
        canvas.drawPath(page, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        paint.setTextSize(11);
        String[] lines = { "Some words of a page of text", "and a line that goes on here", "with other words in it, too" };
        // Baselines start 30 below the top left corner, 16 apart, and stay 20 above the bottom
        // right corner; pagePhoto gets 27 lines, at 110 to 526.
        for (int line = 0; pts[1] + 30 + line * 16 < pts[5] - 20; line++) {
            float y = pts[1] + 30 + line * 16;
            canvas.drawText(lines[line % 3], pts[0] + 25, y, paint);
            if (book) {
                canvas.drawText(lines[(line + 1) % 3].substring(4), width / 2f + 45, y, paint);
            }
        }
        if (book) {
            // the fold: the paper darkens towards the spine
            canvas.clipPath(page);
            for (int side = -1; side <= 1; side += 2) {
                // Each side shades a 40-pixel band from paper colour at its outer edge to dark at
                // the middle; CLAMP keeps the colour flat beyond the gradient's ends.
                paint.setShader(new LinearGradient(width / 2f + side * 40, 0, width / 2f, 0, Color.rgb(235, 232, 225),
                        Color.rgb(60, 56, 52), Shader.TileMode.CLAMP));
                // min and max order the band's edges, since for the left side side*40 is negative.
                canvas.drawRect(Math.min(width / 2f, width / 2f + side * 40), 0, Math.max(width / 2f, width / 2f + side * 40), height, paint);
            }
            // The shader is cleared so the spine line is drawn in the plain colour, not the
            // gradient.
            paint.setShader(null);
            paint.setColor(Color.rgb(40, 38, 36));
            paint.setStrokeWidth(5);
            canvas.drawLine(width / 2f, pts[1] + 3, width / 2f, pts[5] - 3, paint);
        }
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private File pagePhoto() throws IOException {
        // 480 by 640, with page corners at (70,80), (410,95), (400,560) and (80,545): the top side
        // is about 340 long, the bottom about 320, each side about 465.
        return photo("page.jpg", 480, 640, false, 70, 80, 410, 95, 400, 560, 80, 545);
    }

    /** The next activity started for a result (also taken off the list of started ones). */
    private static ShadowActivity.IntentForResult started(Activity activity) {
        // Activities are started from background work, so the first start is awaited.
        Background.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The launcher's Import images with the picked files: the crop screen it opens for the new pages. */
    private Intent importFromLauncher(File... picked) {
        DocumentListActivity launcher = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.menuImportImages));
        // The first start is the chooser for picking images; after the pick, the second is the
        // crop screen.
        Intent pick = started(launcher).intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        ClipData files = ClipData.newRawUri("", Uri.fromFile(picked[0]));
        for (int i = 1; i < picked.length; i++) {
            files.addItem(new ClipData.Item(Uri.fromFile(picked[i])));
        }
        // The first picked file goes both as the data and as the first clip item; the others
        // follow in the clip.
        Intent result = new Intent().setData(Uri.fromFile(picked[0]));
        result.setClipData(files);
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, result);
        return started(launcher).intent;
    }

    /** The document's pages, as a tap on its row in the launcher opens them. */
    private GridView pageGrid(long docId, int count) {
        DocumentListActivity launcher = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
        launcher.openDocument(model.getDocument(docId), null);
        Intent pages = shadowOf(launcher).getNextStartedActivity();
        // The launcher's started intent opens PageGridActivity; its cells fill in later, so their
        // count is awaited.
        GridView grid = (GridView) Robolectric.buildActivity(PageGridActivity.class, pages).setup().get().findViewById(R.id.pageGridView);
        Background.await(() -> grid.getChildCount() == count);
        return grid;
    }

    /** The filter screen of the intent, saved once its work is done. */
    private static PageThresholdActivity saveFiltered(Intent filter) {
        PageThresholdActivity threshold = Robolectric.buildActivity(PageThresholdActivity.class, filter).setup().get();
        View progress = threshold.findViewById(R.id.progressBarPageDetail);
        // Done is pressed only once the progress bar is hidden and filtering is over.
        Background.await(() -> progress.getVisibility() != View.VISIBLE);
        threshold.onOptionsItemSelected(new RoboMenuItem(R.id.thresholdDone));
        Background.await(threshold::isFinishing);
        return threshold;
    }

    /**
     * The import made a single page, and its id is the only one in CROP_PAGE_LIST.
     */
    private long onlyPage(Intent enhance) {
        @SuppressWarnings("unchecked")
        ArrayList<Long> pages = (ArrayList<Long>) enhance.getSerializableExtra("CROP_PAGE_LIST");
        assertEquals(1, pages.size());
        return pages.get(0);
    }

    /**
     * Integer luma with weights of 299, 587 and 114 per thousand: the paper (235,232,225) gives
     * 232 and the desk (45,40,38) gives 41.
     */
    private static int luminance(int pixel) {
        return (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
    }

    @Test
    public void importsPickedImagesIntoANewDocumentAndOpensTheCropScreen() throws Exception {
        Intent enhance = importFromLauncher(pagePhoto());

        assertEquals(PageEnhanceActivity.class.getName(), enhance.getComponent().getClassName());
        assertTrue(enhance.getBooleanExtra("IS_NEW_IMAGE", false));
        long docId = enhance.getLongExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", -1);
        assertEquals(1, model.getDocument(docId).getNumPages());
        PageProperties page = model.getPage(onlyPage(enhance));
        assertEquals(docId, page.getDocument().getId());
        // The raw image keeps the picked photo's 480-pixel width.
        assertEquals(480, model.getRawImage(page.getId()).getSize().getWidth());
    }

    @Test
    public void cropsTheDetectedPageAndSavesItAsThePagesCroppedImage() throws Exception {
        // Left at its default the screen works in book mode; this switches to document mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(CommonPreferences.Keys.QUAD_IN_BOOK_MODE.getKey(), false).commit();
        Intent enhance = importFromLauncher(pagePhoto());
        long pageId = onlyPage(enhance);
        PageEnhanceActivity crop = Robolectric.buildActivity(PageEnhanceActivity.class, enhance).setup().get();

        // the page is found and, new and in document mode, cropped without waiting for the user
        ShadowActivity.IntentForResult filter = started(crop);
        assertEquals(PageThresholdActivity.class.getName(), filter.intent.getComponent().getClassName());
        // Request code 1 in document mode; book-mode halves come with 2.
        assertEquals(1, filter.requestCode);
        assertNotNull(model.getCropQuad(pageId));

        PageThresholdActivity threshold = Robolectric.buildActivity(PageThresholdActivity.class, filter.intent).setup().get();
        threshold.onOptionsItemSelected(new RoboMenuItem(R.id.thresholdDone));
        Background.await(threshold::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(threshold).getResultCode());

        PageProperties page = model.getPage(pageId);
        assertEquals(2, page.getImageVersion());
        assertEquals(PageProperties.PageCropMode.PAGE_CROP_MODE_QUAD, page.getCropMode());
        Image cropped = model.getCroppedImage(pageId);
        // the page's sides are 320 and 340 long across, 465 down
        assertEquals(330, cropped.getSize().getWidth(), 10);
        assertEquals(465, cropped.getSize().getHeight(), 10);
        Bitmap pixels = cropped.getScaledBitmap(0, 0, null, Image.RestrictMemory.NONE);
        // Points 5 pixels in from each corner must be paper (luminance above 150, where the desk
        // is 41), so the crop lies within the page.
        for (int[] at : new int[][] { {5, 5}, {pixels.getWidth() - 6, 5}, {5, pixels.getHeight() - 6},
                {pixels.getWidth() - 6, pixels.getHeight() - 6} }) {
            assertTrue("paper at the corner " + at[0] + "," + at[1], luminance(pixels.getPixel(at[0], at[1])) > 150);
        }

        // The filter screen's OK result closes the crop screen too.
        shadowOf(crop).receiveResult(filter.intent, Activity.RESULT_OK, null);
        assertTrue(crop.isFinishing());
        // then the document's pages, each shown as its thumbnail
        ImageView cell = (ImageView) pageGrid(enhance.getLongExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", -1), 1).getChildAt(0).findViewById(R.id.pageItemImageView);
        // Thumbnails load in the background; the cell holds a RecyclableDrawable once one has
        // loaded.
        Background.await(() -> cell.getDrawable() instanceof RecyclableDrawable);
    }

    @Test
    public void twoOpenBooksImportedTogetherGiveFourUprightPagesInReadingOrder() throws Exception {
        Intent enhance = importFromLauncher(photo("book1.jpg", 640, 480, true, 40, 60, 600, 70, 590, 420, 50, 410),
                photo("book2.jpg", 560, 460, true, 40, 40, 520, 50, 515, 420, 45, 410));
        long docId = enhance.getLongExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", -1);
        @SuppressWarnings("unchecked")
        ArrayList<Long> pictures = (ArrayList<Long>) enhance.getSerializableExtra("CROP_PAGE_LIST");
        ActivityController<PageEnhanceActivity> controller = Robolectric.buildActivity(PageEnhanceActivity.class, enhance).setup();
        PageEnhanceActivity crop = controller.get();
        // The book-mode preference is left unset here, and the crop screen opens with isQuadMode
        // true, the mode that finds book quads.
        assertTrue(crop.isQuadMode());
        // One apply gives two halves. On even halves the next picture's book quad is awaited and
        // applied; its left and right halves then each open the filter screen.
        for (int half = 0; half < 4; half++) {
            if (half % 2 == 0) {
                long picture = pictures.get(half / 2);
                Background.await(() -> model.getCropBookQuad(picture) != null);
                crop.findViewById(R.id.cropApply).performClick();
            }
            // the left half, then the right half, each saved from the filter screen
            ShadowActivity.IntentForResult filter = started(crop);
            assertEquals(2, filter.requestCode);
            // page_book_mode_type_new is 1 for the left half and 2 for the right.
            assertEquals(half % 2 + 1, filter.intent.getIntExtra("page_book_mode_type_new", -1));
            saveFiltered(filter.intent);
            // Paused and stopped before the result arrives and resumed after it, as Android does
            // when the filter screen closes.
            controller.pause().stop();
            shadowOf(crop).receiveResult(filter.intent, Activity.RESULT_OK, null);
            if (!crop.isFinishing()) { // Android resumes no finished activity
                controller.restart().resume();
            }
        }
        assertTrue(crop.isFinishing());

        // each picture's two halves, in order, upright: about 275 x 350 and 240 x 370
        assertEquals(4, model.getDocument(docId).getNumPages());
        for (int idx = 1; idx <= 4; idx++) {
            PageProperties page = model.getPageByIndex(docId, idx);
            // getPageByIndex counts from 1: pages 1 and 2 come from the 640-wide picture, pages 3
            // and 4 from the 560-wide one.
            assertEquals(idx <= 2 ? 640 : 560, model.getRawImage(page.getId()).getSize().getWidth());
            Bitmap pixels = model.getCroppedImage(page.getId()).getScaledBitmap(0, 0, null, Image.RestrictMemory.NONE);
            assertEquals("page " + idx, idx <= 2 ? 275 : 240, pixels.getWidth(), 20);
            assertEquals("page " + idx, idx <= 2 ? 350 : 370, pixels.getHeight(), 20);
        }

        // both halves of the first picture reprocessed together: the right one stays the right page
        GridView grid = pageGrid(docId, 4);
        PageGridActivity pages = (PageGridActivity) grid.getContext();
        long[] halves = { model.getPageByIndex(docId, 1).getId(), model.getPageByIndex(docId, 2).getId() };
        grid.performItemClick(grid.getChildAt(0), 0, halves[0]);
        grid.performItemClick(grid.getChildAt(1), 1, halves[1]);
        pages.onOptionsItemSelected(new RoboMenuItem(R.id.menuReprocessSelected));
        Background.await(() -> pages.getFragmentManager().findFragmentByTag("PAGE_REPROCESS") != null);
        ((AlertDialog) ((PageReprocessDialogFragment) pages.getFragmentManager().findFragmentByTag("PAGE_REPROCESS"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Background.await(() -> shadowOf(pages).peekNextStartedActivity() != null);
        controller = Robolectric.buildActivity(PageEnhanceActivity.class, shadowOf(pages).getNextStartedActivity()).setup();
        PageEnhanceActivity again = controller.get();
        for (int half = 0; half < 2; half++) {
            // The progress view's presence and its hidden state are both awaited before Apply.
            Background.await(() -> again.findViewById(R.id.progressBarPageDetail) != null
                    && again.findViewById(R.id.progressBarPageDetail).getVisibility() != View.VISIBLE);
            again.findViewById(R.id.cropApply).performClick();
            ShadowActivity.IntentForResult filter = started(again);
            assertEquals(half + 1, filter.intent.getIntExtra("page_book_mode_type_new", -1));
            saveFiltered(filter.intent);
            controller.pause().stop();
            shadowOf(again).receiveResult(filter.intent, Activity.RESULT_OK, null);
            if (!again.isFinishing()) {
                controller.restart().resume();
            }
        }
        assertTrue(again.isFinishing());
        // Reprocessing replaces the halves' crops, so the document still has four pages.
        assertEquals(4, model.getDocument(docId).getNumPages());
        // the fold darkens the left page's right edge and the right page's left edge
        for (int half = 0; half < 2; half++) {
            Bitmap pixels = model.getCroppedImage(halves[half]).getScaledBitmap(0, 0, null, Image.RestrictMemory.NONE);
            // Three pixels in from each side, half way down: the fold darkens the side that lay
            // next to the spine.
            int left = luminance(pixels.getPixel(3, pixels.getHeight() / 2));
            int right = luminance(pixels.getPixel(pixels.getWidth() - 4, pixels.getHeight() / 2));
            assertTrue("page " + (half + 1) + ": " + left + " | " + right, half == 0 ? right < left : left < right);
        }
    }

    @Test
    public void aCornerDraggedInDocumentModeNarrowsTheCrop() throws Exception {
        Intent enhance = importFromLauncher(pagePhoto());
        long pageId = onlyPage(enhance);
        PageEnhanceActivity crop = Robolectric.buildActivity(PageEnhanceActivity.class, enhance).setup().get();
        Background.await(() -> model.getCropBookQuad(pageId) != null);
        // The page opens in book mode; quadMode switches to document mode, whose quad is then
        // awaited.
        crop.onOptionsItemSelected(new RoboMenuItem(R.id.quadMode));
        assertFalse(crop.isQuadMode());
        Background.await(() -> model.getCropQuad(pageId) != null);

        // the top left corner is dragged to the middle of the page's top edge
        CropImageView view = (CropImageView) crop.findViewById(R.id.imageViewCroppedPageDetail);
        // Quad points 0 and 1 are the top left and top right corners, in picture coordinates.
        Point[] quad = model.getCropQuad(pageId).getPoints().toArray(new Point[4]);
        float[] xy = { quad[0].x, quad[0].y, (quad[0].x + quad[1].x) / 2f, (quad[0].y + quad[1].y) / 2f };
        // Touches arrive in view coordinates, so picture points are taken there by the image
        // matrix and then the view's padding.
        Matrix toView = new Matrix(view.getImageMatrix());
        toView.postTranslate(view.getPaddingLeft(), view.getPaddingTop());
        toView.mapPoints(xy);
        // Down at the corner, one move halfway, then up at the middle of the top edge, 10 ms
        // apart.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (xy[0] + xy[2]) / 2, (xy[1] + xy[3]) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, xy[2], xy[3], 0));
        crop.findViewById(R.id.cropApply).performClick();

        // sides of 170 and 320 across (330 before), 465 down
        Bitmap page = app(crop).getBitmap(started(crop).intent.getLongExtra("CROPPED_BITMAP", 0));
        assertEquals(245, page.getWidth(), 25);
        // The left side now runs down from the middle of the top edge, so the height stays above
        // 440.
        assertTrue(page.getHeight() > 440);
    }

    @Test
    public void filtersThePageInTheChosenModeTurnsAndSavesIt() throws Exception {
        Intent enhance = importFromLauncher(pagePhoto());
        long pageId = onlyPage(enhance);
        PageEnhanceActivity crop = Robolectric.buildActivity(PageEnhanceActivity.class, enhance).setup().get();
        Background.await(() -> model.getCropBookQuad(pageId) != null);
        // the user takes the whole picture: it goes on uncropped
        crop.onOptionsItemSelected(new RoboMenuItem(R.id.undo));
        crop.findViewById(R.id.cropApply).performClick();
        Intent filter = started(crop).intent;
        assertFalse(filter.hasExtra("CROPPED_BITMAP"));
        assertTrue(filter.hasExtra("CROPPED_IMAGE"));

        ActivityController<PageThresholdActivity> screen = Robolectric.buildActivity(PageThresholdActivity.class, filter).setup();
        PageThresholdActivity threshold = screen.get();
        View progress = threshold.findViewById(R.id.progressBarPageDetail);
        Background.await(() -> progress.getVisibility() != View.VISIBLE);
        // Each step filters in the background, so the hidden progress bar is awaited after each
        // one.
        threshold.findViewById(R.id.docModeBw).performClick();
        Background.await(() -> progress.getVisibility() != View.VISIBLE);
        threshold.onOptionsItemSelected(new RoboMenuItem(R.id.rotateRight));
        Background.await(() -> progress.getVisibility() != View.VISIBLE);
        // leaving the screen drops the filtered result: saving makes it again
        screen.pause().resume();
        threshold.onOptionsItemSelected(new RoboMenuItem(R.id.thresholdDone));
        Background.await(threshold::isFinishing);

        // The chosen mode is stored as 3.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("PREF_INITIAL_THRESHOLD_MODE", -1));
        Image saved = model.getCroppedImage(pageId);
        // The 480 by 640 picture, uncropped and turned a quarter, is 640 wide and 480 high.
        assertEquals(640, saved.getSize().getWidth());
        assertEquals(480, saved.getSize().getHeight());
        Bitmap pixels = saved.getScaledBitmap(0, 0, null, Image.RestrictMemory.NONE);
        // Every third pixel each way gives about 640*480/9 = 34133 samples: fewer than a fiftieth
        // (682) may be gray, and more than a tenth (3413) must be black.
        int gray = 0, black = 0;
        for (int y = 0; y < 480; y += 3) {
            for (int x = 0; x < 640; x += 3) {
                int l = luminance(pixels.getPixel(x, y));
                gray += l > 60 && l < 195 ? 1 : 0;
                black += l <= 60 ? 1 : 0;
            }
        }
        assertTrue("mostly black or white, gray: " + gray, gray < 640 * 480 / 9 / 50);
        assertTrue("the desk and the text are black: " + black, black > 640 * 480 / 9 / 10);
    }

    @Test
    public void aBlurredScanDoesNotAskForARating() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(CommonPreferences.Keys.QUAD_IN_BOOK_MODE.getKey(), false).commit();
        Bitmap sharp = BitmapFactory.decodeFile(pagePhoto().getPath());
        // Shrunk to a sixth (80 by 107) and scaled back to 480 by 640, the page loses its detail.
        Bitmap blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(sharp, 80, 107, true), 480, 640, true);
        File photo = new File(tmp.getRoot(), "blurred.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            blurred.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        for (File picture : new File[] { pagePhoto(), photo }) {
            Intent enhance = importFromLauncher(picture);
            // the promotion settings (read at start) ask for the rating prompt
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SHOW_RATING_DIALOG", 1).commit();
            PageEnhanceActivity crop = Robolectric.buildActivity(PageEnhanceActivity.class, enhance).setup().get();
            PageThresholdActivity threshold = Robolectric.buildActivity(PageThresholdActivity.class, started(crop).intent).setup().get();
            threshold.onOptionsItemSelected(new RoboMenuItem(R.id.thresholdDone));
            Background.await(threshold::isFinishing);
            Intent result = shadowOf(threshold).getResultIntent();
            // Only the blurred picture's result carries CROP_SHOW_RATE false; for the sharp one
            // the result is null or the flag is not false.
            assertEquals(picture == photo, result != null && !result.getBooleanExtra("CROP_SHOW_RATE", true));
        }
    }

    @Test
    public void aPickedImageThatCannotBeReadAddsNoDocument() throws Exception {
        DocumentListActivity launcher = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
        int documents = model.getDocumentCount(app);
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.menuImportImages));
        // A cancelled pick starts nothing.
        shadowOf(launcher).receiveResult(started(launcher).intent, Activity.RESULT_CANCELED, null);
        Background.await(() -> true);
        assertNull(shadowOf(launcher).peekNextStartedActivity());

        // without the storage permission the import asks for it; refused, nothing is added
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.menuImportImages));
        shadowOf(launcher).receiveResult(started(launcher).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(pagePhoto())));
        Intent request = started(launcher).intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        ImportPageDialogFragment dialog = (ImportPageDialogFragment) launcher.getFragmentManager().findFragmentByTag("PAGE_IMPORT");
        // The refusal is handed to the dialog with request code 1; it closes, and no document is
        // added.
        dialog.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        Background.await(() -> launcher.getFragmentManager().findFragmentByTag("PAGE_IMPORT") == null);
        assertNull(shadowOf(launcher).peekNextStartedActivity());
        assertEquals(documents, model.getDocumentCount(app));
    }

    @Test
    public void discardingANewImageDeletesItsDocument() throws Exception {
        // document mode keeps auto skip on; in a picture in which no page is found the user crops, so Back asks
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(CommonPreferences.Keys.QUAD_IN_BOOK_MODE.getKey(), false).commit();
        Bitmap desk = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        desk.eraseColor(Color.rgb(45, 40, 38));
        File picture = new File(tmp.getRoot(), "desk.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            desk.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Intent enhance = importFromLauncher(picture);
        long docId = enhance.getLongExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", -1);
        PageEnhanceActivity crop = Robolectric.buildActivity(PageEnhanceActivity.class, enhance).setup().get();
        // Back is pressed only after the page search ends.
        Background.await(() -> crop.findViewById(R.id.progressBarPageDetail).getVisibility() != View.VISIBLE);
        crop.onBackPressed();
        MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming the discard deletes the new document.
        question.getActionButton(DialogAction.POSITIVE).performClick();
        Background.await(crop::isFinishing);
        assertNull(model.getDocument(docId));
    }

    @Test
    public void turnsAPageByQuarterTurnsFromTheOrientationOfItsPicture() throws Exception {
        DocumentInfo info = new DocumentInfo();
        long docId = model.addDocument(info);
        // A 40 by 60 JPEG whose EXIF marks it turned 90 degrees.
        File picture = TestImages.jpeg(tmp.getRoot(), "turned.jpg", 40, 60, ExifInterface.ORIENTATION_ROTATE_90);
        long pageId = model.addPage(docId, picture.getPath(), false, new PageProperties(model.getDocument(docId)));
        PageProperties[] result = new PageProperties[1];
        // The lambda stores through an array because captured locals must be effectively final.
        PageOrientationTask.OnPropertiesReadyListener listener = p -> result[0] = p;

        // A quarter turn right from the picture's 90 gives 180.
        new PageOrientationTask(model.getPage(pageId), listener).execute(ImageProcessing.ImageOperation.ROTATE_RIGHT);
        Background.await(() -> result[0] != null);
        assertEquals(ImageOrientation.ROTATE_180, result[0].getProcImageOrientation());

        result[0] = null;
        // Read fresh from the model: the stored 180, turned left, is back to 90.
        new PageOrientationTask(model.getPage(pageId), listener).execute(ImageProcessing.ImageOperation.ROTATE_LEFT);
        Background.await(() -> result[0] != null);
        assertEquals(ImageOrientation.ROTATE_90, model.getPage(pageId).getProcImageOrientation());
    }

    @Test
    public void theSelectedPageIsTurnedAndReprocessedFromThePageGrid() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(CommonPreferences.Keys.QUAD_IN_BOOK_MODE.getKey(), false).commit();
        Intent enhance = importFromLauncher(pagePhoto());
        long pageId = onlyPage(enhance);
        PageEnhanceActivity crop = Robolectric.buildActivity(PageEnhanceActivity.class, enhance).setup().get();
        Intent filter = started(crop).intent;
        saveFiltered(filter);
        shadowOf(crop).receiveResult(filter, Activity.RESULT_OK, null);
        GridView grid = pageGrid(enhance.getLongExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", -1), 1);
        PageGridActivity pages = (PageGridActivity) grid.getContext();
        // The upright crop is read first; a quarter turn swaps its width and height.
        Bitmap upright = model.getCroppedImage(pageId).getScaledBitmap(0, 0, null, Image.RestrictMemory.NONE);

        grid.performItemClick(grid.getChildAt(0), 0, pageId);
        pages.onOptionsItemSelected(new RoboMenuItem(R.id.menuTurnRight));
        Background.await(() -> model.getPage(pageId).getProcImageOrientation() == ImageOrientation.ROTATE_90);
        Bitmap turned = model.getCroppedImage(pageId).getScaledBitmap(0, 0, null, Image.RestrictMemory.NONE);
        assertEquals(upright.getHeight(), turned.getWidth());
        assertEquals(upright.getWidth(), turned.getHeight());

        grid.performItemClick(grid.getChildAt(0), 0, pageId);
        pages.onOptionsItemSelected(new RoboMenuItem(R.id.menuReprocessSelected));
        Background.await(() -> pages.getFragmentManager().findFragmentByTag("PAGE_REPROCESS") != null);
        AlertDialog question = (AlertDialog) ((PageReprocessDialogFragment) pages.getFragmentManager()
                .findFragmentByTag("PAGE_REPROCESS")).getDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Background.await(() -> shadowOf(pages).peekNextStartedActivity() != null);
        Intent again = shadowOf(pages).getNextStartedActivity();
        assertEquals(PageEnhanceActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(Collections.singletonList(pageId), again.getSerializableExtra("CROP_PAGE_LIST"));
        // Reprocessing resets the page: image version 0, no crop quad, and the cropped image back
        // to the whole 480-wide picture.
        assertEquals(0, model.getPage(pageId).getImageVersion());
        assertNull(model.getCropQuad(pageId));
        assertEquals(480, model.getCroppedImage(pageId).getSize().getWidth());
    }

    @Test
    public void theAutoCropServiceFindsAnImportedPageAndWithApplyCropsIt() throws Exception {
        Intent enhance = importFromLauncher(pagePhoto());
        long docId = enhance.getLongExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", -1);
        long pageId = onlyPage(enhance);
        // the system's part: the service that the launcher started runs; its tasks are held
        // until the page is seen marked as being found
        ArrayList<Runnable> held = new ArrayList<>();
        // The tasks the service starts are held rather than run, so the page is seen while still
        // being found, with getHasCropData at -1.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Robolectric.buildService(AutoCropService.class, autoCropStarted()).create().startCommand(0, 1);
        assertEquals(-1, model.getPage(pageId).getHasCropData());
        ShadowPausedAsyncTask.reset();
        // Released to the real thread pool once the shadow executor is reset.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        Background.await(() -> model.getPage(pageId).getHasCropData() == 1);
        QuadInfo quad = model.getCropQuad(pageId);
        float[] corners = {70, 80, 410, 95, 400, 560, 80, 545};
        for (int i = 0; i < 4; i++) {
            Point p = quad.getPoints().get(i);
            // The quad is in its own source size; scaled to 480 by 640, each corner must lie
            // within 20 pixels of the corner drawn.
            double x = p.x * 480.0 / quad.getSrcWidth(), y = p.y * 640.0 / quad.getSrcHeight();
            assertTrue("corner " + i + " at " + x + ", " + y, Math.hypot(x - corners[2 * i], y - corners[2 * i + 1]) < 20);
        }

        // with apply the page is cropped; the application hears of it and holds the document's tasks meanwhile
        MyApplication application = (MyApplication) app;
        boolean[] reported = new boolean[2];
        application.addListener(new MyApplication.AutoCropListener() {
            @Override
            public void onPageProcessed(long doc, long page, boolean success) {
                reported[0] = doc == docId && page == pageId && success;
            }

            @Override
            public void onServiceStopped() {
                reported[1] = true;
            }
        });
        // The document counts as cropping from this start until the service stops.
        application.startAutoCrop(docId, pageId, true);
        assertTrue(application.isDocCropping(docId));
        // The service is started again, with start id 2; it crops the page and then stops, which
        // the listener records.
        Robolectric.buildService(AutoCropService.class, autoCropStarted()).create().startCommand(0, 2);
        Background.await(() -> reported[1]);
        assertTrue(reported[0]);
        assertFalse(application.isDocCropping(docId));
        Image cropped = model.getCroppedImage(pageId);
        // The same size as the document-mode crop: about 330 by 465.
        assertEquals(330, cropped.getSize().getWidth(), 10);
        assertEquals(465, cropped.getSize().getHeight(), 10);
    }

    /** The last start of the auto-crop service. */
    private Intent autoCropStarted() {
        // The last intent that started AutoCropService, or null if none did.
        Intent last = null;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            last = AutoCropService.class.getName().equals(started.getComponent().getClassName()) ? started : last;
        }
        return last;
    }

    private static MyApplication app(Activity activity) {
        // Cast to MyApplication, which holds the bitmaps that intents pass by key.
        return (MyApplication) activity.getApplication();
    }
}
