package com.fenlerel.pdf.annotation;

/**
 * Highlight text markup annotation.
 */
public class HighlightAnnotation extends TextMarkupAnnotation
{
}
