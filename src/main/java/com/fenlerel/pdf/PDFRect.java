/*
 * Holds an axis-aligned rectangle in which top is the larger y. set normalises its input so that
 * left is at most right and bottom at most top. convert maps the rectangle through a PDFMatrix to
 * the bounding box of its mapped corners, and union grows it to cover another rectangle.
 */
package com.fenlerel.pdf;

public class PDFRect
{
	protected float left;
	protected float bottom;
	protected float right;
	protected float top;

	public PDFRect()
	{
		set(0, 0, 0, 0);
	}

	public float bottom()
	{
		return bottom;
	}

	public void convert(PDFMatrix m)
	{
		/*
		 * Rectangles are special, because a matrix transformation (with skew and rotation) can alter the rectangle's
		 * dimensions. So, we must build and min/max bounding box after conversion.
		 */
		float a = m.a;
		float b = m.b;
		float c = m.c;
		float d = m.d;
		float ex = m.e;
		float ey = m.f;
		// All four corners are mapped, so under rotation or skew the result is the full
		// bounding box of the four mapped corners.
		float t_left = left, t_bottom = bottom;
		float t_right = right, t_top = top;
		// Despite their names, c_left and c_top are the mapped x and y of the (left, bottom)
		// corner, and c_right and c_bottom are those of the (right, top) corner.
		float c_left = a * t_left + c * t_bottom + ex;
		float c_top = b * t_left + d * t_bottom + ey;
		float c_right = a * t_right + c * t_top + ex;
		float c_bottom = b * t_right + d * t_top + ey;
		float c_x3 = a * t_left + c * t_top + ex;
		float c_y3 = b * t_left + d * t_top + ey;
		float c_x4 = a * t_right + c * t_bottom + ex;
		float c_y4 = b * t_right + d * t_bottom + ey;

		float n_left, n_top, n_right, n_bottom;
		// For a 90 degree rotation (a 0, b 1, c -1, d 0), the rectangle (0,0)-(2,1) maps to left
		// -1, bottom 0, right 0, top 2.
		n_left = Math.min(Math.min(c_left, c_right), Math.min(c_x3, c_x4));
		n_bottom = Math.min(Math.min(c_bottom, c_top), Math.min(c_y3, c_y4));
		n_right = Math.max(Math.max(c_left, c_right), Math.max(c_x3, c_x4));
		n_top = Math.max(Math.max(c_bottom, c_top), Math.max(c_y3, c_y4));
		left = n_left;
		bottom = n_bottom;
		right = n_right;
		top = n_top;
	}

	public float height()
	{
		return top - bottom;
	}

	public float left()
	{
		return left;
	}

	public void offset(float offX, float offY)
	{
		left += offX;
		right += offX;
		top += offY;
		bottom += offY;
	}

	public PDFRect(float left, float bottom, float right, float top)
	{
		set(left, bottom, right, top);
	}

	/**
	 * set receives topLeft.y as bottom and bottomRight.y as top, but it reorders them, so either y
	 * order gives the same rectangle.
	 */
	public PDFRect(PDFPoint topLeft, PDFPoint bottomRight)
	{
		set(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
	}

	public float right()
	{
		return right;
	}

	protected void set(float left, float bottom, float right, float top)
	{
		// Swaps reversed edges: set(5, 0, 1, 3) stores left 1 and right 5, while equal values give
		// a zero-width rectangle.
		if (left < right)
		{
			this.left = left;
			this.right = right;
		}
		else
		{
			this.left = right;
			this.right = left;
		}
		if (bottom < top)
		{
			this.bottom = bottom;
			this.top = top;
		}
		else
		{
			this.bottom = top;
			this.top = bottom;
		}
	}

	public float top()
	{
		return top;
	}

	/**
	 * The parameters are in the order left, top, right, bottom, which differs from the
	 * constructor's order.
	 */
	public void union(float left, float top, float right, float bottom)
	{
		// Input with zero or negative width or height is ignored entirely.
		if (!(left < right && bottom < top))
		{
			return;
		}

		// An empty rectangle, such as the default all-zero one, is replaced outright so that its
		// old corners are not merged in.
		if (!((this.left < this.right) && (this.bottom < this.top)))
		{
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			return;
		}

		// For example, (0,0)-(2,2) united with (1,1)-(3,4) gives (0,0)-(3,4).
		if (this.left > left)
		{
			this.left = left;
		}

		if (this.bottom > bottom)
		{
			this.bottom = bottom;
		}

		if (this.right < right)
		{
			this.right = right;
		}

		if (this.top < top)
		{
			this.top = top;
		}
	}

	public void union(PDFRect r)
	{
		union(r.left, r.top, r.right, r.bottom);
	}

	public float width()
	{
		return right - left;
	}
}
