/*
 * Draws outlines of recognized text regions over a displayed image and lets the user mark regions
 * for deletion by tapping them. setRegions stores regions in image pixels, and layoutRegions maps
 * them to view pixels again after every size change. onDraw paints the mapped rectangles, and
 * touches toggle per-region delete flags. The flags share indices with the regions, survive
 * relayouts and saved state, and are exposed through getDeleteRegions.
 */
package com.quatetix.bookscanner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws recognized text rectangles over the shown image
 */
public class OcrGraphicsView extends View {
    private List<Rect> rects;
    private ArrayList<Rect> scaledRects;
    /**
     * One flag per region, at the same index as in rects and scaledRects; true marks the region
     * for deletion.
     */
    private ArrayList<Boolean> deleteRegions;

    private int referenceHeight;
    private int referenceWidth;
    private int imageWidth;
    private int imageHeight;
    private float strokeWidth;

    public OcrGraphicsView(Context context) {
        super(context);
    }

    public OcrGraphicsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public OcrGraphicsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OcrGraphicsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * refWidth and refHeight only set the aspect ratio used to fit the image into the view, while
     * imageWidth and imageHeight set the scale from image pixels to view pixels.
     */
    public void setRegions(List<Rect> ocrRegions, int imageWidth, int imageHeight,
                           int refHeight, int refWidth) {
        this.rects = ocrRegions;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.referenceHeight = refHeight;
        this.referenceWidth = refWidth;
        layoutRegions();
    }

    public void layoutRegions() {

        if (rects == null)
            return;

        scaledRects = new ArrayList<>(rects.size());
        if (deleteRegions == null) {
            deleteRegions = new ArrayList<>(rects.size());
        }

        int w = 0; // The displayed image width
        int h = 0; // The displayed image height
        int marginTop = 0;
        int marginLeft = 0;
        int imgW = this.imageWidth;
        int imgH = this.imageHeight;
        // Before the view is laid out, width and height are 0, so deviceAspect is NaN and the
        // comparison fails; h becomes 0 and the method returns with scaledRects left empty until
        // onSizeChanged runs it again.
        int screenH = this.getHeight();
        int screenW = this.getWidth();

        // Example: a 1080x1920 view gives deviceAspect 1.78, and a reference 3000 wide by 4000
        // high gives imageAspect 0.75, so the first branch runs with w 1080, h 810 and marginTop
        // (1920 - 810) / 2 = 555.
        double deviceAspect = ((double) screenH) / ((double) screenW);
        double imageAspect = ((double) referenceWidth) / ((double) referenceHeight);
        if (deviceAspect > imageAspect) {
            // there are black strips top and bottom because the image is not tall enough
            w = getWidth(); // The displayed image width
            h = (int) (w * imageAspect); // The displayed image height
            marginTop = (getHeight() - h) / 2;
        } else {
            // the image fills in screen height but we have black strips left and right
            h = getHeight(); // The displayed image height
            w = (int) (h / imageAspect); // The displayed image width
            marginLeft = (getWidth() - w) / 2;
        }
        // Check if the image view is maybe not even laid out already
        if (w <= 0 || h <= 0)
            return;

        // Let the bounds be snapped to the view, never be negative & not be off-screen
        int maxX = getWidth() - 1;
        int maxY = getHeight() - 1;

        // Image pixels per displayed pixel; for example, imgW 2160 shown 1080 wide gives scaleX 2.
        double scaleX = imgW / (double) w;
        double scaleY = imgH / (double) h;

        // make sure that the rects are properly shown at native resolution
        if (imgW < maxX && imgH < maxY) {
            // When the displayed image is smaller than our view then the image is
            // shown in native resolution -> calc the native resolution image position
            marginLeft = (maxX - imgW) / 2;
            marginTop = (maxY - imgH) / 2;
            // This replaces both the margins and the scales computed by the aspect fit above.
            scaleX = 1;
            scaleY = 1;
        }

        for (Rect r : rects) {
            Rect newRect = new Rect();
            // A null region still adds an empty Rect, which keeps indices aligned with
            // deleteRegions.
            if (r != null) {
                // We scale the rect and clip it to the view bounds
                newRect.left = (Math.max(0, marginLeft + (int) (r.left / scaleX + 0.5)));
                // Adding 0.5 before truncation rounds to the nearest pixel: with scaleX 2 and
                // marginLeft 0, r.left 301 gives 150.5 + 0.5 = 151. The result is then clamped to
                // the range 0 to maxX.
                newRect.left = Math.min(newRect.left, maxX);
                newRect.right = (Math.max(0, marginLeft + (int) (r.right / scaleX + 0.5)));
                newRect.right = Math.min(newRect.right, maxX);
                newRect.top = (Math.max(0, marginTop + (int) (r.top / scaleY + 0.5)));
                newRect.top = Math.min(newRect.top, maxY);
                newRect.bottom = (Math.max(0, marginTop + (int) (r.bottom / scaleY + 0.5)));
                newRect.bottom = Math.min(newRect.bottom, maxY);
            }
            scaledRects.add(newRect);
            // A false flag is added only when this index has none yet, so existing flags,
            // including restored ones, are kept across relayouts.
            if (deleteRegions.size() <= (scaledRects.size() - 1)) {
                deleteRegions.add(Boolean.FALSE);
            }
        }

        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

    }

    public ArrayList<Boolean> getDeleteRegions() {
        return deleteRegions;
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (rects == null)
            return;

        Paint paint = new Paint();
        paint.setColor(0xFF0000FF);
        paint.setStrokeWidth(this.strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(false);

        for (int i = 0; i < scaledRects.size(); i++) {
            Rect r = scaledRects.get(i);
            if (r != null) {
                // A marked region gets a translucent white fill and a red diagonal cross. Then the
                // colour is set back to blue for the stroked outline that every region receives.
                if (deleteRegions.get(i)) {
                    paint.setColor(0xC0FFFFFF); // white transparent fill
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(r, paint);

                    // put red crosshaired X over the text
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(0xFFFF0000);
                    canvas.drawLine(r.left, r.top, r.right, r.bottom, paint);
                    canvas.drawLine(r.right, r.top, r.left, r.bottom, paint);
                }
                paint.setColor(0xFF0000FF);
                canvas.drawRect(r, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (toggleRegionAt((int) event.getX(), (int) event.getY())) {
                invalidate();
            }
        }
        // Returning true consumes every event, so the view keeps receiving the rest of each
        // gesture; only ACTION_DOWN toggles a region.
        return true;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The mapping depends on the view size, so regions are recomputed on each size change,
        // including the first layout.
        layoutRegions();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER_CLASS", super.onSaveInstanceState());
        if (deleteRegions != null) {
            int i = 0;
            boolean[] booleans = new boolean[deleteRegions.size()];
            for (boolean b : deleteRegions)
                booleans[i++] = b;
            bundle.putBooleanArray("DELETED_REGIONS", booleans);
        }
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("SUPER_CLASS"));
            boolean[] booleans = bundle.getBooleanArray("DELETED_REGIONS");
            if (booleans != null) {
                deleteRegions = new ArrayList<>();
                for (boolean b : booleans)
                    deleteRegions.add(b);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    private boolean toggleRegionAt(int x, int y) {
        if (scaledRects == null)
            return false;
        for (int i = 0; i < scaledRects.size(); i++) {
            Rect r = scaledRects.get(i);
            // The first rectangle in list order that contains the point is toggled, so with
            // overlapping regions only the earliest one changes. Empty rectangles from null
            // regions contain no point.
            if (r.contains(x,y)) {
                deleteRegions.set(i, !deleteRegions.get(i));
                return true;
            }
        }
        return false;
    }
}
