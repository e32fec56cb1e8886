/*
 * Describes a detected page in an image of given width and height: six corner points, four edges
 * of two points each, four flags saying which edges are present, an angle and a bit-flag set. The
 * setters copy every Point, so an outline built from another's lists or from a caller's lists
 * shares no Point objects with them. matches compares two outlines point by point. computeWarp
 * turns a corner list into target corners through PageGeometry, and the buffer constructor unpacks
 * flat int arrays into the same structure.
 */
package com.quatetix.bookscanner.common.util;

import android.graphics.Point;

import com.quatetix.bookscanner.common.PageGeometry;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class PageOutline {
    private int width;
    private int height;
    private List<Point> corners;
    private List<Point[]> edges;
    private List<Boolean> edgeFlags;

    private double angle;
    private int flags;

    /**
     * Goes through the setters, so each Point of the other outline is copied rather than shared.
     */
    public PageOutline(PageOutline other) {
        width = other.width;
        height = other.height;
        setCorners(other.getCorners());
        setEdges(other.getEdges());
        setEdgeFlags(other.getEdgeFlags());
        angle = other.angle;
        flags = other.flags;
    }

    private void updateBounds() {
        int top = Integer.MAX_VALUE;
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;

        for (Point point : corners) {
            right = Math.max(point.x, right);
            left = Math.min(point.x, left);
            bottom = Math.max(point.y, bottom);
            top = Math.min(point.y, top);
        }
    }

    /**
     * Returns the internal list, not a copy; changes made by the caller alter this outline.
     */
    public List<Point[]> getEdges() {
        return edges;
    }

    public List<Boolean> getEdgeFlags() {
        return edgeFlags;
    }

    public void setEdgeFlags(List<Boolean> edgeFlags0) {
        // Boolean values are immutable, so copying references is enough here, unlike the Point
        // copies in setEdges and setCorners.
        edgeFlags = new ArrayList<>(edgeFlags0.size());
        for (Boolean flag : edgeFlags0)
            edgeFlags.add(flag);
        updateBounds();
    }

    public double getAngle() {
        return angle;
    }

    public List<Point> getCorners() {
        return corners;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Expects at least six corners and four edges and flags on both outlines. All six corners must
     * be equal; then each edge's flag must agree, and only edges flagged as present have their two
     * endpoints compared, so two outlines with different points on an edge flagged false still
     * match.
     */
    public boolean matches(PageOutline other) {
        List<Point> corners2 = other.getCorners();
        for (int i = 0; i < 6; i++) {
            if (!corners.get(i).equals(corners2.get(i)))
                return false;
        }

        for (int i = 0; i < 4; i++) {
            if (edgeFlags.get(i) != other.edgeFlags.get(i))
                return false;
            if (!edgeFlags.get(i))
                continue; // do not compare edges when there is no edge predicted

            Point[] edge1 = edges.get(i);
            Point[] edge2 = other.edges.get(i);
            for (int j = 0; j < 2; j++) {
                if (!edge1[j].equals(edge2[j]))
                    return false;
            }
        }

        return true;
    }

    public void setEdges(List<Point[]> edges0) {
        // Each edge array is rebuilt with new Point objects, so the caller can reuse or change its
        // arrays afterwards.
        edges = new ArrayList<>(edges0.size());
        for (Point[] edge : edges0) {
            Point[] edge2 = new Point[edge.length];
            int i = 0;
            for (Point p : edge) {
                edge2[i] = new Point(p);
                i++;
            }
            edges.add(edge2);
        }
        updateBounds();
    }

    public void setCorners(List<Point> corners0) {
        corners = new ArrayList<>(corners0.size());
        for (Point point : corners0) {
            corners.add(new Point(point));
        }
        updateBounds();
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Delegates with flags 63, the same starting value the buffer constructor sets.
     */
    public PageOutline(int width0, int height0, List<Point> corners, List<Point[]> edges, List<Boolean> edgeFlags, double angle) {
        this(width0, height0, corners, edges, edgeFlags, angle, 63);
    }

    public void clearFlags(int flags) {
        // Clears only the bits set in the argument; for example flags 63 with argument 5 leaves
        // 58.
        this.flags &= ~flags;
    }

    /**
     * The setters copy the given lists and points, so this outline owns its data.
     */
    public PageOutline(int width0, int height0, List<Point> corners, List<Point[]> edges, List<Boolean> edgeFlags, double angle, int flags) {
        width = width0;
        height = height0;
        setCorners(corners);
        setEdges(edges);
        setEdgeFlags(edgeFlags);
        this.angle = angle;
        this.flags = flags;
    }

    /**
     * Works on the corners passed in, not this outline's own corners. The rectified result is kept
     * only when PageGeometry judges its ratio plausible against the larger image side; an
     * implausible result is turned into a RuntimeException so that it and any runtime failure
     * inside rectifyCorners share one fallback, getRectangleCorners.
     */
    public float[] computeWarp(List<Point> corners) {
        float[] result;
        try {
            result = PageGeometry.rectifyCorners(corners, width, height);

            if (!PageGeometry.isPlausibleRatio(corners, result, Math.max(width, height)))
                throw new RuntimeException();
        } catch (RuntimeException e) {
            result = PageGeometry.getRectangleCorners(corners, Math.max(width, height));
        }
        return result;
    }

    /**
     * cornerBuffer is read as twelve ints starting at cornerStartIndex, x then y for six corners,
     * so a start of 12 reads indices 12 to 23; edgeBuffer is always read from index 0 as sixteen
     * ints, two endpoints per edge; edgeFlags needs at least four entries.
     */
    public PageOutline(int srcWidth, int srcHeight, int[] cornerBuffer, int[] edgeBuffer, boolean[] edgeFlags, int cornerStartIndex, double angle) {
        width = srcWidth;
        height = srcHeight;

        corners = new ArrayList<>(6);

        corners.add(new Point(cornerBuffer[cornerStartIndex], cornerBuffer[cornerStartIndex + 1]));
        corners.add(new Point(cornerBuffer[cornerStartIndex + 2], cornerBuffer[cornerStartIndex + 3]));
        corners.add(new Point(cornerBuffer[cornerStartIndex + 4], cornerBuffer[cornerStartIndex + 5]));
        corners.add(new Point(cornerBuffer[cornerStartIndex + 6], cornerBuffer[cornerStartIndex + 7]));
        corners.add(new Point(cornerBuffer[cornerStartIndex + 8], cornerBuffer[cornerStartIndex + 9]));
        corners.add(new Point(cornerBuffer[cornerStartIndex + 10], cornerBuffer[cornerStartIndex + 11]));

        edges = new ArrayList<>(4);
        edges.add(new Point[]{
                new Point(edgeBuffer[0], edgeBuffer[1]),
                new Point(edgeBuffer[2], edgeBuffer[3])
        });
        edges.add(new Point[]{
                new Point(edgeBuffer[4], edgeBuffer[5]),
                new Point(edgeBuffer[6], edgeBuffer[7])
        });
        edges.add(new Point[]{
                new Point(edgeBuffer[8], edgeBuffer[9]),
                new Point(edgeBuffer[10], edgeBuffer[11])
        });
        edges.add(new Point[]{
                new Point(edgeBuffer[12], edgeBuffer[13]),
                new Point(edgeBuffer[14], edgeBuffer[15])
        });

        this.edgeFlags = new ArrayList<>(4);
        for (int i = 0; i < 4; i++)
            this.edgeFlags.add(edgeFlags[i]);

        updateBounds();

        this.angle = angle;
        flags = 63;
    }
}
