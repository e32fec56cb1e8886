package com.fenlerel.pdf;

/**
 * Four corners in user space: 1 lower left, 2 lower right, 3 upper right, 4 upper left of the
 * text's own direction (Selection puts the start handle on 1-4, the end handle on 2-3).
 */
public class PDFQuadrilateral
{
	public float x1, y1, x2, y2, x3, y3, x4, y4;

	public PDFRect getBoundingBox()
	{
		return new PDFRect(Math.min(Math.min(x1, x2), Math.min(x3, x4)), Math.min(Math.min(y1, y2), Math.min(y3, y4)),
				Math.max(Math.max(x1, x2), Math.max(x3, x4)), Math.max(Math.max(y1, y2), Math.max(y3, y4)));
	}

	/**
	 * The point on the quad's middle line across from p along the baseline (the same column on
	 * this line); false where p is beyond the quad's ends.
	 */
	public boolean getYProjection(PDFPoint p, PDFPoint out)
	{
		// The baseline runs from corner 1 to corner 2; p is projected onto it.
		float bx = x2 - x1, by = y2 - y1;
		float len = bx * bx + by * by;
		// A baseline of zero length gives no direction to measure along.
		if (len == 0)
			return false;
		// t is p's place along the baseline: 0 at corner 1, 1 at corner 2. For example, with x1=0,
		// x2=10, y1=y2=0 and p.x=5, t is 0.5.
		float t = ((p.x - x1) * bx + (p.y - y1) * by) / len;
		if (t < 0 || t > 1)
			return false;
		// This is the middle of edge 1-4. Moving t along the baseline from here gives the point
		// halfway up the quad.
		float mx = (x1 + x4) / 2, my = (y1 + y4) / 2;
		out.set(mx + t * bx, my + t * by);
		return true;
	}
}
