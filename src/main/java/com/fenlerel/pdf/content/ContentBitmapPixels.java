package com.fenlerel.pdf.content;

/**
 * ARGB pixels that content is drawn into, width by height.
 */
public class ContentBitmapPixels
{
	/**
	 * Holds width times height ARGB values.
	 */
	public int[] pixels;
	public int width;
	public int height;
}
