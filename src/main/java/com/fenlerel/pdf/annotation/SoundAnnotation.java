package com.fenlerel.pdf.annotation;

/** Sound annotation. Inherits all properties. */
public class SoundAnnotation extends MarkupAnnotation
{

	/**
	 * Sets stream object reference for the annotation.
	 */
	public native int setStream(int streamObject, int streamGeneration);

	/**
	 * Stream object reference for the sound (inverse of {@link #setStream}).
	 * @return The stream's object reference.
	 */
	public native int getStreamObject();

	/**
	 * Stream generation number for the sound (inverse of {@link #setStream}).
	 * @return The stream's generation number.
	 */
	public native int getStreamGeneration();

}
