/*
 * Holds a segment's two endpoints and its Euclidean length, worked out once in the constructor, so
 * that segments sort by length.
 */
package com.quatetix.bookscanner.common.util;

public class LineSegment implements Comparable<LineSegment> {
    private double x1, x2, y1, y2, length;

    public LineSegment(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        length = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    public double getX2() {
        return x2;
    }

    public double getY2() {
        return y2;
    }

    public double getX1() {
        return x1;
    }

    public double getY1() {
        return y1;
    }

    @Override
    public int compareTo(LineSegment another) {
        // Taking the signum before the cast yields -1, 0 or 1, so a small difference such as 0.4
        // gives 1 rather than being truncated to 0; lengths 5 and 3 also give 1.
        return (int) Math.signum(length - another.length);
    }
}
