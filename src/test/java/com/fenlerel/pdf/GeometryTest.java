package com.fenlerel.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeometryTest {

    @Test
    public void matrixTimesItsInverseMapsPointsBack() {
        // m scales x by 2 and y by 3, then shifts by (10, 20), so (4, 5) goes to (2*4+10, 3*5+20)
        // = (18, 35).
        PDFMatrix m = new PDFMatrix(2, 0, 0, 3, 10, 20);
        // Inverted on a copy, so m still maps forward.
        PDFMatrix inv = new PDFMatrix(m);
        assertTrue(inv.invert());

        PDFPoint p = new PDFPoint(4, 5);
        p.convert(m);
        assertEquals(18, p.x, 1e-5);
        assertEquals(35, p.y, 1e-5);
        p.convert(inv);
        assertEquals(4, p.x, 1e-5);
        assertEquals(5, p.y, 1e-5);

        m.multiply(inv);
        assertEquals(1, m.a, 1e-6);
        assertEquals(1, m.d, 1e-6);
        assertEquals(0, m.e, 1e-5);
        assertEquals(0, m.f, 1e-5);

        // The determinant is 1*4 - 2*2 = 0, so there is no inverse and invert reports false.
        assertFalse(new PDFMatrix(1, 2, 2, 4, 0, 0).invert());
    }

    @Test
    public void rectangleConvertKeepsItOrderedAndUnionGrows() {
        PDFRect r = new PDFRect(0, 0, 100, 50);
        r.convert(new PDFMatrix(-1, 0, 0, -1, 0, 0)); // half turn
        assertEquals(-100, r.left(), 0);
        assertEquals(-50, r.bottom(), 0);
        assertEquals(100, r.width(), 0);
        assertEquals(50, r.height(), 0);

        r.union(new PDFRect(10, 10, 200, 60));
        assertEquals(-100, r.left(), 0);
        assertEquals(200, r.right(), 0);
        assertEquals(60, r.top(), 0);

        // Union with an empty rect leaves the width at 300, from -100 to 200.
        r.union(new PDFRect());
        assertEquals(300, r.width(), 0);
    }
}
