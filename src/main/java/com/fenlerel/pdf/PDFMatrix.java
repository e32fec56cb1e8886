package com.fenlerel.pdf;

import android.graphics.Matrix;

public class PDFMatrix
{
	public float a;
	public float b;
	public float c;
	public float d;
	public float e;
	public float f;

	public PDFMatrix()
	{
		identity();
	}

	public PDFMatrix(float a, float b, float c, float d, float e, float f)
	{
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.e = e;
		this.f = f;
	}

	public PDFMatrix(PDFMatrix m)
	{
		a = m.a;
		b = m.b;
		c = m.c;
		d = m.d;
		e = m.e;
		f = m.f;
	}

	/**
	 * Set this matrix to the identity matrix
	 */
	public void identity()
	{
		a = 1;
		b = 0;
		c = 0;
		d = 1;
		e = 0;
		f = 0;
	}

	/**
	 * Invert this matrix
	 *
	 * @return <CODE>false</CODE> if the matrix was singular, <CODE>true</CODE> otherwise
	 */
	public boolean invert()
	{
		// A zero determinant means the matrix is singular; the matrix is left unchanged and false
		// is returned.
		float det = a * d - b * c;
		if (det == 0.0f) return false;
		// The old values are copied first because every new entry depends on several of the old
		// ones.
		float ta = a;
		float tb = b;
		float tc = c;
		float td = d;
		float tmx = e;
		float tmy = f;
		a = td / det;
		b = -tb / det;
		c = -tc / det;
		d = ta / det;
		// The new translation is minus the old translation run through the inverted linear part,
		// so it reads the copies, not the updated fields.
		e = (tc * tmy - td * tmx) / det;
		f = (tb * tmx - ta * tmy) / det;
		return true;
	}

	/**
	 * Multiply this matrix by a second matrix: this = this * b
	 */
	public void multiply(PDFMatrix b)
	{
		// The values are copied because the parameter b hides the field b and the fields are
		// overwritten below.
		float m_a = a;
		float m_b = this.b;
		float m_c = c;
		float m_d = d;
		float m_x = e;
		float m_y = f;

		float n_a = b.a;
		float n_b = b.b;
		float n_c = b.c;
		float n_d = b.d;
		float n_x = b.e;
		float n_y = b.f;

		// The point (e, f) is mapped through the argument, so this matrix is applied first and the
		// argument second.
		float r_x = n_a * m_x + n_c * m_y + n_x;
		float r_y = n_b * m_x + n_d * m_y + n_y;

		a = m_a * n_a + m_b * n_c;
		c = m_c * n_a + m_d * n_c;
		this.b = m_a * n_b + m_b * n_d;
		d = m_c * n_b + m_d * n_d;
		e = r_x;
		f = r_y;
	}

	/**
	 * Perform a translation (offset)
	 *
	 * @param offX x-axis offset
	 * @param offY y-axis offset
	 */
	public void translate(float offX, float offY)
	{
		e += offX;
		f += offY;
	}

	/**
	 * Convert this PDFMatrix to android's Matrix class
	 */
	public Matrix toAndroidMatrix()
	{
		Matrix and = new Matrix();
		float[] arr = new float[9];

		// PDF order (a b c d e f) maps to the Android affine entries, with b and c as the y and x
		// skews.
		arr[Matrix.MSCALE_X] = a;
		arr[Matrix.MSKEW_X] = c;
		arr[Matrix.MTRANS_X] = e;
		arr[Matrix.MSKEW_Y] = b;
		arr[Matrix.MSCALE_Y] = d;
		arr[Matrix.MTRANS_Y] = f;
		arr[Matrix.MPERSP_0] = 0;
		arr[Matrix.MPERSP_1] = 0;
		arr[Matrix.MPERSP_2] = 1.0f;

		and.setValues(arr);
		return and;
	}
}
