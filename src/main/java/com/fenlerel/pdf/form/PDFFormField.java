package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.actions.PDFAction;
import com.fenlerel.pdf.annotation.WidgetAnnotation;

/**
 * PDF Form Field
 * 
 * Represents a single form field apearance.
 * When a field consists of multiple widger annotations (for example radio button)
 * annotation(n) will return n-th annotation
 */
public class PDFFormField {

	
	/**
	 * Field handle
	 */
	private long _handle = 0;
	
	/**
	 * Default constructor
	 */
	private PDFFormField()
	{}
	
	/**
	 * get field ID
	 * 
	 * @return field ID
	 */
	public native PDFObjectIdentifier getId();

	/**
	 * get handle for this field
	 * 
	 * @return field handle
	 */
	public long getHandle() {
		return _handle;
	}

	
	/**
	 * Constructor
	 * 
	 * @param handle native handle this is associated with
	 * @throws PDFError
	 */
	public PDFFormField (long handle)
	{
		// The native side binds this object to the handle; a nonzero status aborts construction
		// with a PDFError.
		PDFError.throwError(init(handle));
	}
	
	private native int init(long handle);
	public native boolean isLocked();
	public native boolean isModified();
	
	public native PDFAction getKeystrokeAction();
	private native int resetNative();
	private native int serializeNative();
	

	/**
	 * Looks up one widget annotation of this field; a field such as a radio group can have
	 * several.
	 */
	public native WidgetAnnotation getAnnotation(int n, int obj);
	public native WidgetAnnotation[] getAnnotations();

	public native String[] getChildrenNames();
	public native String getFullName();

	@Override
	protected void finalize() throws Throwable {
		// Releases the native field before the superclass cleanup runs.
		destroy();
		super.finalize();
	}

	/**
	 * Reset this field to it's default state
	 */
	public void reset(){
		PDFError.throwError(resetNative());
	}

	/**
	 * Serialize field values to it's Acroform dictionary
	 */
	public void serialize(){
		PDFError.throwError(serializeNative());
	}
	
	private native void destroy();

}
