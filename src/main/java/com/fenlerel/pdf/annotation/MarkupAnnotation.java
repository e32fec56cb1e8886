package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFError;

/**
 * Superclass for all annotations that can have opacity, title, subject, and
 * custom fields.
 */
public class MarkupAnnotation extends Annotation
{

	/**
	 * Returns a native error code, where zero means success.
	 */
	protected native int setCustomFieldNative(String key, String value);

	/**
	 * Find a custom field with the specified key.
	 * @param key The field key.
	 * @return {@code true} if the field was found, {@code false} otherwise.
	 */
	public native boolean findCustomField(String key);

	/** @return the value of the field with the specified key. */
	public native String getCustomField(String key);

	/** @return The opacity. */
	public native int getOpacity();

	/** @return The annotation subject. */
	public native String getSubject();

	/** @return The annotation title. */
	public native String getTitle();

	/**
	 * Sets the custom field to the specified value. If the field is not found, a new one is created.
	 * @param key The key of the field.
	 * @param value The value for the field.
	 */
	public void setCustomField(String key, String value)
	{
		// Only nonzero results go to throwError, so success never reaches it.
		int res = setCustomFieldNative(key, value);
		if (res != 0) PDFError.throwError(res);
	}

	/**
	 * Sets the opacity of the annotation.
	 * @param opacity An opacity between 0 and 255 (including 0 and 255). 0 is fully transparent,
	 *                                            255 is fully opaque.
	 */
	public native void setOpacity(int opacity);

	/**
	 * Sets the opacity of the annotation.
	 * @param opacity An opacity between 0 and 255 (including 0 and 255). 0 is fully transparent,
	 *                                            255 is fully opaque.
	 */
	public void setOpacity(Integer opacity)
	{
		// A null opacity means fully opaque.
		if (opacity != null)
		{
			setOpacity(opacity.intValue());
		}
		else
		{
			// 255 is the fully opaque end of the 0 to 255 range.
			setOpacity(255);
		}
	}

	/** Sets the annotation subject. */
	public native void setSubject(String subj);

	/**
	 * Returns a native error code, which setTitle turns into an exception.
	 */
	public native int setTitleNative(String title);

	/** Sets the annotation title. */
	public void setTitle(String title)
	{
		PDFError.throwError(setTitleNative(title));
	}

}
