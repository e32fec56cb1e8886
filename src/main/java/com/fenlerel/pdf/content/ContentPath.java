package com.fenlerel.pdf.content;

import android.graphics.Bitmap;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Represents a one or more paths.
 * This object will store A collection of PDFPoint that represent the path data.
 *
 */
public class ContentPath extends ContentForm {
	
	/** 
	 * The element type used for serialization in resources and documents
	 */
	private static final String CLASS_XML_ELEMENT_NAME = "content-path";
	
	protected static void addContentClassForXML() {
		// Registers this class under its element name so content parsed from XML with that name is
		// created as a ContentPath.
		mContentClassesForXML.put(CLASS_XML_ELEMENT_NAME, ContentPath.class);
		
	}
	
	protected ContentPath(long handleValue) {
		super(handleValue);
	}
	
	/**
	 * Default constructor. Creates a new object with null handle.
	 */
	public ContentPath() {
		super();
	}
	
	/** 
	 * Appends a new point to the last path.
	 * The object must be in edit mode 
	 * @param x
	 * @param y
	 */
	public synchronized void addPoint(float x, float y) {
		// Point edits are valid only in edit mode; outside it, this throws instead of changing the
		// path.
		if(!isEditing()) {
			throw new IllegalStateException("Invalid operation addPoint while not editing");
		} else {
			PDFError.throwError(addPointNative(x, y));
		}	
	}
	
	private native int addPointNative(float x, float y);
	
	@Override
	public synchronized void drawContents(ContentBitmapPixels bitmapPixels) {
		// Arguments -1 and 0 are passed to draw every point; the exact meaning of -1 is decided on
		// the native side.
		drawPointsBackwards(bitmapPixels, -1, 0);
	}
	
	public synchronized void drawContents(Bitmap offscreenBitmap) {
		drawPointsBackwards(offscreenBitmap, -1, 0);
	}
	
	/**
	 * Draws the points from startIndex to endIndex in the specified bitmap
	 * @param startIndex
	 * @param endIndex
	 */
	public synchronized void drawPointsBackwards(Bitmap offscreenBitmap, int startIndex, int endIndex) {
		ContentPage page = getPage();
		// Drawing needs the page's transform, so a path not attached to a page cannot draw.
		if (page != null) {
			// This uses the page's device rect, which must already be set.
			PDFMatrix m = page.makeTransformMatrixUserToBitmap();
			PDFError.throwError(drawPointsBackwardsNative(m, offscreenBitmap, startIndex, endIndex));
		} else {
			throw new IllegalStateException("Missing content page");
		}
	}
	
	private native int drawPointsBackwardsNative(PDFMatrix m, Bitmap offscreenBitmap, int startIndex, int endIndex);
	
	/**
	 * Draws the points from startIndex to endIndex in the specified pixel buffer
	 */
	public synchronized void drawPointsBackwards(ContentBitmapPixels bitmapPixels, int startIndex, int endIndex) {
		ContentPage page = getPage();
		if (page != null) {
			PDFMatrix m = page.makeTransformMatrixUserToBitmap();
			PDFError.throwError(drawPointsBackwardsInPixelsNative(m, bitmapPixels.pixels, bitmapPixels.width, bitmapPixels.height, startIndex, endIndex));
		} else {
			throw new IllegalStateException("Missing content page");
		}
	}	
	
	private native int drawPointsBackwardsInPixelsNative(PDFMatrix m, int[] offscreenBitmapPixels, int width, int height, int startIndex, int endIndex); 

	/**
	 * Tells the path that the points are finished so that
	 * it can calculate it's bounding rect and paths which will
	 * be cached
	 */
	public synchronized void finishPaths() {
		PDFError.throwError(finishPathsNative());
	} 
	
	private native int finishPathsNative();
	
	/**
	 * Indicates if the object has valid paths
	 */
	public synchronized native boolean hasValidPaths();
	
	/**
	 * Retrieves a path at a defined index
	 * @param index The index of the path whose points are retrieved
	 * @param pathPoints The array of points of the path at index
	 * @return False if the index does not exist, true otherwise
	 */
	private native boolean getPath(int index, ArrayList<PDFPoint> pathPoints);
	
	@Override
	protected synchronized void init(XmlPullParser parserXML) throws IOException, XmlPullParserException {
		super.init(parserXML);
		
		int nodeType = parserXML.getEventType();
		// The first point after each path tag starts a new subpath with moveTo, and later points
		// extend it with addPoint.
		boolean bStartNewPath = true;
		while (nodeType != XmlPullParser.END_DOCUMENT) {
			switch(nodeType){
			case XmlPullParser.START_TAG:
				String name = parserXML.getName();
				if("path".equals(name)) {
					bStartNewPath = true;
				} else if("point".equals(name)){
					// A point with no x or y attribute makes Float.valueOf throw.
					float x = Float.valueOf(parserXML.getAttributeValue(null, "x"));
					float y = Float.valueOf(parserXML.getAttributeValue(null, "y"));
					if(bStartNewPath) {
						// Parsing calls moveTo and addPoint, so the object must already be in edit
						// mode.
						moveTo(x, y);
						bStartNewPath = false;
					} else {
						addPoint(x, y);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				name = parserXML.getName();
				if("content-object".equals(name)) {
					// Returns on the closing content-object tag and leaves the parser on it for
					// the caller.
					return; //Exit from here
				}
				break;
			}
			nodeType = parserXML.next();
		}
	}
	
	/** 
	 * Starts drawing at the specified point
	 * If new points are added they will create a polyline
	 * @param x
	 * @param y
	 */
	public synchronized void moveTo(float x, float y) {
		if(!isEditing()) {
			throw new IllegalStateException("Invalid operation moveTo while not editing");
		} else {
			PDFError.throwError(moveToNative(x, y));
		}	
	}
	
	private native int moveToNative(float x, float y);
	
	@Override
	protected synchronized void serializeDataToXML(XmlSerializer serializer) throws IOException {
		super.serializeDataToXML(serializer);
		
		int index = 0;
		ArrayList<PDFPoint> pathPoints = new ArrayList<PDFPoint>();
		// Paths are read one index at a time until getPath returns false; the list is cleared
		// because getPath appends to it.
		while(getPath(index, pathPoints)){
			serializePathToXML(serializer, pathPoints);
			++index;
			pathPoints.clear();
		}
	}
	
	protected synchronized void serializePathToXML(XmlSerializer serializer,
			ArrayList<PDFPoint> pathPoints) throws IOException {
		
		serializer.startTag(null, "path");
		for (PDFPoint point : pathPoints) {
			serializer.startTag(null, "point");
			serializer.attribute(null, "x", String.valueOf(point.x));
			serializer.attribute(null, "y", String.valueOf(point.y));
			serializer.endTag(null, "point");
		}
		serializer.endTag(null, "path");
	}
	
	@Override
	protected synchronized void serializeToXML(XmlSerializer serializer) throws IOException {
		serializer.startTag(null, "content-object");
		serializer.attribute(null, "name", CLASS_XML_ELEMENT_NAME);
		serializeDataToXML(serializer);
		serializer.endTag(null, "content-object");
	}
}
