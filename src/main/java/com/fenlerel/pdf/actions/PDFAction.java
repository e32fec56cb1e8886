package com.fenlerel.pdf.actions;

/** Base class for all PDF actions */
public class PDFAction
{
	/**
	 * Instances are only created by subclasses or native code, which stores the native handle in
	 * the private field.
	 */
	protected PDFAction()
	{
	}

	/** Un-managed handle to the native action */
	private long _handle;
}
