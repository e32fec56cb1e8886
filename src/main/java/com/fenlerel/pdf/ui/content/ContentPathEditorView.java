package com.fenlerel.pdf.ui.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.content.ContentGroup;
import com.fenlerel.pdf.content.ContentPage;
import com.fenlerel.pdf.content.ContentPath;
import com.fenlerel.pdf.content.ContentTypeProperties;
import com.fenlerel.pdf.ui.Utils;

/**
 * A view that interactively allows a user to draw a path on a given content
 * view.
 */
public class ContentPathEditorView extends ContentEditorView
{
	public static final String CONTENT_TYPE_PROPERTIES_NAME = "content-path";

	/**
	 * Squared user-space distance threshold below which a point is treated
	 * as coinciding with the previous one.
	 */
	protected final static float MIN_POINT_DISTANCE = 0.001f;

	protected Paint mPaint = new Paint();
	protected Rect mBitmapRect = new Rect();

	/**
	 * The last user-space point added to the path.
	 */
	private PDFPoint mLastPoint = null;

	/**
	 * The last user-space point outside the page boundaries. Used when
	 * the pointer is outside the page boundaries to generate paths
	 * when it enters back in the page boundaries.
	 */
	private PDFPoint mLastPointOutsidePage = null;

	/**
	 * Flag whether the pointer is currently outside the page boundaries.
	 */
	private boolean mIsPointerOutsidePage = false;

	/**
	 * The content path being edited.
	 */
	private ContentPath mContentPath = null;

	/**
	 * Constructs a new instance of the view.
	 *
	 * @param context The application context of the instance.
	 */
	public ContentPathEditorView(Context context)
	{
		this(context, null, 0);
	}

	/**
	 * Constructs a new instance of the view.
	 *
	 * @param context The application context of the instance.
	 * @param attrs Layout attributes of the instance.
	 */
	public ContentPathEditorView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Constructs a new instance of the view.
	 *
	 * @param context The application context of the instance.
	 * @param attrs Layout attributes of the instance.
	 * @param defStyle Style attributes of the instance.
	 */
	public ContentPathEditorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Adds a point to the content path, keeping track of the
	 * mLastPointOutsidePage point while the pointer is outside
	 * the page. Points outside the page are clamped to the page boundaries.
	 *
	 * @param pt The user-space point to add to the content path.
	 * @return The number of new user-space control points added to the content
	 *         path as a result of the invocation.
	 */
	protected int addContentPathPoint(PDFPoint pt)
	{
		// Assumes the view is attached to a ContentView; getContainer() returning null would throw
		// here.
		ContentPage contentPage = getContainer().getContentPage();

		if (contentPage == null)
			return 0;

		int pointsAdded = 0;

		// Stays null while the pointer keeps moving outside the page.
		PDFPoint ptToAdd = null;

		PDFRect pageRect = contentPage.getCropBox();
		// Page y grows upward, so top is the larger bound and bottom the smaller.
		if (pt.x < pageRect.left() ||
		    pt.x > pageRect.right() ||
		    pt.y < pageRect.bottom() ||
		    pt.y > pageRect.top())
		{
			// Process when the pointer is outside the page.
			if (!mIsPointerOutsidePage)
			{
				// Clamp point to page if the pointer wasn't outside
				// the page during the last event.
				ptToAdd = new PDFPoint(pt);
				// Only the first outside point is clamped and added, ending the stroke at the page
				// edge; later outside points add nothing.
				ptToAdd.clampToRect(pageRect);
			}

			mIsPointerOutsidePage = true;
			// Remembered so that re-entry can start a new segment at the edge where the pointer
			// came back.
			mLastPointOutsidePage = new PDFPoint(pt);
		}
		else
		{
			// Process when the pointer is inside the page.
			if (mIsPointerOutsidePage && mLastPointOutsidePage != null)
			{
				// Clamp last point preserved outside the page if the
				// pointer transitions from being outside the page to being
				// inside.
				mLastPointOutsidePage.clampToRect(pageRect);
				// MIN_POINT_DISTANCE is compared with a squared distance, so a gap of about 0.0316
				// user units is the threshold.
				if (mLastPointOutsidePage.distanceSq(pt) > MIN_POINT_DISTANCE)
				{
					// With mLastPoint null this becomes a moveTo at the re-entry edge and counts
					// as zero points.
					pointsAdded += addContentPathPoint2(mLastPointOutsidePage);
				}
			}

			ptToAdd = new PDFPoint(pt);
			mIsPointerOutsidePage = false;
			mLastPointOutsidePage = null;
		}

		// Add the point(s) to path.
		if (ptToAdd != null)
		{
			pointsAdded += addContentPathPoint2(ptToAdd);
		}
		else
		{
			// Clearing the last point makes the next added point start a new series with moveTo
			// instead of joining across the outside region.
			mLastPoint = null;
		}

		return pointsAdded;
	}

	/**
	 * Adds a point to the content path model as a single or a series of
	 * points, depending on the previously added point. If the last point
	 * added to the path is null, the point will be added as a single point
	 * of a new path. Otherwise, the point is added as a series point.
	 * A content path is created if none exists yet.
	 *
	 * @param pt The point to add to the content path model.
	 * @return The number of user-space control points added to the path
	 *         model.
	 */
	protected int addContentPathPoint2(PDFPoint pt)
	{
		// The path is created lazily on the first point, which also builds the cache bitmap.
		if (mContentPath == null)
			createContentPath((ContentGroup) getContainer().getContentPage().getContent());

		int pointsAdded = 0;
		if (mLastPoint == null)
		{
			// Add new series of points to the path.
			mContentPath.moveTo(pt.x, pt.y);
		}
		else
		{
			mContentPath.addPoint(pt.x, pt.y);
			// moveTo is not counted, so a single touch reports zero added points and nothing is
			// drawn incrementally.
			pointsAdded++;
		}

		// A copy is stored because callers reuse the same PDFPoint instance for every event.
		mLastPoint = new PDFPoint(pt);
		return pointsAdded;
	}

	/**
	 * Creates the content path.
	 *
	 * @param target The target group of content objects for the newly created
	 *               content path to be added.
	 */
	protected void createContentPath(ContentGroup target)
	{
		mContentPath = new ContentPath();

		if (target != null)
			target.add(mContentPath);

		// Properties may be null when the container has no content properties.
		mContentPath.setProperties(getContentTypeProperties());
		mContentPath.startEditing();

		createCacheBitmap();
	}

	/**
	 * The content object type properties used for the content path editor.
	 *
	 * @return The content path properties of the parent content view.
	 */
	@Override
	public ContentTypeProperties getContentTypeProperties()
	{
		return getContentTypeProperties(CONTENT_TYPE_PROPERTIES_NAME);
	}

	/**
	 * Draws the cache bitmap on the specified canvas by applying the layer's
	 * opacity value.
	 *
	 * @param canvas The canvas to draw the cache on.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Nothing is drawn between strokes, since stopEditing clears the path.
		if (mContentPath == null)
			return;

		try
		{
			if (mCacheBitmap == null)
				redrawCache();

			// The bitmap is tinted through the paint, so color and opacity changes apply to the
			// whole stroke without redrawing it.
			mPaint.setColor(mContentPath.getStrokeColorRGB());
			mPaint.setAlpha(mContentPath.getOpacity());

			mBitmapRect.set(0, 0, mCacheBitmap.getWidth(), mCacheBitmap.getHeight());

			// The bitmap is scaled onto the container's device rect, matching how it was sized.
			canvas.drawBitmap(mCacheBitmap, mBitmapRect, getContainer().getDeviceRect(), mPaint);
		}
		catch (PDFError e)
		{
			PDFTrace.e("Error drawing content path", e);
		}
	}

	/**
	 * Processes user interaction and updates the content path model
	 * based on it.
	 *
	 * @param ev The touch event to process.
	 * @return true if the event was handled. False if there is no content
	 *         page or the action is not handled.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		ContentPage page = getContainer().getContentPage();
		if (page == null) {
			return false;
		}

		// Get the point being touched.
		float evX = ev.getX();
		float evY = ev.getY();

		try
		{
			PDFPoint pt = new PDFPoint();
			switch (ev.getAction() & MotionEvent.ACTION_MASK)
			{
				// For each press event, stop the previous editing.
				case MotionEvent.ACTION_DOWN:
				{
					// Finishes any stroke left over, for example after a missed ACTION_UP.
					stopEditing();

					pt.x = evX;
					pt.y = evY;
					page.deviceToUserPoint(pt);

					// Set the current contentObject
					int numPtsMoved = addContentPathPoint(pt);
					if (mContentPath != null && numPtsMoved > 0)
					{
						if (mCacheBitmap != null)
						{
							// Draws only the newly added points onto the cache instead of
							// redrawing the whole path.
							mContentPath.drawPointsBackwards(mCacheBitmap, numPtsMoved, 0);
						}

						invalidate();
					}
					break;
				}

				// Add the historical points and the current point of the move.
				case MotionEvent.ACTION_MOVE:
				{
					int historySize = ev.getHistorySize();
					// Only pointer 0 is tracked; other pointers are ignored.
					if (ev.getPointerCount() > 0)
					{

						int numPtsMoved = 0;

						// Historical samples are added oldest first so the path follows the real
						// motion between events.
						for (int i = 0; i < historySize; i++)
						{
							pt.x = ev.getHistoricalX(0, i);
							pt.y = ev.getHistoricalY(0, i);

							page.deviceToUserPoint(pt);

							numPtsMoved += addContentPathPoint(pt);
						}

						pt.x = evX;
						pt.y = evY;
						page.deviceToUserPoint(pt);
						numPtsMoved += addContentPathPoint(pt);

						// Perform repainting of current and modified areas
						// to draw the new control points added to the path.
						if (mContentPath != null && numPtsMoved > 0)
						{
							if (mCacheBitmap != null)
								mContentPath.drawPointsBackwards(mCacheBitmap, numPtsMoved, 0);

							invalidate();
						}
					}
					break;
				}

				// Handle the pointer-lifted event by performing cleanup
				// and triggering repainting of the last modified area of
				// the path.
				case MotionEvent.ACTION_UP:
				{
					try
					{
						pt.x = evX;
						pt.y = evY;
						page.deviceToUserPoint(pt);

						// Don't add point if it's the same as the last one
						if (mContentPath != null && mLastPoint != null &&
						    mLastPoint.distanceSq(pt) > MIN_POINT_DISTANCE) {
							int numPtsMoved = addContentPathPoint(pt);

							if (mContentPath != null && numPtsMoved > 0) {
								if (mCacheBitmap != null) {
									mContentPath.drawPointsBackwards(mCacheBitmap, numPtsMoved, 0);
								}

								invalidate();
							}
						}
					}
					catch (PDFError e)
					{
						// Caught separately so stopEditing still runs even when adding the final
						// point fails.
						Utils.showError(getContext(), e);
					}

					// Every gesture commits its stroke on lift, so each touch sequence makes a
					// separate path.
					stopEditing();
					break;
				}

				case MotionEvent.ACTION_CANCEL:
				{
					stopEditing();
					break;
				}

				default:
					// Unhandled actions such as secondary pointer events are not consumed.
					return false;
			}
		}
		catch (PDFError e)
		{
			Utils.showError(getContext(), e);
		}

		return true;
	}

	/**
	 * Updates the cache bitmap with an up-to-date render of the render model.
	 */
	protected void redrawCache()
	{
		releaseCacheBitmap();
		// Rebuilds at the current container size, then replays the whole path onto it.
		createCacheBitmap();

		if (mContentPath != null)
			mContentPath.drawContents(mCacheBitmap);
	}

	/**
	 * Removes the cached bitmap and calls stopEditing() on the managed
	 * content path.
	 */
	@Override
	public void stopEditing()
	{
		// Forget the last point being edited.
		mLastPoint = null;

		// Resets the clamping state so the next stroke doesn't treat its first point as a
		// re-entry.
		mIsPointerOutsidePage = false;

		if (mContentPath != null)
		{
			mContentPath.stopEditing();
			// Paths are finished after editing stops so the validity check below sees the final
			// state.
			mContentPath.finishPaths();

			// A tap or a stroke that never left its start yields no valid path and would otherwise
			// leave an empty object in the page.
			if (!mContentPath.hasValidPaths())
			{
				// No valid paths created. Discard the path created.
				ContentGroup contentGroup = (ContentGroup) getContainer().getContentPage().getContent();
				if (contentGroup != null)
					contentGroup.remove(mContentPath);
			}

			// Cleared before the redraw so onDraw doesn't paint the now-released cache.
			mContentPath = null;

			// No need to keep the cached bitmap.
			releaseCacheBitmap();

			// Force repaint of the editor view area.
			invalidate();

			// Force redraw of the parent's page.
			getContainer().redraw();

			// Push the editing state to the container.
			getContainer().pushState();
		}
	}
}
