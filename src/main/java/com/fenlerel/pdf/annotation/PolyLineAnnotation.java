/*
 * Polyline shape annotation that adds nothing beyond the inherited shape annotation properties.
 */
package com.fenlerel.pdf.annotation;

public class PolyLineAnnotation extends ShapeAnnotation
{

}
