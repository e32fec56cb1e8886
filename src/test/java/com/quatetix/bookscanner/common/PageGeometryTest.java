package com.quatetix.bookscanner.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageGeometryTest {

    @Test
    public void linesIntersectAndATiltedQuadIsRectified() {
        Point p = PageGeometry.intersectLines(new Point(0, 0), new Point(10, 10), new Point(0, 10), new Point(10, 0));
        assertEquals(new Point(5, 5), p);

        List<Point> corners = new ArrayList<>(Arrays.asList(
                new Point(110, 90), new Point(290, 110), new Point(300, 210), new Point(95, 190)));
        float[] r = PageGeometry.rectifyCorners(corners, 400, 300);
        // upright rectangle from the origin: the page tilts away (its far edge is the shorter), so
        // it is 184 by 127 in the plane its corners imply, not as wide as the quad looks
        assertEquals(0f, r[0], 0f);
        assertEquals(r[2], r[4], 0f);
        assertEquals(r[5], r[7], 0f);
        assertEquals(184, r[2], 1.5);
        assertEquals(127, r[5], 1.5);
    }
}
