package com.quatetix.bookscanner.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.camera.CameraApi;
import com.quatetix.bookscanner.camera.CameraFactory;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.OperationStatus;
import com.quatetix.bookscanner.common.util.LsdNative;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Scans a page with the camera in the precise mode (CameraPreciseModeController): the preview's
 * frames go through page detection (LsdNative) and the page's quad goes to the controller; the
 * shutter button asks it for the page's picture, which it takes once it sees the page. The
 * picture it chooses is added as a page to the document of extra OPEN_DOCUMENT_SELECTED_DOC_ID
 * (-1: a new document), and the result carries that document's id and the new pages' (PAGES).
 */
public class CameraActivity extends Activity implements CameraPreciseModeController.ScanListener, Camera.ShutterCallback,
        CameraApi.OpenCallback, SurfaceHolder.Callback, LsdNative.LsdListener {

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private final LogHelper log = new LogHelper(this);
    private final LsdNative lsd = new LsdNative();
    CameraApi camera;
    CameraPreciseModeController controller;
    private SurfaceHolder surfaceHolder;
    private int previewWidth, previewHeight;
    private int[] lastQuad;
    private boolean detecting;
    private boolean scanFinished;
    private int pendingPages;
    private final ArrayList<Long> addedPages = new ArrayList<>();
    private long docId;

    private final CameraApi.PreviewFrameListener previewListener = new CameraApi.PreviewFrameListener() {
        @Override
        public void onPreviewFrame(ByteBuffer frame, int formatFlag, int orientationAngle, CameraApi camera) {
            if (detecting) {
                return;
            }
            detecting = true;
            lsd.start(formatFlag, frame, previewWidth, previewHeight, lastQuad, CameraActivity.this, false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        docId = getIntent().getLongExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", -1);
        ((SurfaceView) findViewById(R.id.cameraPreview)).getHolder().addCallback(this);
        findViewById(R.id.cameraShutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        if (!CameraFactory.isAvailable(this)) {
            fail(OperationStatus.NO_CAMERA_AVAILABLE);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            CameraFactory.openCamera(this, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CameraFactory.openCamera(this, this);
        } else {
            AppUtils.handlePermissionDenied(this);
            finish();
        }
    }

    @Override
    public void onCameraOpened(CameraApi camera) {
        this.camera = camera;
        // CameraParameters name the legacy camera's settings under other labels (LegacyParameters):
        // getSupportedPictureSizes/setPreviewFpsRange are the preview's sizes, getSupportedPreviewSizes/
        // setPictureSize the picture's
        CameraApi.CameraParameters parameters = camera.getParameters();
        for (CameraApi.Resolution size : parameters.getSupportedPictureSizes()) {
            if (size.width <= 1280 && size.width * size.height > previewWidth * previewHeight) {
                previewWidth = size.width;
                previewHeight = size.height;
            }
        }
        parameters.setPreviewFpsRange(previewWidth, previewHeight);
        CameraApi.Resolution largest = null;
        for (CameraApi.Resolution size : parameters.getSupportedPreviewSizes()) {
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        parameters.setPictureSize(largest.width, largest.height);
        camera.setParameters(parameters);
        camera.setDisplayOrientation((camera.getOrientation(this) - getDeviceOrientation() + 360) % 360);
        controller = new CameraPreciseModeController(this, camera, this);
        startPreview();
    }

    @Override
    public void onNoCamera() {
        fail(OperationStatus.ERROR_OPENNING_CAMERA);
    }

    private void fail(OperationStatus status) {
        Toast.makeText(this, status.getResId(), Toast.LENGTH_LONG).show();
        finish();
    }

    /** Once both the camera and the preview's surface are there. */
    private void startPreview() {
        if (camera == null || surfaceHolder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            log.e("Could not show the preview", e);
            fail(OperationStatus.ERROR_STARTING_CAMERA);
            return;
        }
        camera.startPreview();
        camera.setPreviewCallback(previewListener);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (surfaceHolder == null) {
            surfaceHolder = holder;
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** The shutter: the controller takes the page's picture at the next frame that shows the page. */
    private void startScan() {
        if (controller == null) {
            return;
        }
        findViewById(R.id.cameraShutter).setEnabled(false);
        synchronized (controller) {
            controller.midFocusPending = true;
        }
    }

    CameraApi.PreviewFrameListener getPreviewCallback() {
        return previewListener;
    }

    /** The display's rotation in degrees (0, 90, 180, 270). */
    int getDeviceOrientation() {
        return getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    @Override
    public void onLsdFinished(int width, int height, double[] edges, int[] quad, Double quadError) {
        detecting = false;
        if (scanFinished || camera == null) {
            return;
        }
        // the preview callback is one-shot: ask for the next frame before the controller may
        // take it away to capture
        camera.setPreviewCallback(previewListener);
        QuadInfo quadInfo = null;
        double[] normalized = null;
        if (quad != null && quad.length == 8) {
            lastQuad = quad;
            quadInfo = new QuadInfo(width, height, quad, 0, quadError != null ? quadError : 0);
            normalized = new double[8];
            for (int i = 0; i < 4; i++) {
                normalized[2 * i] = (double) quad[2 * i] / width;
                normalized[2 * i + 1] = (double) quad[2 * i + 1] / height;
            }
        }
        controller.onNormalizedQuadGiven(quadInfo, normalized);
    }

    @Override
    public void onLsdBookFinished(int width, int height, double[] edges, double[] bookPoints, double[] auxArcPoints,
                                  boolean[] auxArcPresent, Double bookError) {
    }

    @Override
    public void onLsdCancelled() {
        detecting = false;
    }

    @Override
    public void onLsdProgress(long progress) {
    }

    /** With a shutter callback the camera plays its shutter sound. */
    @Override
    public void onShutter() {
    }

    @Override
    public void onShotsFinished(boolean success) {
        findViewById(R.id.cameraProgress).setVisibility(View.VISIBLE);
    }

    void onFinalPictureSelected() {
        findViewById(R.id.cameraProgress).setVisibility(View.VISIBLE);
    }

    @Override
    public void onAllFinished(boolean success) {
        scanFinished = true;
        if (camera != null) {
            camera.setPreviewCallback(null);
        }
        if (!success) {
            Toast.makeText(this, R.string.scan_failed, Toast.LENGTH_LONG).show();
        }
        if (pendingPages == 0) {
            finishScan();
        }
    }

    /** Back to the caller once the pictures are pages. */
    private void finishScan() {
        long[] pages = new long[addedPages.size()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = addedPages.get(i);
        }
        Intent result = new Intent();
        result.putExtra("OPEN_DOCUMENT_SELECTED_DOC_ID", docId);
        result.putExtra("PAGES", pages);
        setResult(pages.length > 0 ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (controller != null) {
            controller.abortIfIdle();
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onDestroy();
    }

    /**
     * Adds a picture (a JPEG) as a page to the document, a new one the first time when no document
     * was given. The quad the page was found in goes with it as the page's crop quad, unless the
     * picture is finished (already the flat page).
     */
    class ImageAddTask extends AsyncTask<byte[], Void, Long> {
        private final boolean finished;
        private final QuadInfo quad;
        private long pageDocId = docId;

        ImageAddTask(boolean finished, QuadInfo quad) {
            this.finished = finished;
            this.quad = quad;
            pendingPages++;
        }

        @Override
        protected Long doInBackground(byte[]... jpeg) {
            if (jpeg[0] == null) {
                return -1L;
            }
            DocumentModel model = new DocumentModel();
            DocumentInfo document = pageDocId < 0 ? new DocumentInfo() : model.getDocument(pageDocId);
            long pageId = model.addPageFromCustomCamera(pageDocId, jpeg[0], new PageProperties(document), null, false);
            if (pageId < 0) {
                return pageId;
            }
            if (quad != null && !finished) {
                model.setCropQuad(pageId, quad);
                model.setCropDataType(pageId, 1);
            }
            pageDocId = model.getDocumentByPage(pageId).getId();
            return pageId;
        }

        @Override
        protected void onPostExecute(Long pageId) {
            pendingPages--;
            if (pageId >= 0) {
                addedPages.add(pageId);
                docId = pageDocId;
            } else {
                Toast.makeText(CameraActivity.this, OperationStatus.ERROR_ADDING_IMAGE_TO_DOC.getResId(), Toast.LENGTH_LONG).show();
            }
            if (scanFinished && pendingPages == 0) {
                finishScan();
            }
        }
    }
}
