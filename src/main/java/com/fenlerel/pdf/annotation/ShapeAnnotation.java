package com.fenlerel.pdf.annotation;

/**
 * Class containing shape annotation properties. Inherits all properties.
 */
public class ShapeAnnotation extends MarkupAnnotation
{
}
