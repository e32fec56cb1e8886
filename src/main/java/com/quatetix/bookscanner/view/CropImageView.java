package com.quatetix.bookscanner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.quatetix.bookscanner.common.util.LineSegment;
import com.quatetix.bookscanner.common.util.PageOutline;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.model.PageProperties.PageBookModeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a page's picture with the crop shape the user can drag: the page's quad (four corners,
 * top left first, clockwise) or the outline of an open book (six corners and two control points
 * for each of its four page edges). Shapes are given in the coordinates of the bitmap they were
 * found in (their own width), line segments in those of the detection's bitmap (through the
 * result scale); the points handed back are in the coordinates of the drawable. Only one shape is
 * shown at a time.
 */
public class CropImageView extends ImageView {

    /** Told when the user has moved a point of the shape. */
    public interface OnCropChangedListener {
        /**
         * The shape's points in drawable coordinates: four for a quad; fourteen for a book (its
         * corners at 0, 3, 6, 7, 10 and 13, the edges' control points at 1-2, 5-4, 8-9 and
         * 12-11). modifiedEdges has a bit set for each edge the move changed.
         */
        void onPointsUpdated(List<Point> points, int modifiedEdges);

        /** The width to height ratio of the page as the shape now outlines it. */
        void onCropRatioChanged(float ratio);
    }

    /** Where each point of a book's 14 sits in the outline: a corner, or edge e's control k. */
    private static final int[] BOOK_CORNER = { 0, -1, -1, 1, -1, -1, 2, 3, -1, -1, 4, -1, -1, 5 };
    /**
     * BOOK_CONTROL[i] is {edge, k} for a control point and null for a corner; control k sits (k +
     * 1) / 3 of the way from its edge's first corner. Corners 0 to 5 run top left, spine top, top
     * right, bottom right, spine bottom, bottom left, as clearCrop places them. Edges 1 and 3 list
     * their controls backwards in the 14 (5 before 4, 12 before 11), in the order onDraw draws
     * them.
     */
    private static final int[][] BOOK_CONTROL = { null, {0, 0}, {0, 1}, null, {1, 1}, {1, 0}, null, null,
            {2, 0}, {2, 1}, null, {3, 1}, {3, 0}, null };
    /** The first and second corner of each edge, as points of the 14. */
    private static final int[][] BOOK_EDGE_ENDS = { {0, 3}, {3, 6}, {7, 10}, {10, 13} };

    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnCropChangedListener listener;
    private PageBookModeType bookModeType = PageBookModeType.PAGE_BOOK_MODE_TYPE_BOTH_PAGES;
    private List<PointF> quad;
    private List<PointF> book;
    private boolean[] bookCurved;
    private boolean bookShown;
    private boolean shapeVisible;
    private boolean notSeen;
    private boolean locked;
    private float resultScale = 1;
    private float cropRatio;
    private float cropBookRatio;
    private List<LineSegment> edges;
    private int dragged = -1;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths, handle sizes and the touch radius are all in dp, scaled by density.
        float density = getResources().getDisplayMetrics().density;
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(2 * density);
        shadePaint.setColor(0x99000000);
        edgePaint.setColor(0x6600FF00);
        edgePaint.setStrokeWidth(density);
    }

    public void setOnCropChangedListener(OnCropChangedListener listener) {
        this.listener = listener;
    }

    /** Which pages of a book are kept; the other is shaded. */
    public void setBookModeType(PageBookModeType type) {
        bookModeType = type;
        invalidate();
    }

    /** The screen's size changed: the picture is fitted again. */
    public void handleConfigurationChange() {
        requestLayout();
        invalidate();
    }

    /** Sets the shape back to the whole picture and tells the listener. */
    public void clearCrop() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // The last pixel's coordinates, the same bounds moveTo clamps to; a 1000 x 1500 picture
        // gives 999 and 1499.
        float w = d.getIntrinsicWidth() - 1, h = d.getIntrinsicHeight() - 1;
        if (bookShown) {
            book = new ArrayList<>();
            float[][] corners = { {0, 0}, {w / 2, 0}, {w, 0}, {w, h}, {w / 2, h}, {0, h} };
            for (int i = 0; i < 14; i++) {
                book.add(new PointF());
            }
            for (int i = 0; i < 14; i++) {
                if (BOOK_CORNER[i] >= 0) {
                    book.get(i).set(corners[BOOK_CORNER[i]][0], corners[BOOK_CORNER[i]][1]);
                }
            }
            // All edges straight, so straightenEdges puts every control point on its edge.
            bookCurved = new boolean[4];
            straightenEdges();
        } else {
            quad = fullQuad(w, h);
        }
        shapeVisible = true;
        invalidate();
        // 63 sets all six side bits of the book outline; onTouchEvent shows how the bits are laid
        // out.
        report(bookShown ? 63 : QuadInfo.ALL_EDGES_MASK);
    }

    /** Ends a drag in progress and keeps the shape still while it is applied. */
    public void resetCrop() {
        dragged = -1;
        // While locked, onTouchEvent ignores touches until refreshCrop.
        locked = true;
    }

    /** The shape may be moved again. */
    public void refreshCrop() {
        locked = false;
        invalidate();
    }

    /** Shows or hides the quad; shown without one, it outlines the whole picture. */
    public void setCropVisible(boolean visible) {
        Drawable d = getDrawable();
        if (visible && quad == null && d != null) {
            quad = fullQuad(d.getIntrinsicWidth() - 1, d.getIntrinsicHeight() - 1);
        }
        // Showing the quad hides the book's outline, as only one shape is shown at a time.
        bookShown = false;
        shapeVisible = visible;
        invalidate();
    }

    /** Shows or hides the book's outline; shown without one, it outlines the whole picture. */
    public void setBookCropVisible(boolean visible) {
        // Set before clearCrop, which builds the book outline only while bookShown is true.
        bookShown = true;
        if (visible && book == null) {
            clearCrop();
        }
        shapeVisible = visible;
        invalidate();
    }

    /** Whether the quad takes in the whole picture, so cropping to it would change nothing. */
    public boolean containsQuad(QuadInfo quadInfo) {
        List<PointF> points = new ArrayList<>();
        float scale = scaleFor(quadInfo.getSrcWidth());
        for (Point p : quadInfo.getPoints()) {
            points.add(new PointF(p.x * scale, p.y * scale));
        }
        return isWholePicture(points);
    }

    /** Whether the book's outer corners are the corners of the whole picture. */
    public boolean containsBookQuad(PageOutline outline) {
        List<PointF> points = new ArrayList<>();
        float scale = scaleFor(outline.getWidth());
        // The outer corners: top left, top right, bottom right, bottom left.
        for (int i : new int[] { 0, 2, 3, 5 }) {
            Point p = outline.getCorners().get(i);
            points.add(new PointF(p.x * scale, p.y * scale));
        }
        return isWholePicture(points);
    }

    public void showQuad(QuadInfo quadInfo) {
        setQuad(quadInfo, true, false);
    }

    /** Shows the quad (hidden unless visible); notSeen marks it as new to the user. */
    public void setQuad(QuadInfo quadInfo, boolean visible, boolean notSeen) {
        quad = new ArrayList<>();
        float scale = scaleFor(quadInfo.getSrcWidth());
        for (Point p : quadInfo.getPoints()) {
            quad.add(new PointF(p.x * scale, p.y * scale));
        }
        bookShown = false;
        shapeVisible = visible;
        this.notSeen = notSeen;
        invalidate();
    }

    /** Shows the book's outline (hidden unless visible); notSeen marks it as new to the user. */
    public void setBookQuad(PageOutline outline, boolean visible, boolean notSeen) {
        book = new ArrayList<>();
        float scale = scaleFor(outline.getWidth());
        for (int i = 0; i < 14; i++) {
            // Corners come from the outline's corners, control points from its edges' control
            // pairs, as BOOK_CORNER and BOOK_CONTROL lay them out.
            Point p = BOOK_CORNER[i] >= 0 ? outline.getCorners().get(BOOK_CORNER[i])
                    : outline.getEdges().get(BOOK_CONTROL[i][0])[BOOK_CONTROL[i][1]];
            book.add(new PointF(p.x * scale, p.y * scale));
        }
        bookCurved = new boolean[4];
        for (int e = 0; e < 4; e++) {
            bookCurved[e] = outline.getEdgeFlags().get(e);
        }
        // straightenEdges leaves curved edges alone, so with all four curved there is nothing to
        // do.
        if (!bookCurved[0] || !bookCurved[1] || !bookCurved[2] || !bookCurved[3]) {
            straightenEdges();
        }
        bookShown = true;
        shapeVisible = visible;
        this.notSeen = notSeen;
        invalidate();
    }

    public void setCropRatio(float ratio) {
        cropRatio = ratio;
    }

    public void setCropBookRatio(float ratio) {
        cropBookRatio = ratio;
    }

    /** Drawable pixels per pixel of the bitmap the shapes and segments were found in. */
    public void setResultScale(float scale) {
        resultScale = scale;
        invalidate();
    }

    /** The line segments the detection found, drawn faintly under the shape. */
    public void setEdgeInfos(List<LineSegment> edges) {
        this.edges = edges;
        invalidate();
    }

    /** Drawable pixels per pixel of a shape found in a bitmap srcWidth wide. */
    private float scaleFor(int srcWidth) {
        Drawable d = getDrawable();
        // Without a drawable or a source width, resultScale is used. A shape found in a 500-wide
        // bitmap and shown on a 2000-wide drawable is scaled by 4.
        return d != null && srcWidth > 0 ? d.getIntrinsicWidth() / (float) srcWidth : resultScale;
    }

    private static List<PointF> fullQuad(float w, float h) {
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(0, 0));
        points.add(new PointF(w, 0));
        points.add(new PointF(w, h));
        points.add(new PointF(0, h));
        return points;
    }

    /** Within 3% of the picture's size of its corners (any order). */
    private boolean isWholePicture(List<PointF> points) {
        Drawable d = getDrawable();
        if (d == null) {
            return false;
        }
        // For a 1000 x 1500 drawable, w = 999, h = 1499 and the tolerance is about 30 pixels.
        float w = d.getIntrinsicWidth() - 1, h = d.getIntrinsicHeight() - 1, tolerance = 0.03f * Math.min(w, h);
        // Each picture corner needs some point near it; the points need not be in corner order.
        for (PointF corner : fullQuad(w, h)) {
            boolean near = false;
            for (PointF p : points) {
                near |= Math.hypot(p.x - corner.x, p.y - corner.y) <= tolerance;
            }
            if (!near) {
                return false;
            }
        }
        return true;
    }

    /** Puts the control points of the book's straight edges on their lines, at a third and two. */
    private void straightenEdges() {
        for (int i = 0; i < 14; i++) {
            if (BOOK_CONTROL[i] != null && !bookCurved[BOOK_CONTROL[i][0]]) {
                PointF a = book.get(BOOK_EDGE_ENDS[BOOK_CONTROL[i][0]][0]), b = book.get(BOOK_EDGE_ENDS[BOOK_CONTROL[i][0]][1]);
                // t is 1/3 for control 0 and 2/3 for control 1. An edge from (0, 0) to (300, 0)
                // gets controls at (100, 0) and (200, 0), so the cubic drawn through them is that
                // straight line.
                float t = (BOOK_CONTROL[i][1] + 1) / 3f;
                book.get(i).set(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
            }
        }
    }

    private List<PointF> shape() {
        return bookShown ? book : quad;
    }

    /** The drawable to view transformation. */
    private Matrix toView() {
        Matrix m = new Matrix(getImageMatrix());
        // The image matrix maps into the content area; adding the padding gives view coordinates,
        // the ones touch events use.
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    private float[] inView(List<PointF> points) {
        float[] xy = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            xy[2 * i] = points.get(i).x;
            xy[2 * i + 1] = points.get(i).y;
        }
        toView().mapPoints(xy);
        return xy;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        if (edges != null) {
            for (LineSegment s : edges) {
                float[] xy = { (float) s.getX1() * resultScale, (float) s.getY1() * resultScale,
                        (float) s.getX2() * resultScale, (float) s.getY2() * resultScale };
                toView().mapPoints(xy);
                canvas.drawLine(xy[0], xy[1], xy[2], xy[3], edgePaint);
            }
        }
        List<PointF> points = shape();
        if (!shapeVisible || points == null) {
            return;
        }
        float[] xy = inView(points);
        Path outline = new Path();
        outline.moveTo(xy[0], xy[1]);
        if (bookShown) {
            // c0 -> c1 -> c2, then c3 -> c4 -> c5, each edge from its first corner's control on
            int[][] curves = { {1, 2, 3}, {5, 4, 6}, {8, 9, 10}, {12, 11, 13} };
            for (int[] c : curves) {
                // Before edge 2, the right side from point 6 to point 7 is drawn straight; close()
                // adds the straight left side from point 13 back to point 0.
                if (c[2] == 10) {
                    outline.lineTo(xy[14], xy[15]);
                }
                outline.cubicTo(xy[2 * c[0]], xy[2 * c[0] + 1], xy[2 * c[1]], xy[2 * c[1] + 1], xy[2 * c[2]], xy[2 * c[2] + 1]);
            }
        } else {
            for (int i = 1; i < 4; i++) {
                outline.lineTo(xy[2 * i], xy[2 * i + 1]);
            }
        }
        outline.close();
        float[] frame = { 0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight() };
        toView().mapPoints(frame);
        // An even-odd fill of the outline plus the picture's frame darkens only what lies outside
        // the shape.
        Path shade = new Path(outline);
        shade.addRect(frame[0], frame[1], frame[2], frame[3], Path.Direction.CW);
        shade.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(shade, shadePaint);
        if (bookShown && bookModeType != PageBookModeType.PAGE_BOOK_MODE_TYPE_BOTH_PAGES) {
            // the page not kept: right of the spine for the left page, left of it for the right
            int[] page = bookModeType == PageBookModeType.PAGE_BOOK_MODE_TYPE_LEFT_PAGE ? new int[] { 3, 6, 7, 10 }
                    : new int[] { 0, 3, 10, 13 };
            Path other = new Path();
            other.moveTo(xy[2 * page[0]], xy[2 * page[0] + 1]);
            for (int i = 1; i < 4; i++) {
                other.lineTo(xy[2 * page[i]], xy[2 * page[i] + 1]);
            }
            other.close();
            canvas.drawPath(other, shadePaint);
        }
        // Yellow until the next touch on the view after a new shape, cyan after it.
        shapePaint.setColor(notSeen ? Color.YELLOW : Color.CYAN);
        canvas.drawPath(outline, shapePaint);
        for (int i = 0; i < points.size(); i++) {
            // Control points get smaller handles (4 dp) than corners (8 dp).
            canvas.drawCircle(xy[2 * i], xy[2 * i + 1], (bookShown && BOOK_CORNER[i] < 0 ? 4 : 8)
                    * getResources().getDisplayMetrics().density, shapePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<PointF> points = shape();
        if (locked || !shapeVisible || points == null || getDrawable() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float[] xy = inView(points);
                // Only a point within 32 dp of the touch can be picked, and the nearest one wins.
                // Returning false when none is near means the view gets no more events of this
                // gesture.
                float best = 32 * getResources().getDisplayMetrics().density;
                dragged = -1;
                for (int i = 0; i < points.size(); i++) {
                    float distance = (float) Math.hypot(xy[2 * i] - event.getX(), xy[2 * i + 1] - event.getY());
                    if (distance < best) {
                        best = distance;
                        dragged = i;
                    }
                }
                // Any touch, even one that misses every point, marks the shape as seen.
                notSeen = false;
                invalidate();
                return dragged >= 0;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragged >= 0) {
                    moveTo(points, event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged >= 0) {
                    moveTo(points, event.getX(), event.getY());
                    int corner = bookShown ? BOOK_CORNER[dragged] : dragged;
                    // Each bit is a side whose ends moved, where side i runs from corner i to the
                    // next. A quad corner c changes sides c and c - 1 (mod 4), so corner 0 gives
                    // bits 0 and 3, which is 9. A book corner changes sides c and c - 1 (mod 6),
                    // its six sides being the four page edges plus the right and left sides.
                    int modified;
                    if (!bookShown) {
                        modified = (1 << corner) | (1 << ((corner + 3) % 4));
                    } else if (corner >= 0) {
                        modified = (1 << corner) | (1 << ((corner + 5) % 6));
                    } else {
                        // Page edges 0 to 3 are sides 0, 1, 3 and 4 of the six; a dragged control
                        // point changes only its own edge.
                        modified = 1 << new int[] { 0, 1, 3, 4 }[BOOK_CONTROL[dragged][0]];
                        // The edge now counts as curved, so straightenEdges would leave it as
                        // dragged.
                        bookCurved[BOOK_CONTROL[dragged][0]] = true;
                    }
                    dragged = -1;
                    report(modified);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragged = -1;
                return true;
        }
        return false;
    }

    /** Moves the dragged point to the view position, kept on the picture; a book corner takes the
     * control points of its edges along. */
    private void moveTo(List<PointF> points, float x, float y) {
        // Touch position to drawable coordinates through the inverse of toView.
        Matrix toDrawable = new Matrix();
        toView().invert(toDrawable);
        float[] xy = { x, y };
        toDrawable.mapPoints(xy);
        Drawable d = getDrawable();
        PointF p = points.get(dragged);
        // Clamped to the picture, from 0 to the last pixel, like clearCrop's corners.
        float nx = Math.max(0, Math.min(d.getIntrinsicWidth() - 1, xy[0]));
        float ny = Math.max(0, Math.min(d.getIntrinsicHeight() - 1, xy[1]));
        if (bookShown && BOOK_CORNER[dragged] >= 0) {
            // This must run before p.set, because the share is of nx - p.x, the corner's move from
            // its old place. Dragging point 3 right by 30 moves controls 1 and 4 by 10 and
            // controls 2 and 5 by 20.
            for (int i = 0; i < 14; i++) {
                // a control point at t along its edge moves by 1 - t of its first corner's move
                // and by t of its second corner's
                if (BOOK_CONTROL[i] != null) {
                    int[] ends = BOOK_EDGE_ENDS[BOOK_CONTROL[i][0]];
                    float t = (BOOK_CONTROL[i][1] + 1) / 3f;
                    float share = dragged == ends[0] ? 1 - t : dragged == ends[1] ? t : 0;
                    points.get(i).offset((nx - p.x) * share, (ny - p.y) * share);
                }
            }
        }
        p.set(nx, ny);
        invalidate();
    }

    private void report(int modifiedEdges) {
        if (listener == null) {
            return;
        }
        List<PointF> points = shape();
        List<Point> result = new ArrayList<>();
        for (PointF p : points) {
            // Reported points are rounded to whole drawable pixels.
            result.add(new Point(Math.round(p.x), Math.round(p.y)));
        }
        List<Point> corners = new ArrayList<>();
        // The page's outer corners clockwise from top left; for a book these are points 0, 6, 7
        // and 13.
        for (int i : bookShown ? new int[] { 0, 6, 7, 13 } : new int[] { 0, 1, 2, 3 }) {
            corners.add(result.get(i));
        }
        Drawable d = getDrawable();
        float[] page = new QuadInfo(d.getIntrinsicWidth(), d.getIntrinsicHeight(), corners, 0).getGoodDstPoints(corners);
        // The length of the first side of the returned points over that of the second, the width
        // to height ratio the listener takes.
        float ratio = (float) (Math.hypot(page[2] - page[0], page[3] - page[1]) / Math.hypot(page[4] - page[2], page[5] - page[3]));
        float last = bookShown ? cropBookRatio : cropRatio;
        // The stored ratio changes only when the listener is told, so small moves add up until
        // together they pass 0.005.
        if (Math.abs(ratio - last) > 0.005f) {
            if (bookShown) {
                cropBookRatio = ratio;
            } else {
                cropRatio = ratio;
            }
            listener.onCropRatioChanged(ratio);
        }
        listener.onPointsUpdated(result, modifiedEdges);
    }
}
