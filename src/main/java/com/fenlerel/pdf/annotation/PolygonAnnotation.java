/*
 * Polygon shape annotation with only the properties inherited from shape annotations.
 */
package com.fenlerel.pdf.annotation;

public class PolygonAnnotation extends ShapeAnnotation
{
}
