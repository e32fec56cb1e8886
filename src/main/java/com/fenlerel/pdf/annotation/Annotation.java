package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFSize;

/**
 * Base of the annotations of a page. The engine makes the object of the annotation's own class
 * and sets its handle.
 */
public class Annotation
{
	/** Which appearance of the annotation is drawn. */
	public enum AppearanceMode
	{
		/**
		 * Only the normal appearance is named here.
		 */
		APPEARANCE_NORMAL
	}

	/**
	 * Set by the engine when it makes the object; 0 otherwise.
	 */
	private long _handle = 0;

	/** Filled and returned by getMinSize. */
	protected PDFSize minimumSize = new PDFSize();

	/**
	 * Protected because the engine makes annotations, not callers.
	 */
	protected Annotation()
	{
	}

	@Override protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	/** The smallest size the annotation can be given; none by default. */
	public PDFSize getMinSize(int flags)
	{
		// The base has no minimum; subclasses with one override this.
		minimumSize.width = minimumSize.height = 0;
		return minimumSize;
	}

	/** The annotation's box as seen on a page turned by pageRotation. */
	public PDFRect getBoundingBox(int pageRotation)
	{
		// A new rect is made on each call, so callers may change it.
		PDFRect rect = new PDFRect();
		getBoundingBoxNative(pageRotation, rect);
		return rect;
	}

	public void setBoundingBox(int pageRotation, PDFPoint ll, PDFPoint ur)
	{
		// ll and ur are read in the same rotated view that getBoundingBox(pageRotation) gives.
		// Pass the same pageRotation to both.
		PDFError.throwError(setBoundingBoxNative(pageRotation, ll.x, ll.y, ur.x, ur.y));
	}

	/** Writes the annotation's changes (and its appearance) to the document. */
	public void serialize()
	{
		// An engine failure is raised through PDFError.throwError rather than returned.
		PDFError.throwError(serializeNative());
	}

	public void reload()
	{
		PDFError.throwError(reloadNative());
	}

	// NATIVE METHODS
	private native void destroy();

	private native void getBoundingBoxNative(int pageRotation, PDFRect rect);

	private native int setBoundingBoxNative(int pageRotation, float llx, float lly, float urx, float ury);

	private native int serializeNative();

	private native int reloadNative();

	public native float getBorderWidth();

	public native int getColorRGB();

	/** The colour the annotation is drawn in, as 0xRRGGBB. */
	public native void setColor(int rgb);

	/** The width of the lines the annotation is drawn with, in points. */
	public native void setBorderWidth(float width);

	public native String getContents();

	public native PDFObjectIdentifier getId();

	/** The index of the annotation's page. */
	public native int getPage();

	public native boolean isLocked();

	public native boolean isVisible();

	public native void setHidden(boolean hidden);

	public native void setPrint(boolean print);
}
