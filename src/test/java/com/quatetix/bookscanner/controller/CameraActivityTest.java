package com.quatetix.bookscanner.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.quatetix.bookscanner.Background;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.TestImages;
import com.quatetix.bookscanner.common.util.LsdNativeTest;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.image.RecyclableDrawable;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;
import com.quatetix.stubs.ShadowCameraPictures;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /** The page's corners in the camera's 800 x 600 pictures. */
    private static final float[] PAGE = {120, 60, 680, 90, 650, 560, 150, 530};
    private final Application app = RuntimeEnvironment.getApplication();
    private final DocumentModel model = new DocumentModel();
    private final byte[] sharp = TestImages.jpeg(page(0));
    /**
     * Both pictures come from the same page, so the two differ only in sharpness.
     */
    private final byte[] blurred = TestImages.jpeg(TestImages.blurred(page(0)));

    /** A phone's back camera with autofocus, and the permission to use it. */
    @Before
    public void backCamera() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EULA_ACCEPTED", true).commit();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The camera must be registered before Camera.open(0) can return it.
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        shadowOf(camera.getParameters()).setSupportedFocusModes("auto", "infinity");
        // The tests rely on parameters set through this released camera being seen when the
        // activity opens camera 0 again.
        camera.release();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The page on a desk, with a square of the colour (0: none) on its top or bottom. */
    private static Bitmap page(int mark) {
        Bitmap page = LsdNativeTest.pageOnDesk(800, 600, PAGE);
        if (mark != 0) {
            Paint paint = new Paint();
            paint.setColor(mark);
            // A red mark goes near the top (y 100–150) and any other colour near the bottom (y
            // 460–510), both in x 380–440.
            float top = mark == Color.RED ? 100 : 460;
            new Canvas(page).drawRect(380, top, 440, top + 50, paint);
        }
        return page;
    }

    private static Intent scanIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", -1L);
    }

    /** The camera screen with its preview's surface shown and the camera open. */
    private static CameraActivity start(Intent intent) {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // The camera only opens once the preview surface reports a size, which Robolectric does
        // not do by itself.
        shadowOf((SurfaceView) activity.findViewById(R.id.cameraPreview)).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 480);
        // The controller is created in the background, so the test waits for it before touching
        // the camera.
        Background.await(() -> activity.controller != null);
        return activity;
    }

    /** Presses the shutter and plays the camera's part (frames, autofocus) until the screen closes. */
    private static void scan(CameraActivity activity) {
        activity.findViewById(R.id.cameraShutter).performClick();
        Camera camera = (Camera) activity.camera.getRawCamera();
        ShadowCameraPictures lens = (ShadowCameraPictures) Shadow.extract(camera);
        Background.await(() -> {
            // The finishing check comes first, so no frame or focus answer is fed after the screen
            // has closed.
            if (activity.isFinishing()) {
                return true;
            }
            lens.showPreviewFrame();
            if (lens.hasRequestedAutoFocus()) {
                // Every requested autofocus succeeds, so each capture step can go on.
                lens.invokeAutoFocusCallback(true, camera);
            }
            return false;
        });
    }

    private PageProperties scannedPage(CameraActivity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        long docId = shadowOf(activity).getResultIntent().getLongExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", -1);
        // The new document must hold exactly the scanned page, and page indexes start at 1.
        assertEquals(1, model.getDocument(docId).getNumPages());
        return model.getPageByIndex(docId, 1);
    }

    @Test
    public void scanFromTheDocumentListAddsThePageToANewDocument() throws Exception {
        DocumentListActivity list = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.menuScan);
        // a free user is offered the upgrade first; "not now" goes on to the camera
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // An always-true wait lets pending background and main-thread work run once.
        Background.await(() -> true);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        ShadowCameraPictures.setPictures(blurred, sharp);   // with flash, without

        CameraActivity camera = start(intent);
        scan(camera);

        PageProperties page = scannedPage(camera);
        assertEquals(2, ShadowCameraPictures.getShots());
        assertArrayEquals(sharp, model.getRawImage(page.getId()).getData());
        QuadInfo quad = model.getCropQuad(page.getId());
        assertNotNull(quad);
        for (int i = 0; i < 4; i++) {
            Point p = quad.getPoints().get(i);
            // The quad is in the source image's pixels, so it is scaled to 800 × 600 before being
            // compared with PAGE within 20 pixels.
            double x = p.x * 800.0 / quad.getSrcWidth(), y = p.y * 600.0 / quad.getSrcHeight();
            assertTrue("corner " + i + " at " + x + ", " + y, Math.hypot(x - PAGE[2 * i], y - PAGE[2 * i + 1]) < 20);
        }
        // back on the list: the new document, the page its thumbnail, and the page on to the crop screen
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        Background.await(() -> thumbnailShown(list));
        Intent crop = shadowOf(list).getNextStartedActivity();
        assertEquals(PageEnhanceActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Collections.singletonList(page.getId()), crop.getSerializableExtra("CROP_PAGE_LIST"));
        // its quad is looked for in the background (AutoCropService, as for imported pages)
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(service -> service.getLongExtra("AUTO_CROP_SERVICE_PAGE_ID", -1) == page.getId()));
    }

    private static boolean thumbnailShown(DocumentListActivity list) {
        AbsListView rows = (AbsListView) list.getFragmentManager().findFragmentByTag(DocumentListActivity.ProcType.ALL.name())
                .getView().findViewById(R.id.docItemView);
        // Exactly one row is required, and its image must be the loaded thumbnail drawable.
        return rows.getCount() == 1 && rows.getChildCount() == 1
                && ((ImageView) rows.getChildAt(0).findViewById(R.id.documentItemImageView)).getDrawable() instanceof RecyclableDrawable;
    }

    @Test
    public void focusMeasurementPicksTheSharperOfTheFlashAndNoFlashShots() throws Exception {
        // Here the flash shot is the sharp one, so choosing it must leave flashUsed set.
        ShadowCameraPictures.setPictures(sharp, blurred);

        CameraActivity camera = start(scanIntent());
        scan(camera);

        assertTrue(camera.controller.flashUsed);
        assertArrayEquals(sharp, model.getRawImage(scannedPage(camera).getId()).getData());
        assertEquals(2, ShadowCameraPictures.getShots());
        // the chosen shot is handed on without another takePicture, so none is left pending
        assertEquals(0, camera.controller.getPendingPictures());
    }

    @Test
    public void aBlurredPictureIsTakenAgainWithMoreExposure() throws Exception {
        byte[] retaken = TestImages.jpeg(page(Color.BLUE));
        // The retake carries a blue mark, which proves the stored page is the third shot and not
        // an earlier one.
        ShadowCameraPictures.setPictures(blurred, blurred, retaken);

        CameraActivity camera = start(scanIntent());
        scan(camera);

        assertEquals(3, ShadowCameraPictures.getShots());
        assertArrayEquals(retaken, model.getRawImage(scannedPage(camera).getId()).getData());
    }

    @Test
    public void whenTheExposureCanNotBeRaisedTheTopAndBottomFocusedShotsAreStitchedIntoOnePage() throws Exception {
        Camera device = Camera.open(0);
        // With compensation limited to 0..0 the exposure can not be raised, and the scan turns to
        // the two focused shots.
        device.getParameters().set("max-exposure-compensation", 0);
        device.getParameters().set("min-exposure-compensation", 0);
        device.release();
        // The shots are taken in this order: two blurred, then one with a red top mark, then one
        // with a blue bottom mark.
        ShadowCameraPictures.setPictures(blurred, blurred, TestImages.jpeg(page(Color.RED)), TestImages.jpeg(page(Color.BLUE)));

        CameraActivity camera = start(scanIntent());
        scan(camera);

        assertEquals(4, ShadowCameraPictures.getShots());
        byte[] page = model.getRawImage(scannedPage(camera).getId()).getData();
        Bitmap stitched = BitmapFactory.decodeByteArray(page, 0, page.length);
        // the flat page: about 530 x 470 (its mean sides), paper up to its corners
        assertEquals(530, stitched.getWidth(), 15);
        assertEquals(470, stitched.getHeight(), 15);
        int w = stitched.getWidth(), h = stitched.getHeight();
        for (int[] corner : new int[][]{{3, 3}, {w - 4, 3}, {w - 4, h - 4}, {3, h - 4}}) {
            // Paper at 235 passes and the desk at 45 fails, so the warp must reach the page's
            // corners, checked 3 pixels in.
            assertTrue(Color.red(stitched.getPixel(corner[0], corner[1])) > 200);
        }
        // the top from the top-focused shot, the bottom from the bottom-focused one
        assertArrayEquals(new int[]{1, 0}, colours(stitched, 0, h / 3));
        assertArrayEquals(new int[]{0, 1}, colours(stitched, 2 * h / 3, h));
    }

    /** Whether the rows hold red and blue pixels: {red, blue} as 1 or 0. */
    private static int[] colours(Bitmap bitmap, int fromRow, int toRow) {
        int[] found = new int[2];
        for (int y = fromRow; y < toRow; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // OR-ing keeps a colour flagged once any pixel in the rows has shown it.
                found[0] |= TestImages.isRed(pixel) ? 1 : 0;
                found[1] |= TestImages.isBlue(pixel) ? 1 : 0;
            }
        }
        return found;
    }

    @Test
    public void withoutACameraOrItsPermissionTheScreenSaysSoAndCloses() {
        ShadowCamera.clearCameraInfo();
        CameraActivity noCamera = Robolectric.buildActivity(CameraActivity.class, scanIntent()).setup().get();
        assertEquals(app.getString(R.string.no_camera_available), ShadowToast.getTextOfLatestToast());
        assertTrue(noCamera.isFinishing());

        // Registers the camera again after clearCameraInfo, so only the permission is missing in
        // this second case.
        backCamera();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CameraActivity denied = Robolectric.buildActivity(CameraActivity.class, scanIntent()).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED.
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals(app.getString(R.string.permission_denied_settings), ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
    }
}
