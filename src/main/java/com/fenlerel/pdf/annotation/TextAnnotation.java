package com.fenlerel.pdf.annotation;

/** Text annotation representation. */
public class TextAnnotation extends MarkupAnnotation
{
	/** The icon size for the text annotation. */
	public static final float ICON_SIZE = 18f;
}
