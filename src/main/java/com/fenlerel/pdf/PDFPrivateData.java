/*
 * Stores an annotation identifier and a page index under fixed one-letter keys in native private
 * data tied to a PDFDocument. Every accessor resolves its native handle through getHandle, which
 * falls back to the document's private data when this object holds no handle of its own. The
 * getters catch PDFError and return null or -1 instead, while the setters pass any failure through
 * to the caller.
 */
package com.fenlerel.pdf;

public class PDFPrivateData
{
	protected static final String ANNOT_ID = "A";
	protected static final String PAGE_IDX_KEY = "P";
	PDFDocument mDocument;

	protected PDFPrivateData( PDFDocument doc)
	{
		mDocument = doc;
	}
	
	/**
	 * Nothing in this class assigns a nonzero value, so in Java code getHandle falls back to the
	 * document.
	 */
	private long _handle = 0;
	
	private long getHandle()
	{
		return _handle != 0 ? _handle : mDocument.getPrivateDataNative();
	}
	
	public void clear()
	{
		clearNative(getHandle());
	}

	public void detach()
	{
		// Acts only without an own handle: the document's private data is passed to the native
		// detach, and its status goes to PDFError.throwError.
		if (_handle == 0)
		{
			long handle = mDocument.getPrivateDataNative();
			PDFError.throwError(detachNative(handle));
		}
	}
	
	@Override protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	public PDFObjectIdentifier getAnnotationId()
	{
		PDFObjectIdentifier objId = null;
		try
		{
			objId = getObjId(getHandle(), ANNOT_ID);
		}
		catch (PDFError pdfErr)
		{}
		return objId;
	}

	public int getPageIdx()
	{
		// Stays -1 when getInt throws PDFError, so callers cannot tell a failed lookup from a
		// stored -1.
		int pgIdx = -1;
		try
		{
			pgIdx = getInt(getHandle(), PAGE_IDX_KEY);
		}
		catch (PDFError pdfErr)
		{}
		return pgIdx;
	}

	public void putAnnotationId(PDFObjectIdentifier annotId)
	{
		// A null annotId throws NullPointerException before the native call.
		putObjId(getHandle(), ANNOT_ID, annotId.getObject(),
				annotId.getGeneration());
	}

	public void putPageIdx(int pageIdx)
	{
		putInt(getHandle(), PAGE_IDX_KEY, pageIdx);
	}

	// NATIVE METHODS
	private native void destroy();
	
	protected native int getInt(long handle, String key);

	protected native void putInt(long handle, String key, int pageIdx);

	protected native PDFObjectIdentifier getObjId(long handle, String key);

	protected native void putObjId(long handle, String key, int object, int generation);
	
	protected native void clearNative(long handle);

	protected native int detachNative(long handle);
	
}
