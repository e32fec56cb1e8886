package com.quatetix.bookscanner.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.quatetix.bookscanner.Background;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.CommonPreferences.OCRLanguage;
import com.quatetix.bookscanner.common.util.OcrResults;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * OcrPageActivity as opened for a two-page English document: the results screen it opens, what it
 * stores for each page, moving to the background and cancelling; and getPageRegions on its own.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrPageActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final DocumentModel model = new DocumentModel();
    private long docId;
    private long[] pages;

    /**
     * A title line (serif, in a region cut tight to its ink: checks that such a title is read
     * right), two paragraphs and a picture, dark on white.
     */
    static Bitmap textPage() {
        // 1000 by 1400. Title baseline at 120; paragraph baselines 30 apart from 250 and from 520;
        // the picture is 600 by 400 at 200,800.
        Bitmap page = Bitmap.createBitmap(1000, 1400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(36);
        paint.setTypeface(Typeface.SERIF);
        canvas.drawText("ill will", 300, 120, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(22);
        for (int i = 0; i < 6; i++)
            canvas.drawText("The quick brown fox jumps over the lazy dog again", 80, 250 + i * 30, paint);
        for (int i = 0; i < 5; i++)
            canvas.drawText("Second paragraph text goes on and on here too", 80, 520 + i * 30, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(200, 800, 800, 1200, paint);
        return page;
    }

    /** A document of two such pages. */
    @Before
    public void documentAndEnglish() throws IOException {
        // One JPEG serves both pages, so both must be read alike.
        File jpeg = tmp.newFile("page.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            textPage().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        DocumentInfo info = new DocumentInfo();
        info.setName("Letter");
        docId = model.addDocument(info);
        pages = new long[2];
        for (int i = 0; i < pages.length; i++)
            pages[i] = model.addPage(docId, jpeg.getPath(), false, new PageProperties(model.getDocument(docId)));
    }

    /** The screen as DocumentListViewFragment.startOcrForDocument opens it. */
    private Activity start() {
        return OcrResultFiles.startRecognition(docId, pages);
    }

    /**
     * This page's OcrResults, not a title: load finds what recognition saved for it, and
     * getFilePath stays null while nothing was saved.
     */
    private static OcrResults results(long pageId) {
        OcrResults results = new OcrResults();
        results.setIsTitle(false);
        results.setPageID(pageId);
        return results;
    }

    /**
     * The region file holds two ints before the count of regions; only the third is read.
     */
    private static int regionCount(File regionFile) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(regionFile))) {
            in.readInt();
            in.readInt();
            return in.readInt();
        }
    }

    @Test
    public void recognisesEveryPageOfTheDocumentThenOpensTheResults() throws IOException {
        Activity activity = start();

        // Recognition runs in the background, so the results screen is awaited, not looked for at
        // once.
        Background.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageOcrResultsActivity.class.getName(), shown.getComponent().getClassName());
        assertArrayEquals(pages, shown.getLongArrayExtra("OCR_RESULTS_PAGE_IDS"));
        assertArrayEquals(new String[] {"eng", "eng"}, shown.getStringArrayExtra("OCR_RESULTS_PAGE_LANGUAGES"));
        assertEquals("Letter", shown.getStringExtra("DOCUMENT_OR_PAGE_NAME"));
        for (long page : pages) {
            OcrResults results = results(page);
            assertTrue(results.load(null));
            assertTrue(results.toString(), results.toString().contains("quick brown fox jumps over the lazy dog"));
            assertTrue(model.getPage(page).getRecognizedContent().contains("ill will"));
            assertTrue(model.getPage(page).getRecognizedContent().contains("Second paragraph text goes on"));
            assertEquals(OCRLanguage.ENGLISH, model.getPage(page).getRecognizedContentLang());
            // The region file can appear after the results screen has started, so it is awaited
            // rather than looked up once.
            Background.await(() -> DocumentModel.findPageRegionFile(app, page) != null);
            // Four regions, as getPageRegions finds on this page.
            assertEquals(4, regionCount(DocumentModel.findPageRegionFile(app, page)));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("RECOGNIZE_DOCUMENT", false));

        // the words read on the page are marked where they are: on ink
        List<Rect> marks = ((OcrPageFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentContainer)).mAnimationRects;
        // The page holds over a hundred words (2 in the title, 60 and 45 in the paragraphs), so
        // more than 20 marks means words were marked, not just blocks.
        assertTrue(marks.size() > 20);
        Bitmap page = textPage();
        for (Rect mark : marks) {
            // Every mark lies within the page, so getPixel below stays in range.
            assertTrue(mark.toString(), new Rect(0, 0, page.getWidth(), page.getHeight()).contains(mark));
            // Everything drawn is black or gray, so the red channel stands for brightness; a mark
            // over white paper alone would keep 255.
            int darkest = 255;
            for (int x = mark.left; x < mark.right; x++)
                for (int y = mark.top; y < mark.bottom; y++)
                    darkest = Math.min(darkest, Color.red(page.getPixel(x, y)));
            assertTrue(mark.toString(), darkest < 128);
        }
    }

    @Test
    public void findsTheTitleParagraphsAndPictureOfAPageButNothingOnABlankOne() {
        // getPageRegions gives five ints a region, read here as type, left, top, width and height:
        // the picture drawn from 200,800 to 800,1200 comes back as 200, 800, 600, 400.
        int[] regions = OcrPageFragment.getPageRegions(textPage());

        assertEquals(20, regions.length);
        // The regions come top to bottom: title, first paragraph, second paragraph, picture.
        int[] types = {regions[0], regions[5], regions[10], regions[15]};
        assertArrayEquals(new int[] {OcrPageFragment.SIP_RT_TEXT, OcrPageFragment.SIP_RT_TEXT,
                OcrPageFragment.SIP_RT_TEXT, OcrPageFragment.SIP_RT_IMAGE}, types);
        // the title: one line at the top, narrower than the paragraphs
        assertTrue(regions[2] < 120 && regions[2] + regions[4] > 110 && regions[3] < 300);
        // each paragraph holds its lines and stops above the next block
        assertTrue(regions[7] < 250 && regions[7] + regions[9] < 520 && regions[12] + regions[14] < 800);
        // the picture, to within a few pixels
        assertTrue(Math.abs(regions[16] - 200) <= 2 && Math.abs(regions[17] - 800) <= 2
                && Math.abs(regions[18] - 600) <= 2 && Math.abs(regions[19] - 400) <= 2);

        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // A page without ink gives null, not an empty array.
        assertNull(OcrPageFragment.getPageRegions(blank));
    }

    @Test
    public void movingToTheBackgroundHandsThePagesToThePoolWhichStoresTheirText() {
        Activity activity = start();

        activity.findViewById(R.id.moveToBackGroundButton).performClick();

        // The background button finishes the screen at once and reports IS_BACKGROUND_RECOGNITION
        // to the caller.
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(OcrPageFragment.IS_BACKGROUND_RECOGNITION, false));
        // the pool's pages end in either order: each is awaited with its text stored in English
        Background.await(() -> results(pages[0]).getFilePath() != null && results(pages[1]).getFilePath() != null
                && model.getPage(pages[0]).getRecognizedContentLang() == OCRLanguage.ENGLISH
                && model.getPage(pages[1]).getRecognizedContentLang() == OCRLanguage.ENGLISH);
    }

    @Test
    public void cancellingClosesTheScreenWithoutResults() {
        Activity activity = start();

        activity.findViewById(R.id.cancelOCRButton).performClick();

        Background.await(activity::isFinishing);
        // Only the first page is checked: no results file, and its language is still UNDEFINED.
        assertNull(results(pages[0]).getFilePath());
        assertEquals(OCRLanguage.UNDEFINED, model.getPage(pages[0]).getRecognizedContentLang());
    }
}
