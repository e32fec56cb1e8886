package com.quatetix.bookscanner.model;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;

import com.quatetix.bookscanner.TestImages;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.OperationStatus;
import com.quatetix.bookscanner.common.util.LineSegment;
import com.quatetix.bookscanner.common.util.PageOutline;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.ImageOrientation;
import com.quatetix.bookscanner.model.DocumentModel.DocListSortBy;
import com.quatetix.bookscanner.model.DocumentModel.SortOrder;
import com.quatetix.bookscanner.model.PageProperties.PageBookModeType;
import com.quatetix.bookscanner.model.PageProperties.PageCropMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentModelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private DocumentModel model;
    private int imageCount;

    @Before
    public void attach() {
        // The database is attached before each test and released after it, so every test gets its
        // own model.
        DocumentModel.attachDatabase(context);
        model = new DocumentModel();
    }

    @After
    public void release() {
        DocumentModel.releaseDatabase();
    }

    private long newDocument(String name) {
        DocumentInfo d = new DocumentInfo();
        d.setName(name);
        return model.addDocument(d);
    }

    private long addPage(long docId) throws IOException {
        // A new file name for each image, because a moved source must not collide with a later
        // one.
        File jpeg = TestImages.jpeg(tmp.getRoot(), "page" + imageCount++ + ".jpg", 40, 20);
        return model.addPage(docId, jpeg.getPath(), false, new PageProperties(model.getDocument(docId)));
    }

    private File storage(String path) {
        return new File(AppUtils.getStorageDir(context), path);
    }

    private File rawImage(long rawImageId) {
        // Raw images are bucketed by thousands: ID 1234 lives at raw_images/1/1234. Tests pass
        // page IDs here, as a new page's raw image ID is its page ID.
        return storage("raw_images/" + rawImageId / 1000 + "/" + rawImageId);
    }

    /**
     * Reads the "_id" column and closes the cursor.
     */
    private static List<Long> ids(Cursor c) {
        List<Long> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getLong(c.getColumnIndex("_id")));
        }
        c.close();
        return ids;
    }

    // Job: create a document and add pages from image files

    @Test
    public void documentIsCreatedAndPagesAreAddedFromImageFiles() throws Exception {
        long docId = model.addDocument(new DocumentInfo());
        // A document added without a name is called "Scan" plus its ID.
        assertEquals("Scan" + docId, model.getDocument(docId).getName());

        File kept = TestImages.jpeg(tmp.getRoot(), "kept.jpg", 40, 20);
        File moved = TestImages.jpeg(tmp.getRoot(), "moved.jpg", 40, 20);
        long p1 = model.addPage(docId, kept.getPath(), false, new PageProperties(model.getDocument(docId)));
        // With true the source file is moved into storage, so it no longer exists at its old path.
        long p2 = model.addPage(docId, moved.getPath(), true, new PageProperties(model.getDocument(docId)));

        assertTrue(kept.exists());
        assertFalse(moved.exists());
        assertTrue(rawImage(p1).isFile());
        assertTrue(rawImage(p2).isFile());
        assertEquals(2, model.getNumPages(docId));
        DocumentInfo doc = model.getDocument(docId);
        assertEquals(2, doc.getNumPages());
        // The first page added becomes the title page. Indexes within a document start at 1.
        assertEquals(p1, doc.getTitlePageId());
        PageProperties page = model.getPage(p2);
        assertEquals(docId, page.getDocument().getId());
        assertEquals(2, page.getIdxWithinDoc());
        assertEquals("moved.jpg", page.getOriginalImageName());
        assertEquals(asList(p1, p2), ids(model.getPageList(docId)));
    }

    @Test
    public void pagesThatCanNotBeAddedLeaveNothingAndCameraShotsKeepTheirData() throws Exception {
        long docId = newDocument("Doc");
        File text = tmp.newFile("notes.jpg");
        java.nio.file.Files.write(text.toPath(), "no picture".getBytes());
        // A .jpg name with no image content is refused with -1 and a bad-type status, and no page
        // row is left.
        assertEquals(-1, model.addPage(docId, text.getPath(), false, new PageProperties(model.getDocument(docId))));
        assertEquals(OperationStatus.ERROR_BAD_IMAGE_TYPE, model.getStatus());
        assertEquals(0, model.getNumPages(docId));

        // foreign keys are on: no page for a document that does not exist
        assertEquals(-1, model.addPage(999, TestImages.jpeg(tmp.getRoot(), "x.jpg", 8, 8).getPath(), false,
                new PageProperties(model.getDocument(docId))));
        assertEquals(OperationStatus.ERROR_DATABASE, model.getStatus());

        // a negative document ID makes a new document for the page
        long page = model.addPage(-1, TestImages.jpeg(tmp.getRoot(), "n.jpg", 8, 8).getPath(), false,
                new PageProperties(model.getDocument(docId)));
        assertNotEquals(docId, model.getDocumentByPage(page).getId());

        byte[] shot = java.nio.file.Files.readAllBytes(TestImages.jpeg(tmp.getRoot(), "shot.jpg", 8, 8).toPath());
        long camera = model.addPageFromCustomCamera(docId, shot, new PageProperties(model.getDocument(docId)),
                new float[] {1f, 2f, 3f}, false);
        // The camera bytes are stored as given: same length.
        assertEquals(shot.length, rawImage(camera).length());
        PageProperties p = model.getPage(camera);
        assertTrue(p.hasOrientationData());
        assertEquals(2f, p.getOrientationDataX(), 0f);
        assertEquals(3f, p.getOrientationDataY(), 0f);
        assertEquals(1f, p.getOrientationDataZ(), 0f);
    }

    // Job: rename, copy and delete documents; copy, move and delete pages

    @Test
    public void documentsAndPagesAreRenamedCopiedMovedAndDeleted() throws Exception {
        long a = newDocument("A");
        long p1 = addPage(a);
        long p2 = addPage(a);
        long b = newDocument("B");
        long p3 = addPage(b);

        // Names are trimmed before they are stored.
        assertTrue(model.setDocumentName(a, " Receipts "));
        assertEquals("Receipts", model.getDocument(a).getName());

        // Document -1 puts the copy in a new document. The copy shares the original's raw image.
        long copy = model.copyPage(p1, -1, 0);
        long c = model.getDocumentByPage(copy).getId();
        assertNotEquals(a, c);
        assertEquals(p1, model.getPage(copy).getRawImageId());

        // Position 1 is the first place, so p2 goes ahead of p3.
        assertTrue(model.movePageToDocument(p2, b, 1));
        assertEquals(asList(p2, p3), ids(model.getPageList(b)));
        assertEquals(asList(p1), ids(model.getPageList(a)));

        assertTrue(model.deletePage(p3));
        assertNull(model.getPage(p3));
        assertFalse(rawImage(p3).exists());

        // A shared raw image outlives the first document deleted and goes with the last page that
        // refers to it. The trash folder ends up empty.
        assertTrue(model.deleteDocument(a));
        assertNull(model.getDocument(a));
        assertTrue(rawImage(p1).exists()); // the copy still shows it
        assertTrue(model.deleteDocument(c));
        assertFalse(rawImage(p1).exists());
        assertEquals(0, storage("deleted_raw_images").list().length);
    }

    @Test
    public void failedDeleteRollsBackAndRestoresImages() throws Exception {
        long docId = newDocument("Doc");
        long p1 = addPage(docId);
        long p2 = addPage(docId);
        // the trash place of p2's image is taken, so moving it there fails
        assertTrue(storage("deleted_raw_images/0/" + p2 + "/blocker").mkdirs());

        // The whole delete is rolled back: both rows stay, and both images are back in place.
        assertFalse(model.deleteDocument(docId));
        assertEquals(asList(p1, p2), ids(model.getPageList(docId)));
        assertTrue(rawImage(p1).isFile());
        assertTrue(rawImage(p2).isFile());
    }

    @Test
    public void pageIndexesStayContiguousAndTheTitlePageFollows() throws Exception {
        long d = newDocument("D");
        long p1 = addPage(d);
        long p2 = addPage(d);
        long p3 = addPage(d);

        // Moving index 1 to index 3 puts p1 last. The others shift up.
        assertTrue(model.movePageWithinDocument(d, 1, 3));
        assertEquals(asList(p2, p3, p1), ids(model.getPageList(d)));
        // Inserting at index 1 pushes every page down by one.
        long copy = model.copyPage(p1, d, 1);
        assertEquals(asList(copy, p2, p3, p1), ids(model.getPageList(d)));

        assertTrue(model.setDocumentTitlePage(d, p2));
        // Deleting the title page hands the title to the new first page. Indexes close up to 1..3,
        // so p1 is now third.
        assertTrue(model.deletePage(p2));
        assertEquals(copy, model.getDocument(d).getTitlePageId());
        assertEquals(p1, model.getPageByIndex(d, 3).getId());

        // moving the title page out gives its document a new one
        long other = newDocument("Other");
        // Position 0 into an empty document gives index 1. The old document's title passes to p3,
        // its first remaining page.
        assertTrue(model.movePageToDocument(copy, other, 0));
        assertEquals(p3, model.getDocument(d).getTitlePageId());
        assertEquals(1, model.getPage(copy).getIdxWithinDoc());
    }

    // Job: favourites

    @Test
    public void favouritesAreRankedAndListedByRank() {
        long a = newDocument("A");
        long b = newDocument("B");
        assertTrue(model.setDocumentFavoriteRank(b, 1));
        assertEquals(1, model.getDocument(b).getFavoriteRank());

        // The fourth argument 1 lists only favourites, and 0 lists all. The last argument is the
        // row limit.
        assertEquals(asList(b), ids(model.getDocumentList(null, DocListSortBy.NAME, SortOrder.ASC, 1, 100)));
        assertEquals(asList(a, b), ids(model.getDocumentList(null, DocListSortBy.NAME, SortOrder.ASC, 0, 100)));
    }

    // Job: the document list query

    @Test
    public void documentListIsFilteredSortedAndLimited() throws Exception {
        long x = newDocument("beta");
        long y = newDocument("Alpha");
        long z = newDocument("gamma");
        addPage(x);
        addPage(y);
        addPage(y);
        model.setDocTime(x, 100);
        model.setDocTime(y, 300);
        model.setDocTime(z, 200);
        model.setDocAccessTime(x, 300);
        model.setDocAccessTime(z, 100);
        // The camera roll document is made on request and never shows in the list.
        assertTrue(model.getCameraRollDocument().getId() > 0); // exists, but is never listed

        // Name sorting ignores case: Alpha, beta, gamma.
        assertEquals(asList(y, x, z), ids(model.getDocumentList(null, DocListSortBy.NAME, SortOrder.ASC, 0, 10)));
        assertEquals(asList(z, x, y), ids(model.getDocumentList(null, DocListSortBy.NAME, SortOrder.DESC, 0, 10)));
        assertEquals(asList(y, z, x), ids(model.getDocumentList(null, DocListSortBy.TIME, SortOrder.DESC, 0, 10)));
        // Page counts are 0 (z), 1 (x) and 2 (y).
        assertEquals(asList(z, x, y), ids(model.getDocumentList(null, DocListSortBy.PAGES, SortOrder.ASC, 0, 10)));
        assertEquals(asList(y, x, z), ids(model.getDocumentList(null, DocListSortBy.ACCESS_TIME, SortOrder.DESC, 0, 10)));
        // The limit is applied after sorting: times 100 (x) and 200 (z).
        assertEquals(asList(x, z), ids(model.getDocumentList(null, DocListSortBy.TIME, SortOrder.ASC, 0, 2)));
        // The filter matches "Alpha" regardless of case.
        assertEquals(asList(y), ids(model.getDocumentList("ALP", DocListSortBy.NAME, SortOrder.ASC, 0, 10)));
    }

    // Job: crop data and image versions

    @Test
    public void cropDataIsStoredAndReadBackAndImageVersionsAreUsed() throws Exception {
        long p = addPage(newDocument("D"));
        // Quad and outline sizes match the 40x20 page image.
        QuadInfo quad = new QuadInfo(40, 20, asList(new Point(1, 2), new Point(38, 1), new Point(39, 19), new Point(2, 18)), 0.5);
        List<LineSegment> edges = asList(new LineSegment(0, 0, 40, 0), new LineSegment(0, 20, 40, 20));
        List<Point> corners = asList(new Point(0, 0), new Point(20, 0), new Point(40, 0), new Point(40, 20), new Point(20, 20), new Point(0, 20));
        List<Point[]> outlineEdges = asList(new Point[] {new Point(0, 0), new Point(40, 0)}, new Point[] {new Point(40, 0), new Point(40, 20)},
                new Point[] {new Point(40, 20), new Point(0, 20)}, new Point[] {new Point(0, 20), new Point(0, 0)});
        PageOutline outline = new PageOutline(40, 20, corners, outlineEdges, asList(true, false, true, false), 1.5);
        assertTrue(model.setCropQuad(p, quad));
        assertTrue(model.setCropEdges(p, edges));
        assertTrue(model.setBookCropQuad(p, outline));
        assertTrue(model.setCropRatio(p, 1.41f));
        assertTrue(model.setCropBookRatio(p, 0.7f));

        assertEquals(quad.getPoints(), model.getCropQuad(p).getPoints());
        assertEquals(20.0, model.getCropEdges(p).get(1).getY2(), 0);
        assertTrue(model.getCropBookQuad(p).matches(outline));
        assertEquals(1.41f, model.getPage(p).getCropDataRatio(), 0f);
        assertEquals(0.7f, model.getPage(p).getCropBookDataRatio(), 0f);

        // Adding a cropped image sets the image version to 2.
        assertTrue(model.addCroppedImage(p, TestImages.jpeg(tmp.getRoot(), "crop.jpg", 16, 12).getPath(), false));
        assertEquals(2, model.getPage(p).getImageVersion());
        assertEquals(16, model.getCroppedImage(p).getSize().getWidth());
        // Version 0 reads the raw 40-wide image, and the crop quad then reads back null.
        assertTrue(model.setUsedImageVersion(p, 0));
        assertEquals(40, model.getCroppedImage(p).getSize().getWidth());
        assertNull(model.getCropQuad(p));
    }

    @Test
    public void copiedPageKeepsCropModeAndSharesItsCroppedImage() throws Exception {
        long d = newDocument("D");
        long p = addPage(d);
        assertTrue(model.setPageCropModeAndBookModeType(p, PageCropMode.PAGE_CROP_MODE_BOOK.getValue(),
                PageBookModeType.PAGE_BOOK_MODE_TYPE_LEFT_PAGE.getCode()));
        assertTrue(model.addCroppedImage(p, TestImages.jpeg(tmp.getRoot(), "crop.jpg", 16, 12).getPath(), false));

        long copy = model.copyPage(p, d, 0);
        PageProperties c = model.getPage(copy);
        assertEquals(PageCropMode.PAGE_CROP_MODE_BOOK, c.getCropMode());
        assertEquals(PageBookModeType.PAGE_BOOK_MODE_TYPE_LEFT_PAGE, c.getBookModeType());

        // a new cropped image for the original keeps the old one for the copy
        assertTrue(model.addCroppedImage(p, TestImages.jpeg(tmp.getRoot(), "crop2.jpg", 24, 12).getPath(), true));
        assertEquals(24, model.getCroppedImage(p).getSize().getWidth());
        assertEquals(16, model.getCroppedImage(copy).getSize().getWidth());
        assertNotEquals(c.getCroppedImageId(), model.getPage(p).getCroppedImageId());
    }

    // Job: a page's image read back

    @Test
    public void pageImageIsReadBackWithSizeOrientationAndScaledBitmap() throws Exception {
        long d = newDocument("D");
        File jpeg = TestImages.jpeg(tmp.getRoot(), "turned.jpg", 64, 32, ExifInterface.ORIENTATION_ROTATE_90);
        long p = model.addPage(d, jpeg.getPath(), false, new PageProperties(model.getDocument(d)));

        Image image = model.getRawImage(p);
        assertEquals(64, image.getSize().getWidth());
        assertEquals(32, image.getSize().getHeight());
        assertEquals(ImageOrientation.ROTATE_90, image.getSize().getOrientation());
        // The EXIF rotation shows the page as 32x64, so 16x32 is half size. The red left half
        // lands on top.
        Bitmap bitmap = image.getScaledBitmap(16, 32, null, Image.RestrictMemory.NONE);
        assertEquals(16, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
        assertTrue(TestImages.isRed(bitmap.getPixel(8, 2)));
    }

    @Test
    public void storedRotationAppliesToEveryVersionAndMissingImagesAreErrors() throws Exception {
        long p = addPage(newDocument("D"));
        // A stored rotation overrides EXIF for both the raw and the cropped read.
        assertTrue(model.setProcessedImageOrientation(p, ImageOrientation.ROTATE_180));
        assertEquals(ImageOrientation.ROTATE_180, model.getRawImage(p).getSize().getOrientation());
        assertEquals(ImageOrientation.ROTATE_180, model.getCroppedImage(p).getSize().getOrientation());

        assertTrue(rawImage(p).delete());
        // With no cropped image, the cropped read falls back to the raw file. Once that file is
        // gone it yields null and ERROR_IO.
        assertNull(model.getCroppedImage(p));
        assertEquals(OperationStatus.ERROR_IO, model.getStatus());
    }
}
