package com.fenlerel.pdf.content;

import android.graphics.RectF;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.persistence.PDFContentProfile;

import java.io.IOException;

/**
 * Contains the information for a single content page.
 *
 */
public class ContentPage {

    /**
     * Default page size in inches, about 148 by 105 mm; at 72 points per inch this is the
     * 419.52744 by 297.63794 point fallback used in create.
     */
    public static final float DEFAULT_CONTENT_PAGE_WIDTH_INCH = 5.82677F;
    public static final float DEFAULT_CONTENT_PAGE_HEIGHT_INCH = 4.13386F;
    /**
	 * Pointer to the native JNI object
	 */
	protected long _handle;
	
	/**
	 * Stays null until setDeviceRect is called; every transform method dereferences it, so a
	 * device rect must be set before any transform or drawing.
	 */
	protected RectF mDeviceRect;

    /**
     * Kept in step with the native content by setContent; the content holds a back reference to
     * this page.
     */
    protected ContentObject mContent;

	/**
	 * Default constructor, creates a new object without content.
	 * For internal use.
	 */
	public ContentPage() {
		// A zero handle asks the native side to allocate a fresh page; a non-zero error code is
		// turned into an exception by throwError.
		PDFError.throwError(init(0));
	}
	
	/**
	 * Constructor based on a pre-existing JNI handle.
	 * For internal use.
	 * @param handle
	 */
	public ContentPage(long handle) {
		PDFError.throwError(init(handle));
        // Wrapping an existing handle may already carry content, so it is fetched and linked back
        // to this page.
        mContent = getContentNative();
        if (mContent != null) {
            mContent.setPage(this);
        }
	}

    /**
     * Create new content page using the contents of the specified document profile.
     * @param pageProfile The content profile from which to instantiate this object
     * @param pageProperties Default information about object to use for content objects that are not set in xml
     * @return An initialized page
     */
    public static ContentPage create(PDFContentProfile pageProfile, ContentProperties pageProperties) {
        // Zero width and height mean no caller default, so an empty crop box falls back to the
        // fixed point size below.
        return create(pageProfile, 0, 0, pageProperties);
    }

    /**
     * Create new ContentPage using the contents of the specified document profile.
     * @param pageProfile The content profile to use for creation
     * @param defaultPageWidth The width to use if none is specified in the pageProfile
     * @param defaultPageHeight The height to use if none is specified in the pageProfile
     * @param pageProperties Default information about object to use for content objects that are not set in xml
     * @return An initialized page
     */
    public static ContentPage create(PDFContentProfile pageProfile, float defaultPageWidth,
            float defaultPageHeight, ContentProperties pageProperties) {
        ContentPage page = new ContentPage();
        float userUnit = pageProfile.getUserUnit();
        page.setUserUnit(userUnit);
        int rotation = pageProfile.getRotation();
        page.setRotation(rotation);
        /*
        * use the crop box from the profile
        * fall back to a default size if it is empty
        */
        PDFPoint cropBoxLL = pageProfile.getCropBoxLL();
        PDFPoint cropBoxUR = pageProfile.getCropBoxUR();
        // The profile crop box is applied first; the check below only replaces it when it has zero
        // width or height.
        page.setCropBox(cropBoxLL, cropBoxUR);
        // A zero extent on either axis counts as empty; a crop box with LL greater than UR is not
        // caught here.
        if (cropBoxUR.x - cropBoxLL.x == 0 || cropBoxUR.y - cropBoxLL.y == 0) {
            cropBoxLL.x = 0;
            cropBoxLL.y = 0;
            // default page size in points
            cropBoxUR.x = 419.52744F / userUnit;
            // Dividing by the user unit keeps the physical size fixed: with user unit 2, the width
            // becomes 209.76372 units, still 419.52744 points.
            cropBoxUR.y = 297.63794F / userUnit;
            // Caller defaults apply only when both are positive and are taken as given, without
            // dividing by the user unit.
            if (defaultPageHeight > 0 && defaultPageWidth > 0)
            {
                // use the default height and width passed
                cropBoxUR.x = defaultPageWidth;
                cropBoxUR.y = defaultPageHeight;
            }
            // Any rotation not a multiple of 180, such as 90 or -270, swaps width and height; a
            // value like 45 would also swap.
            if (rotation % 180 != 0) {
                // if the page is rotated by 90 or 270 degrees switch width and height
                float f = cropBoxUR.x;
                cropBoxUR.x = cropBoxUR.y;
                cropBoxUR.y = f;
            }
            page.setCropBox(cropBoxLL, cropBoxUR);
        }
        // When the stream yields content, it is expected to attach itself to the page, since
        // setContent is called only on the fallback path.
        ContentObject content = ContentObject.create(page, pageProfile.getContentStreamType(), pageProfile.getContentStream());
        if (content == null) {
            // The content could not be created from the profile, so set an empty group instead.
            content = new ContentGroup();
            if (pageProperties != null) {
                // Set the properties if passed in
                content.setProperties(pageProperties.getTypeProperties(null));
            }
            // Without this the page would have no content object and mContent would stay null.
            page.setContent(content);
        }

        return page;
    }

	/**
	 * Allocate the resources for the object.
	 * @param handle
	 */
	private native int init(long handle);
	
	private native void destroy();
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the native object when the page is collected; the handle must not be used by
		// anything that outlives this object.
		destroy();
		super.finalize();
	}
	
	/**
	 * Get a reference to the content object associated to the current page.
	 * @return The representation object for the current page content
	 */
	public ContentObject getContent() {
		return mContent;
	}
	
	/**
	 * Determine the size of the crop box of the cropped page
	 * @return the visible area of the page, as a PDFRect object
	 */
	public PDFRect getCropBox() {
		PDFRect cropBox = new PDFRect();
		// Fills a new rectangle on each call, so callers may modify the result freely.
		getCropBox(cropBox);
		return cropBox;
	}

	/**
	 * Determine the size of the crop box of the cropped page.
	 * @param cropBox The output, the visible area of the page.
	 */
	public native void getCropBox(PDFRect cropBox);

	/**
	 * Determine the size of the crop box of the cropped page.
	 * @param ll The lower left point of the crop box
	 * @param ur The upper right point of the crop box
	 */
	public native void getCropBoxPoints(PDFPoint ll, PDFPoint ur);

	/**
	 * Get the view rect in device points. 
	 * @return The view rect in device points. 
	 */
	public RectF getDeviceRect() { 
		return mDeviceRect;
	}
	
	/**
	 * Retrieves the pointer to the JNI object.
	 * @return A pointer to the native content page object
	 */
	public long getHandle() {
		return _handle;
	}

	/**
	 * Methods that determines the amount of rotation applied to the page in the clockwise direction.
	 * @return rotation in degrees.
	 */
	public native int getRotation();
	
	/** 
	 * Asks the rotation matrix of the content on the page.
	 * @return the matrix
	 */
	public PDFMatrix getRotationMatrix() {
		PDFMatrix m = new PDFMatrix();
		PDFError.throwError(getRotationMatrixNative(m));
		return m;
	}
	
	private native int getRotationMatrixNative(PDFMatrix m);
	
	/**
	 * Get the content user unit.
	 * @return the content user unit.
	 */
	public native float getUserUnit();
	
	/**
	 * Create the transformation matrix from the device space to user space. 
	 * @return The transformation matrix.
	 */
	public PDFMatrix makeTransformMatrixDeviceToUser() {
		PDFMatrix m = makeTransformMatrixUserToDevice();
		if (!m.invert()) {
			// A singular user-to-device matrix, for example from a zero-width device rect, cannot
			// be inverted and is reported as error -999.
			PDFError.throwError(-999);
		}
		return m;
	}

	/**
	 * Create the transformation matrix from the user space to bitmap space. 
	 * @return The transformation matrix.
	 */
	public PDFMatrix makeTransformMatrixUserToBitmap() {
		PDFMatrix m = new PDFMatrix();
		// Maps content to a bitmap whose origin is at 0,0 and that has the device rect's size, so
		// the device rect's offset is dropped.
		PDFError.throwError(makeTransformMappingContentToRect(m, 0, 0, mDeviceRect.width(), mDeviceRect.height()));
		return m;
	}

	/**
	 * Create the transformation matrix from the user space to device space. 
	 * @return The transformation matrix.
	 */
	public PDFMatrix makeTransformMatrixUserToDevice() {
		PDFMatrix m = new PDFMatrix();
		PDFError.throwError(
				makeTransformMappingContentToRect(
						m, mDeviceRect.left, mDeviceRect.top, mDeviceRect.width(), mDeviceRect.height()));
		return m;
	}

	
	/**
	 * Creates a transformation matrix that transforms the content page coordinates
	 * to device coordinates provided as input parameters.
	 * @param m - the output transformation matrix;
	 * @param destX - the x coordinate of the top left int the rect
	 * @param destY - the y coordinate of the top left int the rect
	 * @param deviceWidth - the width in pixels in the device rect
	 * @param deviceHeight - the height in pixels in the device rect
	 * @return error code
	 */
	private native int makeTransformMappingContentToRect(
			PDFMatrix m,
			float destX, float destY,
			float deviceWidth, float deviceHeight);

	
	/**
	 * Serialize the page into it's profile.
	 * @param pageWidth the width of the page
	 * @param pageHeight the height of the page
	 * @param contentPageType the page type
	 * @param fitType the type of scaling from {@link ContentConstants.ContentFitType}
	 * @param pageDocument the document of the page
	 * @param pageRef the object ref of the page
	 */
	public void serialize(float pageWidth, float pageHeight,
			int contentPageType, ContentConstants.ContentFitType fitType, PDFDocument pageDocument,
			PDFObjectIdentifier pageRef) {
		// fitType is converted to its native integer form; a null fitType throws before the native
		// call.
		PDFError.throwError(serializeNative(pageWidth, pageHeight, contentPageType, fitType.toLib(), pageDocument, pageRef));
	}
	
	/**
	 * Serialize the page into it's profile.
	 * @param pageWidth the width of the page
	 * @param pageHeight the height of the page
	 * @param contentPageType the page type
	 * @param fitType the type of scaling
	 * @param pageDocument the document of the page
	 * @param pageRef the object ref of the page
	 * @return the error code    
	 */
	private native int serializeNative(float pageWidth, float pageHeight, int contentPageType, int fitType,  PDFDocument pageDocument, PDFObjectIdentifier pageRef);

	/**
	 * Set the content for this page.
	 * @param content The content object. 
	 */
	public void setContent(ContentObject content) {
        if (mContent != null) {
            // detach content from this page
            mContent.setPage(null);
        }
        // content.getHandle() runs before the null check below, so passing null throws here.
        PDFError.throwError(setContentNative(content.getHandle()));
        // mContent is replaced only after the native call succeeds; if it fails, the old content
        // is already detached but still stored.
        mContent = content;
        if (mContent != null) {
            // set the page on the new content
            mContent.setPage(this);
        }
	}

	/**
	 * Set the content for this page.
	 * @param content The handle of the content object. 
	 */
	private native int setContentNative(long content);

	/**
     * Sets the crop box. The bottom-left and top-right corners of the box are ll and ur, respectively.
     * @param ll
     * @param ur
     */
	public void setCropBox(PDFPoint ll, PDFPoint ur) {
		PDFError.throwError(setCropBoxNative(ll.x, ll.y, ur.x, ur.y));
	}
	
	private native int setCropBoxNative(float x1, float y1, float x2, float y2);
	
	/**
	 * Set the viewport.
	 * @param rect the viewport rect.
	 */
	public void setDeviceRect(RectF rect) {
		// The rectangle is stored by reference, so later changes to it affect every subsequent
		// transform.
		mDeviceRect = rect;
	}
	
	/**
	 * Sets the rotation of the page in the clockwise direction.
	 * @param rotation
	 */
	public void setRotation(int rotation) {
		PDFError.throwError(setRotationNative(rotation));
	}
	
	private native int setRotationNative(int pageRotation);
	
	public void setUserUnit(float userUnit) {
		PDFError.throwError(setUserUnitNative(userUnit));
	}
	
	private native int setUserUnitNative(float userUnit);

	/**
	 * Adds info about the page to an existing profile.
	 * @param pdfProfile The object that has to be updated with the user unit, rotation and crop box
     * of the current page. If the page contains content the content of the pdfProfile will be replaced
     * with the content of the page.
	 */
	public void updateContentProfile(PDFContentProfile pdfProfile) throws IOException {
		pdfProfile.setUserUnit(getUserUnit());
		pdfProfile.setRotation(getRotation());
		PDFPoint ll = new PDFPoint();
		PDFPoint ur = new PDFPoint();
		// The crop box is read back from the native page, so it reflects any fallback that create
		// applied.
		getCropBoxPoints(ll, ur);
		pdfProfile.setCropBoxLL(ll);
		pdfProfile.setCropBoxUR(ur);
        // With no content, the profile keeps its existing stream type and stream.
        if (mContent != null) {
            // Save the content to the profile
            pdfProfile.setContentStreamType(ContentConstants.ContentProfileStreamType.XML);
            pdfProfile.setContentStream(mContent.getContentStreamXML());
        }
	}

	/**
	 * Convert the point from the device space to user space.
	 */
	public void deviceToUserPoint(PDFPoint p)
	{
		// A new matrix is built and inverted on each call; when converting many points, building
		// it once is cheaper.
		PDFMatrix m = makeTransformMatrixDeviceToUser();
		p.convert(m);
	}

	/**
	 * Convert the point from the user space to device space. 
	 */
	public void userToDevicePoint(PDFPoint p)
	{
		PDFMatrix m = makeTransformMatrixUserToDevice();
		p.convert(m);
	}

	/**
	 * Get the object representing the content on the page.
	 */
	private native ContentObject getContentNative();

}
