package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFError;

/** Stamp annotation. Inherits all properties. */
public class StampAnnotation extends MarkupAnnotation
{

	/**
	 * Protected so that only subclasses or native code create stamps.
	 */
	protected StampAnnotation()
	{
	}

	/**
	 * Sets appearance stream object reference for the annotation.
	 */
	private native int setAppearanceStreamNative(int streamObjectReference, int streamGenerationNumber);

	/**
	 * Sets the stamp name.
	 */
	private native int setStampNameNative(String name);

	/** Sets appearance stream object reference for the annotation. */
	public void setAppearanceStream(int objectReference, int generationNumber)
	{
		// The object and generation numbers together identify one stream in the document.
		PDFError.throwError(setAppearanceStreamNative(objectReference, generationNumber));
	}

	/**
	 * A nonzero native result becomes an exception.
	 */
	public void setStampName(String stampName)
	{
		PDFError.throwError(setStampNameNative(stampName));
	}
}
