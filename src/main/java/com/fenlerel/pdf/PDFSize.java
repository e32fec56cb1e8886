/*
 * Holds a mutable width and height pair with public fields and a copy constructor. The no-argument
 * constructor leaves both values at 0.
 */
package com.fenlerel.pdf;

public class PDFSize
{
	public float width;
	public float height;

	public PDFSize()
	{
	}

	public PDFSize(float width, float height)
	{
		this.width = width;
		this.height = height;
	}

	public PDFSize(PDFSize size)
	{
		width = size.width;
		height = size.height;
	}

	@Override
	public String toString()
	{
		return "PDFSize [" + width + ", " + height + "]";
	}
	
}
