package com.fenlerel.pdf.ui.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.fenlerel.pdf.content.ContentProperties;
import com.fenlerel.pdf.content.ContentTypeProperties;

/**
 * Base class for a view that interactively allows a user to create or edit
 * a content object on a content view UI object.
 *
 * This view is added as a child of a {@link com.fenlerel.pdf.ui.content.ContentView}
 * and receives touch events to update the content object being edited.
 *
 * The cache bitmap holds the editing layer drawn while the modifications are
 * in progress.
 */
public abstract class ContentEditorView extends View
{
	/**
	 * Sized to the container's device rect and recycled whenever it is released or rebuilt.
	 */
	protected Bitmap mCacheBitmap;

	public ContentEditorView(Context context)
	{
		this(context, null, 0);
	}

	public ContentEditorView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ContentEditorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// A View skips onDraw by default, and subclasses paint the cache bitmap there.
		setWillNotDraw(false);
		setFocusable(true);
	}

	/**
	 * Creates a bitmap for managing and drawing the layer's cache.
	 */
	protected void createCacheBitmap()
	{
		// Recycles any previous bitmap first, so rebuilding never leaves an unrecycled one behind.
		releaseCacheBitmap();

		ContentView container = getContainer();
		// Without a ContentView parent the bitmap stays null and callers must check for that.
		if (container != null)
		{
			// The rect is truncated to whole pixels; a zero width or height makes createBitmap
			// throw.
			mCacheBitmap = Bitmap.createBitmap((int) container.getDeviceRect().width(), (int) container.getDeviceRect().height(), Bitmap.Config.ARGB_8888);
			// Starts fully transparent so only the strokes drawn later show through.
			mCacheBitmap.eraseColor(0x0);
		}
	}

	/**
	 * @return The parent content view of this view.
	 */
	protected ContentView getContainer()
	{
		ViewParent viewParent = getParent();
		if (viewParent instanceof ContentView)
		{
			ContentView container = (ContentView) viewParent;
			return container;
		}

		return null;
	}

	/**
	 * Gets the content type properties of the parent content view, specified
	 * by a name.
	 *
	 * @param contentTypePropertiesName Name of the content object type.
	 * @return The type properties for the specified named content type or null
	 *         if there is no container or no content properties.
	 */
	protected ContentTypeProperties getContentTypeProperties(String contentTypePropertiesName)
	{
		ContentView container = getContainer();
		if (container == null)
			return null;

		ContentProperties contentProperties = container.getContentProperties();
		if (contentProperties == null)
			return null;

		return contentProperties.getTypeProperties(contentTypePropertiesName);
	}

	/**
	 * @return The current instance of the content type properties.
	 */
	public abstract ContentTypeProperties getContentTypeProperties();

	/**
	 * Releases the cached bitmap.
	 */
	protected void releaseCacheBitmap()
	{
		if (mCacheBitmap != null)
		{
			// Recycling frees the pixel memory now; the field is then cleared so it is never drawn
			// after recycle.
			mCacheBitmap.recycle();
			mCacheBitmap = null;
		}
	}

	/**
	 * Sets the line width of the content editor's properties.
	 *
	 * @param lineWidth The line width to set.
	 */
	public void setLineWidth(float lineWidth)
	{
		// These setters do nothing when there is no container or no properties.
		ContentTypeProperties properties = getContentTypeProperties();
		if (properties != null)
			properties.setLineWidth(lineWidth);
	}

	/**
	 * Stops editing the content.
	 */
	public abstract void stopEditing();

	/**
	 * Sets the opacity of the content editor's properties.
	 *
	 * @param opacity The opacity to set.
	 */
	public void setOpacity(int opacity)
	{
		ContentTypeProperties properties = getContentTypeProperties();
		if (properties != null)
			properties.setOpacity(opacity);
	}

	/**
	 * Sets the stroke color of the content editor's properties.
	 *
	 * @param strokeColor The stroke color to set.
	 */
	public void setStrokeColor(int strokeColor)
	{
		ContentTypeProperties properties = getContentTypeProperties();
		if (properties != null)
			properties.setStrokeColor(strokeColor);
	}
}
