package com.fenlerel.pdf;

public class PDFPoint
{
	public float x;
	public float y;

	public PDFPoint()
	{
	}

	/**
	 * Convert this point using a transformation matrix.
	 *
	 * @param m The transformation matrix
	 */
	public void convert(PDFMatrix m)
	{
		float a = m.a;
		float b = m.b;
		float c = m.c;
		float d = m.d;
		float ex = m.e;
		float ey = m.f;
		// Row-vector form: x' = a*x + c*y + e, y' = b*x + d*y + f, the same convention PDFMatrix
		// uses.
		float nx = a * x + c * y + ex;
		float ny = b * x + d * y + ey;
		x = nx;
		y = ny;
	}

	public float distance(PDFPoint b)
	{
		// distanceSq avoids the sqrt and is enough for comparing distances.
		return (float) Math.sqrt((x - b.x) * (x - b.x) + (y - b.y) * (y - b.y));
	}

	public float distanceSq(PDFPoint b)
	{
		return (x - b.x) * (x - b.x) + (y - b.y) * (y - b.y);
	}

	public float len()
	{
		return (float) Math.sqrt(x * x + y * y);
	}

	public float lenSq()
	{
		return x * x + y * y;
	}

	public void offset(float dx, float dy)
	{
		x += dx;
		y += dy;
	}

	public PDFPoint(float x, float y)
	{
		set(x, y);
	}

	public PDFPoint(PDFPoint p)
	{
		set(p.x, p.y);
	}

	public void set(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString()
	{
		return "PDFPoint(" + x + "," + y + ")";
	}

	/**
	 * Clamp the point to the specified rectangle bounds (in the same coordinate
	 * system)
	 *
	 * @param left   The left boundary
	 * @param bottom The bottom boundary
	 * @param right  The rights boundary
	 * @param top    The top boundary
	 */
	public void clampToRect(float left, float bottom, float right, float top)
	{
		// If left > right, the result is always left, because max is applied last.
		x = Math.max(left, Math.min(right, x));
		y = Math.max(bottom, Math.min(top, y));
	}

	/**
	 * Clamp the point to the specified rectangle bounds (in the same coordinate
	 * system)
	 *
	 * @param r The rectangle
	 */
	public void clampToRect(PDFRect r)
	{
		clampToRect(r.left, r.bottom, r.right, r.top);
	}
}
