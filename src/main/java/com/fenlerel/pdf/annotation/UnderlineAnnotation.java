/*
 * Underline text markup annotation with only the inherited text markup properties.
 */
package com.fenlerel.pdf.annotation;

public class UnderlineAnnotation extends TextMarkupAnnotation
{

}
