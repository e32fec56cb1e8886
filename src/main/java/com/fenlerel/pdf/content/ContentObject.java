package com.fenlerel.pdf.content;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Xml;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Drawn content of a content page (a signature, a stamp). Kept in a profile as XML:
 * content-object elements named by the class that reads them.
 */
public abstract class ContentObject {
	/** The class for each content-object name. */
	protected static Map<String, Class<? extends ContentObject>> mContentClassesForXML = new HashMap<>();

	static {
		// Runs when ContentObject loads, so both classes are there before any createFromXML call.
		ContentGroup.addContentClassForXML();
		ContentPath.addContentClassForXML();
	}

	/**
	 * The engine object; set through init.
	 */
	private long _handle = 0;
	/**
	 * null until setPage. makeTransformMatrixBoundingBoxToCropBox and boundingBoxToDeviceRectF
	 * read it.
	 */
	private ContentPage mPage;

	public ContentObject() {
		// 0 asks for a new engine object of this class.
		this(0);
	}

	/**
	 * Wraps the engine's object; 0 makes a new one of this class.
	 */
	protected ContentObject(long handle) {
		PDFError.throwError(init(handle));
	}

	@Override protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	/**
	 * The content a profile's stream holds, set on page; null where the stream holds none.
	 */
	public static ContentObject create(ContentPage page, ContentConstants.ContentProfileStreamType streamType, String stream) {
		// Only XML streams are read; a null or empty stream gives no content.
		if (streamType != ContentConstants.ContentProfileStreamType.XML || stream == null || stream.length() == 0)
			return null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(stream));
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				// Only the first content-object element is read; anything after it is ignored.
				if (parser.getEventType() == XmlPullParser.START_TAG && "content-object".equals(parser.getName())) {
					ContentObject content = createFromXML(parser);
					// The page is set only when an object was built; an unknown name returns null
					// without touching the page.
					if (content != null)
						page.setContent(content);
					return content;
				}
				parser.next();
			}
		} catch (IOException | XmlPullParserException e) {
			// Malformed XML or a read error gives null instead of an exception.
			return null;
		}
		return null;
	}

	/**
	 * The object the content-object element at the parser names, read up to its end tag.
	 */
	protected static ContentObject createFromXML(XmlPullParser parser) throws IOException, XmlPullParserException {
		// The name attribute picks the class; a missing or unknown name gives null.
		Class<? extends ContentObject> cls = mContentClassesForXML.get(parser.getAttributeValue(null, "name"));
		if (cls == null)
			return null;
		ContentObject content;
		try {
			// A class without a usable public no-argument constructor gives null.
			content = cls.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			return null;
		}
		content.startEditing();
		content.init(parser);
		content.stopEditing();
		return content;
	}

	public long getHandle() {
		return _handle;
	}

	public ContentPage getPage() {
		return mPage;
	}

	public void setPage(ContentPage page) {
		mPage = page;
	}

	public void setProperties(ContentTypeProperties properties) {
		// null leaves the object's properties as they are.
		if (properties != null)
			PDFError.throwError(setPropertiesNative(properties.getStrokeColor(), properties.getOpacity(),
					properties.getLineWidth(), properties.getFontSize()));
	}

	public PDFRect getBoundingBox() {
		PDFPoint ll = new PDFPoint();
		PDFPoint ur = new PDFPoint();
		getBoundingBoxPoints(ll, ur);
		return new PDFRect(ll.x, ll.y, ur.x, ur.y);
	}

	/**
	 * The matrix that fits the bounding box into the page's crop box, in proportion and centred.
	 */
	public PDFMatrix makeTransformMatrixBoundingBoxToCropBox() {
		PDFRect box = getBoundingBox();
		PDFRect crop = mPage.getCropBox();
		// The smaller ratio makes the box fit both ways. For example, a crop box of 600x800 at 0,0
		// and a box of 100x50 at 10,20 give scale 6. A box of zero width or height gives an
		// infinite or NaN scale.
		float scale = Math.min(crop.width() / box.width(), crop.height() / box.height());
		// Centring, continued from the example: e = 0 + (600 - 600)/2 - 60 = -60 and f = 0 + (800
		// - 300)/2 - 120 = 130, so the box fills 0..600 by 250..550.
		return new PDFMatrix(scale, 0, 0, scale,
				crop.left() + (crop.width() - box.width() * scale) / 2 - box.left() * scale,
				crop.bottom() + (crop.height() - box.height() * scale) / 2 - box.bottom() * scale);
	}

	/** The bounding box on the device, through the page's device rect. */
	public RectF boundingBoxToDeviceRectF() {
		PDFRect box = getBoundingBox();
		box.convert(mPage.makeTransformMatrixUserToDevice());
		// The device y axis may run the other way, so min and max set top above bottom for RectF.
		return new RectF(box.left(), Math.min(box.top(), box.bottom()), box.right(), Math.max(box.top(), box.bottom()));
	}

	public void drawBoundingBox(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		// An opaque grey outline; a new Paint is made on each call.
		paint.setColor(0xFF808080);
		canvas.drawRect(boundingBoxToDeviceRectF(), paint);
	}

	public void draw(ContentBitmapPixels bitmapPixels) {
		// Subclasses draw in drawContents; draw always passes the call on.
		drawContents(bitmapPixels);
	}

	public abstract void drawContents(ContentBitmapPixels bitmapPixels);

	public String getContentStreamXML() throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializeToXML(serializer);
		// flush pushes buffered output into the writer before it is read. No startDocument is
		// written, so the string has no XML declaration.
		serializer.flush();
		return writer.toString();
	}

	/** Reads what serializeDataToXML wrote; the parser stands on the object's start tag. */
	protected void init(XmlPullParser parserXML) throws IOException, XmlPullParserException {
	}

	/**
	 * Called right after the name attribute is written, so attributes can still be added here.
	 */
	protected void serializeDataToXML(XmlSerializer serializer) throws IOException {
	}

	/**
	 * Must write one content-object element whose name is registered in mContentClassesForXML, or
	 * createFromXML can't read it back.
	 */
	protected abstract void serializeToXML(XmlSerializer serializer) throws IOException;

	// NATIVE METHODS
	private native int init(long handle);

	private native void destroy();

	private native int setPropertiesNative(int strokeColor, int opacity, float lineWidth, int fontSize);

	public native int getOpacity();

	public native int getStrokeColorRGB();

	public native boolean isEditing();

	public native void startEditing();

	public native void stopEditing();

	public native void getBoundingBoxPoints(PDFPoint ll, PDFPoint ur);

	public native void setMatrix(PDFMatrix m);
}
