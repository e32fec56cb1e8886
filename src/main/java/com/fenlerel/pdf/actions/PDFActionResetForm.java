package com.fenlerel.pdf.actions;

/** Resets selected form fields. */
public class PDFActionResetForm extends PDFAction
{

	/**
	 * Bit flag returned by flags(); when set, every field except those in fields() is reset.
	 */
	public static final int EXCLUDE = 1;

	/**
	 * The fields to be reset.
	 * @return Array of fields names.
	 */
    public native String[] fields();

	/**
	 * A flag specifying whether to reset the fields enumerated in the Fields array or to reset
	 * all fields except those enumerated.
	 * @return 0 or {@link PDFActionResetForm#EXCLUDE}.
	 */
    public native int flags();
}
