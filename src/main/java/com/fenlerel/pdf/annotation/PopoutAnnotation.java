package com.fenlerel.pdf.annotation;

/**
 * Pop-up annotation.
 */
public class PopoutAnnotation extends Annotation
{
}
