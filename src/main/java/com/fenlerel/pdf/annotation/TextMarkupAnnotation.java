package com.fenlerel.pdf.annotation;

/**
 * Base of the markups laid on text: highlight, underline, strike out.
 */
public class TextMarkupAnnotation extends MarkupAnnotation
{
}
