package com.fenlerel.pdf.annotation;

/**
 * Strike-out text markup annotation.
 */
public class StrikeOutAnnotation extends TextMarkupAnnotation
{

}
