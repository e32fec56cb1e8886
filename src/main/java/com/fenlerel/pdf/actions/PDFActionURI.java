package com.fenlerel.pdf.actions;

/** Defines URI type action. */
public class PDFActionURI extends PDFAction
{

	/**
	 * A URI to be resolved.
	 * @return The URI string.
	 */
	public native String getURI();

	/**
	 * {@code true} To map click coordinates.
	 * @return Boolean value, can be {@code true} or {@code false}.
	 */
	public native boolean isMap();
}
