package com.fenlerel.pdf.content;

/**
 * Content kept as a form (a self-contained drawing) in the page.
 */
public abstract class ContentForm extends ContentObject
{
	public ContentForm()
	{
		super();
	}

	/**
	 * Wraps an existing engine object; 0 makes a new one.
	 */
	protected ContentForm(long handle)
	{
		super(handle);
	}
}
