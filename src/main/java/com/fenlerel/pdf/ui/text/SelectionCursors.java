package com.fenlerel.pdf.ui.text;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.ui.PopupMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This class represents the composite selection of text and the context menu associated with the
 * start and end of the selection.
 */
public class SelectionCursors implements View.OnTouchListener
{
	private static final String TAG = "SelectionCursors";

	private Selection mSelection;
	private PopupMenu mContextMenu;
	private int mDraggedCursorViewId = -1;
	private int mDistanceToDraggedPointerCenterSq = Integer.MAX_VALUE;
	private float mDraggedCursorOffsetY;
	private int mContextMenuAnchorId = -1;
	/**
	 * Caret cursor view, shown when the selection is empty.
	 */
	private ImageView mCursorView;
	private ImageView mCursorStartView;
	private ImageView mCursorEndView;
	private Point mContextMenuPoint = new Point();
	private Point mContextMenuPointInWindow = new Point();
	private ArrayList<SelectionModificationListener> mModificationListeners = new ArrayList<SelectionModificationListener>();
	/**
	 * Used to avoid allocations.
	 */
	private PDFPoint mTmpPt = new PDFPoint();
	/**
	 * Used to avoid allocations.
	 */
	private PDFPoint mTmpPt2 = new PDFPoint();
	private WeakReference<View> mContentViewWeakRef;
	private GestureDetector mGestureDetector;
	private PDFMatrix mPdfToOwnerTransform;
	private boolean mForceStartEndCursorsOnly;

	public SelectionCursors(Selection selection)
	{
		mSelection = selection;
	}

	/**
	 * Monitors the modifications done in this text selection.
	 */
	public void addSelectionModificationListener(SelectionModificationListener l)
	{
		// Duplicates are ignored, so each listener is notified once per event.
		if (!mModificationListeners.contains(l))
		{
			mModificationListeners.add(l);
		}
	}

	/**
	 * Calculates the point (in view coordinates) near which we will show a contextual menu.
	 * @param containerView the view whose location in the window is used to calculate the point in window coordinates
	 */
	public void calculateContextMenuPoint(View containerView)
	{
		// Half the handle width and its full height put the anchor at the centre of the handle's
		// bottom edge.
		int w = getCursorStartView().getDrawable().getIntrinsicWidth()/2;
		int h = getCursorStartView().getDrawable().getIntrinsicHeight();

		// Only the start handle or caret anchors the menu at the start point; any other id,
		// including -1, uses the end point.
		if (mContextMenuAnchorId != R.id.selection_start_id && mContextMenuAnchorId != R.id.selection_cursor_id)
			mTmpPt.set(mSelection.getCursorEndPt1().x + w, mSelection.getCursorEndPt1().y + h);
		else
			mTmpPt.set(mSelection.getCursorStartPt1().x + w, mSelection.getCursorStartPt1().y + h);

		mTmpPt.convert(mPdfToOwnerTransform);
		mContextMenuPoint.x = (int) mTmpPt.x;
		mContextMenuPoint.y = (int) mTmpPt.y;

		int[] coords = new int[2];
		containerView.getLocationInWindow(coords);
		mContextMenuPointInWindow.x = mContextMenuPoint.x + coords[0];
		mContextMenuPointInWindow.y = mContextMenuPoint.y + coords[1];
	}

	/**
	 * Recalculates the selection points using the current PDF-to-owner transform.
	 */
	public void calculateSelectionPoints()
	{
		mSelection.calculateSelectionPoints(mPdfToOwnerTransform);
	}

	/**
	 * Creates the context menu from scratch using the inflater.
	 */
	public void createContextMenu(Context c, View anchor, PopupMenu.OnMenuItemClickListener listener)
	{
		mContextMenu = new PopupMenu(c, anchor);
		mContextMenu.getPopupWindow().setOutsideTouchable(false);
		mContextMenu.getPopupWindow().setFocusable(false);
		mContextMenu.setOnMenuItemClickListener(listener);
		mContextMenu.inflate(R.menu.pdf_text_edit_popup);
	}

	/**
	 * Creates the cursor image view items to be used by this view.
	 * @param parent the parent view to add the cursor image views to
	 */
	public void createCursorViews(ViewGroup parent)
	{
		mCursorView = new ImageView(parent.getContext());
		mCursorView.setImageResource(R.drawable.pdf_selection_pointer_drawable);
		mCursorView.setId(R.id.selection_cursor_id);
		parent.addView(mCursorView);
		mCursorView.setOnTouchListener(this);

		mCursorStartView = new ImageView(parent.getContext());
		mCursorStartView.setImageResource(R.drawable.pdf_selection_start_pointer_drawable);
		mCursorStartView.setId(R.id.selection_start_id);
		parent.addView(mCursorStartView);
		mCursorStartView.setOnTouchListener(this);

		mCursorEndView = new ImageView(parent.getContext());
		mCursorEndView.setImageResource(R.drawable.pdf_selection_end_pointer_drawable);
		mCursorEndView.setId(R.id.selection_end_id);
		parent.addView(mCursorEndView);
		mCursorEndView.setOnTouchListener(this);

		mGestureDetector = new GestureDetector(parent.getContext(), mOnGestureListener);
	}

	public PopupMenu getContextMenu()
	{
		return mContextMenu;
	}

	/**
	 * End cursor.
	 */
	public ImageView getCursorEndView()
	{
		return mCursorEndView;
	}

	/**
	 * Start cursor.
	 */
	public ImageView getCursorStartView()
	{
		return mCursorStartView;
	}

	/**
	 * Standard caret cursor.
	 */
	public ImageView getCursorView()
	{
		return mCursorView;
	}

	/**
	 * The view being dragged, may be one of R.id.selection_cursor_id (the default start/end view), {@link R.id#selection_start_id} or {@link R.id#selection_end_id}.
	 */
	public int getDraggedCursorViewId()
	{
		return mDraggedCursorViewId;
	}

	/**
	 * The transform used to convert between PDF and view coordinates.
	 */
	public PDFMatrix getPdfToOwnerTransform()
	{
		return mPdfToOwnerTransform;
	}

	public Selection getSelection()
	{
		return mSelection;
	}

	/**
	 * See {@link #layoutCursorViews(int, int, int, int, int, int, boolean)}. Calls that method by translating the coordinates by 0.
	 */
	public void layoutCursorViews(int left, int top, int right, int bottom, boolean measuredEditorsVisible)
	{
		layoutCursorViews(left, top, right, bottom, 0, 0, measuredEditorsVisible);
	}

	/**
	 * Send an event to notify that the selection has changed (due to handle drag, long press, etc).
	 */
	public void notifySelectionChanged()
	{
		for (SelectionModificationListener listener : mModificationListeners)
		{
			listener.onSelectionChanged();
		}
	}

	public void notifySelectionModificationEnd()
	{
		for (SelectionModificationListener listener : mModificationListeners)
		{
			listener.onSelectionModificationEnd();
		}
	}

	public void notifySelectionModificationStart()
	{
		for (SelectionModificationListener listener : mModificationListeners)
		{
			listener.onSelectionModificationStart();
		}
	}

	/**
	 * Send an event to notify that the selection has started (due to double tap or long press on a word).
	 */
	public void notifySelectionStart()
	{
		for (SelectionModificationListener listener : mModificationListeners)
		{
			listener.onSelectionStart();
		}
	}

	/**
	 * This is used from {@link #onTouchEvent(MotionEvent, ViewGroup, View, boolean, int)} to decide which cursor to drag (because once a user moves a finger the
	 * touch position changes) but also by clients who would like to know as early as possible the ID of the cursor view that will be dragged.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (v == null || (v.getId() != R.id.selection_end_id && v.getId() != R.id.selection_start_id && v.getId() != R.id.selection_cursor_id))
		{
			// A touch outside all three handles clears the pick, so a later move cannot drag a
			// stale handle.
			mDraggedCursorViewId = -1;
			mDistanceToDraggedPointerCenterSq = Integer.MAX_VALUE;
		} else
		{
			// Squared distance from the touch to this handle's centre; when several handles
			// receive the same touch, the closest one wins. Example: a 40x60 handle touched at
			// (30,10) gives x=10, y=-20, distSq=500.
			int x = (int) event.getX() - v.getWidth() / 2;
			int y = (int) event.getY() - v.getHeight() / 2;
			int distSq = x * x + y * y;
			if (distSq < mDistanceToDraggedPointerCenterSq)
			{
				mDistanceToDraggedPointerCenterSq = distSq;
				mDraggedCursorViewId = v.getId();
				// Remembered so that ACTION_MOVE subtracts it and the selection tracks the
				// handle's top edge rather than the finger.
				mDraggedCursorOffsetY = event.getY();
			}
		}

		Log.d(TAG, "onTouch " + mDraggedCursorViewId);
		// Returns false so the touch still reaches onTouchEvent, which performs the actual drag.
		return false;
	}

	/**
	 * See {@link #onTouchEvent(MotionEvent, float, float, ViewGroup, View, boolean, int)}. Calls that method using a translation of 0.
	 */
	public boolean onTouchEvent(MotionEvent event, ViewGroup parent, View contentView, boolean measuredEditorsVisible, int autoScrollMargin)
	{
		return onTouchEvent(event, 0, 0, parent, contentView, measuredEditorsVisible, autoScrollMargin);
	}

	/**
	 * Removes the cursor views from this layout.
	 */
	public void removeCursorViews(ViewGroup parent)
	{
		parent.removeView(mCursorView);
		parent.removeView(mCursorStartView);
		parent.removeView(mCursorEndView);
	}

	/**
	 * Remove it from the list monitoring modifications in the text selection.
	 */
	public void removeSelectionModificationListener(SelectionModificationListener l)
	{
		mModificationListeners.remove(l);
	}

	/**
	 * Scrolls the content view so that the given cursor becomes visible.
	 * @param contentView the view to scroll
	 * @param autoScrollMargin the margin around cursors that is kept visible when scrolling
	 */
	public void scrollContentViewToCursor(boolean startCursor, View contentView, ViewGroup parent, int autoScrollMargin)
	{
		calculateSelectionPoints();
		Point cursorPt;
		Point cursorPt2;

		if (startCursor)
		{
			cursorPt = new Point(mSelection.getCursorStartPt1());
			cursorPt2 = new Point(mSelection.getCursorStartPt2());
		} else
		{
			cursorPt = new Point(mSelection.getCursorEndPt1());
			cursorPt2 = new Point(mSelection.getCursorEndPt2());
		}

		int[] offset = new int[2];
		contentView.getLocationOnScreen(offset);
		int[] offset2 = new int[2];
		parent.getLocationOnScreen(offset2);
		// Moves the cursor points from parent coordinates into contentView coordinates, so they
		// compare directly with its width and height.
		cursorPt.offset(offset2[0] - offset[0], offset2[1] - offset[1]);
		cursorPt2.offset(offset2[0] - offset[0], offset2[1] - offset[1]);

		int deltaX = 0;
		int deltaY = 0;
		// A negative value scrolls left or up when the cursor plus margin lies before the edge.
		// Only when it does not is the far edge checked, where a positive value scrolls right or
		// down; a cursor already inside gives 0.
		deltaX = Math.min(cursorPt.x, cursorPt2.x) - autoScrollMargin;
		// cursor not before the left border
		if (deltaX > 0)
		{
			deltaX = Math.max(cursorPt.x, cursorPt2.x) + autoScrollMargin - contentView.getWidth();
			// cursor does not need to scroll right
			if (deltaX < 0)
				deltaX = 0;
		}

		deltaY = Math.min(cursorPt.y, cursorPt2.y) - autoScrollMargin;
		// cursor not before the top border
		if (deltaY > 0)
		{
			deltaY = Math.max(cursorPt.y, cursorPt2.y) + autoScrollMargin - contentView.getHeight();
			// cursor does not need to scroll down
			if (deltaY < 0)
				deltaY = 0;
		}

		Log.d(TAG, "Scroll by " + deltaX + " " + deltaY);
		contentView.scrollBy(deltaX, deltaY);
	}

	/**
	 * Shows or hides the context menu. Listeners may handle this first.
	 * @param containerView the view that holds the text selection displays
	 */
	public void setContextMenuVisibility(View containerView, boolean show)
	{
		if (mSelection != null)
		{
			calculateContextMenuPoint(containerView);

			// notify the listeners so they can intercept this
			for (SelectionModificationListener listener : mModificationListeners)
			{
				// The first listener that returns true takes over and the built-in menu is not
				// touched.
				if (listener.onContextMenu(show, mContextMenuPointInWindow))
				{
					return;
				}
			}

			// if no one handles it fall back to the built-in popup menu
			final PopupMenu popupMenu = mContextMenu;
			if (popupMenu == null)
				return;

			// Always dismissed first, so a show request repositions the menu and a hide request
			// needs nothing more.
			popupMenu.dismiss();
			if (show)
			{
				boolean canCut = false;
				final ClipboardManager clipboard = (ClipboardManager) containerView.getContext().getSystemService(
						Context.CLIPBOARD_SERVICE);
				int selStart = mSelection.getStart();
				int selEnd = mSelection.getEnd();
				if (selStart != selEnd)
					canCut = true;

				boolean canPaste = false;
				if (clipboard.getText() != null)
					canPaste = clipboard.getText().length() > 0;
				// With nothing selected and an empty clipboard, no menu is shown at all.
				if (canPaste || canCut)
				{
					// Copy and cut need a non-empty range; paste needs clipboard text.
					mContextMenu.getMenu().findItem(R.id.text_edit_copy_text).setVisible(canCut);
					mContextMenu.getMenu().findItem(R.id.text_edit_cut_text).setVisible(canCut);
					mContextMenu.getMenu().findItem(R.id.text_edit_paste_text).setVisible(canPaste);
					mContextMenu.show(mContextMenuPoint.x, mContextMenuPoint.y);
				}
			}
		}
	}

	public void setCursorEndView(ImageView cursorEndView)
	{
		mCursorEndView = cursorEndView;
	}

	public void setCursorStartView(ImageView cursorStartView)
	{
		mCursorStartView = cursorStartView;
	}

	/**
	 * When set, only the start and end cursors are shown, even for an empty selection.
	 */
	public void setForceStartEndCursorsOnly(boolean forceStartEndCursorsOnly)
	{
		mForceStartEndCursorsOnly = forceStartEndCursorsOnly;
	}

	public void setPdfToOwnerTransform(PDFMatrix transform)
	{
		mPdfToOwnerTransform = transform;
	}

	public void setPdfToOwnerTranslate(float x, float y)
	{
		// The matrix is reset to identity before translating, so repeated calls do not accumulate.
		if (mPdfToOwnerTransform == null)
			mPdfToOwnerTransform = new PDFMatrix();
		else
			mPdfToOwnerTransform.identity();
		mPdfToOwnerTransform.translate(x, y);
	}

	public void stopCursorDrag()
	{
		mDistanceToDraggedPointerCenterSq = Integer.MAX_VALUE;
		// The menu is later anchored to the handle that was last dragged; -1 after a tap falls
		// through to the end cursor.
		mContextMenuAnchorId = mDraggedCursorViewId;
		notifySelectionModificationEnd();
		// Reset after the listeners are notified, so they can still read the dragged id during
		// onSelectionModificationEnd.
		mDraggedCursorViewId = -1;
	}

	/**
	 * Positions the displays of the cursors in this view container.
	 * @param left|top|right|bottom the bounds in which cursors are shown
	 * @param translateX|translateY adjustment for the point around which each cursor view should be positioned (e.g. for a typical "view translate within a scroll panel", use
	 *            the negative scroll panel scroll).
	 */
	public void layoutCursorViews(int left, int top, int right, int bottom, int translateX, int translateY, boolean measuredEditorsVisible)
	{
		calculateSelectionPoints();
		int cursorStartX = mSelection.getCursorStartPt1().x + translateX;
		int cursorStartY = mSelection.getCursorStartPt1().y + translateY;
		int cursorEndX = mSelection.getCursorEndPt1().x + translateX;
		int cursorEndY = mSelection.getCursorEndPt1().y + translateY;

		// hide cursors if they are not in the view
		boolean startInside = measuredEditorsVisible && left <= cursorStartX && cursorStartX <= right && top <= cursorStartY && cursorStartY <= bottom;
		boolean endInside = measuredEditorsVisible && left <= cursorEndX && cursorEndX <= right && top <= cursorEndY && cursorEndY <= bottom;

		// with an empty selection show only the caret cursor
		if (mSelection.getStart() == mSelection.getEnd()
				&& !mForceStartEndCursorsOnly && mDraggedCursorViewId != R.id.selection_start_id && mDraggedCursorViewId != R.id.selection_end_id)
		{
			mCursorStartView.setVisibility(View.GONE);
			mCursorEndView.setVisibility(View.GONE);
			mCursorView.setVisibility(startInside ? View.VISIBLE : View.GONE);

			if (startInside)
			{
				int w = mCursorView.getDrawable().getIntrinsicWidth();
				int h = w / 2;
				int h2 = mCursorView.getDrawable().getIntrinsicHeight();
				// Centres the drawable horizontally on the point; w % 2 adds the odd pixel.
				// Example: w=15 gives h=7 and a span of x-7 to x+8, 15 pixels wide.
				mCursorView.layout(cursorStartX - h, cursorStartY, cursorStartX + h + w % 2, cursorStartY + h2);
			}
		} else
		{
			mCursorStartView.setVisibility(startInside ? View.VISIBLE : View.GONE);
			mCursorEndView.setVisibility(endInside ? View.VISIBLE : View.GONE);
			mCursorView.setVisibility(View.GONE);

			if (startInside)
			{
				int w = mCursorStartView.getDrawable().getIntrinsicWidth();
				int h = w / 2;
				int h2 = mCursorStartView.getDrawable().getIntrinsicHeight();
				mCursorStartView.layout(cursorStartX - h, cursorStartY, cursorStartX + h + w % 2, cursorStartY + h2);
			}
			if (endInside)
			{
				int w = mCursorEndView.getDrawable().getIntrinsicWidth();
				int h = w / 2;
				int h2 = mCursorEndView.getDrawable().getIntrinsicHeight();
				mCursorEndView.layout(cursorEndX - h, cursorEndY, cursorEndX + h + w % 2, cursorEndY + h2);
			}
		}
	}

	/**
	 * Handles touch events for dragging the cursors and for tap, double tap and long press gestures.
	 * @param translateX|translateY adjustment to be added to each point to compensate for relative positions of selection and container
	 * @param autoScrollMargin set this to -1 to do no autoscroll. See {@link #scrollContentViewToCursor(boolean, View, ViewGroup, int)}.
	 */
	public boolean onTouchEvent(MotionEvent event, float translateX, float translateY, ViewGroup parentView, View contentView, boolean measuredEditorsVisible,
			int autoScrollMargin)
	{
		int action = event.getAction();
		boolean result = false;
		// Stored for the gesture callbacks, which receive only the MotionEvent and need the
		// content view for hit tests.
		mContentViewWeakRef = new WeakReference<View>(contentView);

		if (measuredEditorsVisible)
		{
			if (action == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1)
			{
				if (com.fenlerel.pdf.ui.Utils.isPointInsideView(event.getRawX(), event.getRawY(), contentView))
				{
					// Long press is enabled only for downs inside the content view, so pressing a
					// handle cannot start a word selection.
					mGestureDetector.setIsLongpressEnabled(true);
					mGestureDetector.onTouchEvent(event);
					result = true;
				} else
				{
					mGestureDetector.setIsLongpressEnabled(false);
					// consume event for the parent view to prevent scrolling
					if (com.fenlerel.pdf.ui.Utils.isPointInsideView(event.getRawX(), event.getRawY(), mCursorView))
					{
						result = mGestureDetector.onTouchEvent(event);
					}
				}
			} else
			{
				result = mGestureDetector.onTouchEvent(event);
			}
		}
		switch (action & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			Log.d(TAG, "ACTION_DOWN " + mDraggedCursorViewId);
			// A second pointer means pinch zoom or panning, which ends any handle drag.
			if (event.getPointerCount() == 1)
			{
				// A non-negative id was set by onTouch on a handle before this event arrived.
				if (mDraggedCursorViewId >= 0)
				{
					notifySelectionModificationStart();

					result = true;
				}
			} else
			{
				// pinch zoom or panning
				stopCursorDrag();
			}

			break;
		case MotionEvent.ACTION_MOVE:
			Log.d(TAG, "ACTION_MOVE " + mDraggedCursorViewId);
			if (event.getPointerCount() == 1)
			{
				if (mDraggedCursorViewId >= 0)
				{
					// A copy is inverted so the stored PDF-to-owner transform is left unchanged.
					PDFMatrix invertMatrix = new PDFMatrix(mPdfToOwnerTransform);
					// get the point in the PDF
					if (invertMatrix.invert())
					{
						mTmpPt.set(event.getX() + translateX, event.getY() + translateY - mDraggedCursorOffsetY);
						mTmpPt.convert(invertMatrix);
						Log.d(TAG, "cursor point: " + mTmpPt.toString());
						int selection = -1;
						boolean isStartModified = true;
						// if dragging the cursor view adjust the start point
						if (mDraggedCursorViewId == R.id.selection_cursor_id)
						{
							isStartModified = true;
							int updates = mSelection.setSelectionByPoint(mTmpPt.x, mTmpPt.y, false, isStartModified);
							// Bit 1 means text was hit; bit 2 means the selection was reverted.
							// Only a hit that was not reverted moves a handle.
							if ((updates & 1) != 0 && (updates & 2) == 0)
							{
								mCursorView.requestLayout();
								selection = mSelection.getStart();
							}
						} else
						{
							// The caret always moves the start; a handle moves the start or the
							// end depending on which one was picked.
							isStartModified = mDraggedCursorViewId == R.id.selection_start_id;
							int updates = mSelection.setSelectionByPoint(mTmpPt.x, mTmpPt.y, true, isStartModified);

							if ((updates & 1) != 0 && (updates & 2) == 0)
							{
								// the dragged cursor passed the other one, so they swap roles
								if ((updates & 4) != 0)
								{
									isStartModified = !isStartModified;
									// The dragged id follows the swap, so later moves keep driving
									// the same physical finger's end.
									mDraggedCursorViewId = isStartModified ? R.id.selection_start_id : R.id.selection_end_id;
								}
								if (isStartModified)
								{
									selection = mSelection.getStart();
									mCursorStartView.requestLayout();
								} else
								{
									selection = mSelection.getEnd();
									mCursorEndView.requestLayout();
								}
							}
						}

						if (selection != -1)
						{
							// A negative margin turns off autoscroll.
							if (autoScrollMargin >= 0)
								scrollContentViewToCursor(isStartModified, contentView, parentView, autoScrollMargin);
							// notify selection changed
							notifySelectionChanged();
							result = true;
						}
					} else
					{
						// A transform that cannot be inverted leaves the point in PDF space
						// undefined, so the event is not consumed.
						return false;
					}
				}

			} else
			{
				// pinch zoom or panning
				stopCursorDrag();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cleared so that gesture callbacks after the touch ends do no content-view hit tests.
			mContentViewWeakRef = null;
			if (mDraggedCursorViewId >= 0)
			{
				// notify modification stop
				stopCursorDrag();

				result = true;
			}
			break;
		}

		return result;
	}

	private GestureListener mOnGestureListener = new GestureListener();

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapUp(MotionEvent event)
		{
			// A tap on the caret is consumed without moving it.
			if (com.fenlerel.pdf.ui.Utils.isPointInsideView(event.getRawX(), event.getRawY(), getCursorView()))
			{
				return true;
			} else
			{
				// A tap away from the content view (whose press the detector did not see) is left
				// to the parent.
				if (!com.fenlerel.pdf.ui.Utils.isPointInsideView(event.getRawX(), event.getRawY(), mContentViewWeakRef.get())
						|| !calculateLocalPoint(event))
					return false;

				int state = mSelection.setSelectionByPoint(mTmpPt.x, mTmpPt.y, false, true);
				boolean textHit = (state & 1) != 0;

				if (textHit)
				{
					// Start and end are sent even when the selection was reverted, so listeners
					// always get matched pairs.
					notifySelectionModificationStart();

					// only when the selection was not reverted
					if ((state & 2) == 0)
					{
						// relayout the caret
						mCursorView.requestLayout();
						notifySelectionChanged();
					}
					notifySelectionModificationEnd();
					return true;
				} else
				{
					return false;
				}
			}
		}

		@Override
		public void onLongPress(MotionEvent event)
		{
			if (com.fenlerel.pdf.ui.Utils.isPointInsideView(event.getRawX(), event.getRawY(), getCursorView()))
				return;

			// The weak reference may have been cleared by ACTION_UP or collected; a null view is
			// passed on to the hit test as is.
			if (mContentViewWeakRef != null
					&& com.fenlerel.pdf.ui.Utils.isPointInsideView(event.getRawX(), event.getRawY(), mContentViewWeakRef.get()))
			{
				Log.d(TAG, "onLongPress ");
				if (!calculateLocalPoint(event))
					return;

				// A long press on a word selects it; otherwise the caret is placed at the point if
				// text was hit.
				boolean validWord = mSelection.selectWordAtPoint(mTmpPt.x, mTmpPt.y);
				if (validWord)
				{
					stopCursorDrag();
					notifySelectionStart();
					return;
				} else
				{
					int state = mSelection.setSelectionByPoint(mTmpPt.x, mTmpPt.y, false, true);
					boolean textHit = (state & 1) != 0;

					if (textHit)
					{
						mCursorView.requestLayout();
						notifySelectionModificationStart();
						notifySelectionChanged();
						notifySelectionModificationEnd();
						return;
					}
				}
			}
		}

		private boolean calculateLocalPoint(MotionEvent event)
		{
			PDFMatrix invertMatrix = new PDFMatrix(mPdfToOwnerTransform);
			// get the point in the PDF
			if (!invertMatrix.invert())
			{
				return false;
			}
			// Unlike the drag path, this uses no translation or handle offset; the point is the
			// raw event position.
			mTmpPt.set(event.getX(), event.getY());
			mTmpPt.convert(invertMatrix);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event)
		{
			boolean isHandled = false;

			// the double tap (which selects a word) can be done on the caret as well as on the content view
			if (com.fenlerel.pdf.ui.Utils.isPointInsideView(event.getRawX(), event.getRawY(), getCursorView()))
			{
				Log.d(TAG, "DoubleTap on cursor " + mSelection.getStart());
				// A double tap on the caret selects the word at the caret offset rather than at
				// the touch point.
				isHandled = mSelection.selectWordAtOffset(mSelection.getStart());
			} else
			{
				if (mContentViewWeakRef != null
						&& com.fenlerel.pdf.ui.Utils.isPointInsideView(event.getRawX(), event.getRawY(), mContentViewWeakRef.get()))
				{
					Log.d(TAG, "DoubleTap in content view");
					if (!calculateLocalPoint(event))
						return false;
					isHandled = mSelection.selectWordAtPoint(mTmpPt.x, mTmpPt.y);
				}
			}

			if (isHandled)
			{
				// Clears any pending drag pick so the new selection is not changed by a leftover
				// handle id.
				stopCursorDrag();
				notifySelectionStart();
				return true;
			} else
				return false;
		}
	}
}
