package com.fenlerel.pdf.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.ui.text.Selection;
import com.fenlerel.pdf.ui.text.SelectionCursors;
import com.fenlerel.pdf.ui.text.SelectionModificationListener;

/**
 * The text selection on one page of a PDFView: its handles (child views of the PDFView), its
 * highlight and its menu, whose copy item puts the selected text on the clipboard.
 */
public class TextSelectionView implements SelectionModificationListener, PopupMenu.OnMenuItemClickListener
{
	private final PDFView mPDFView;
	private final VisiblePage mPage;
	private final SelectionCursors mSelectionCursors;
	private final Paint mPaint = new Paint();
	private final Path mPath = new Path();

	/**
	 * Selects the word at (x, y) of the view; null when no word is there.
	 */
	static TextSelectionView selectWord(PDFView view, VisiblePage page, float x, float y)
	{
		// No selection on a page whose text is not loaded.
		if (page == null || !page.hasText())
			return null;
		PDFPoint point = new PDFPoint(x, y);
		// Converts the view point into page space; a point that cannot be converted selects
		// nothing.
		if (!page.deviceToUserPoint(point))
			return null;
		Selection selection = new Selection(page.getText());
		if (!selection.selectWordAtPoint(point.x, point.y))
			return null;
		return new TextSelectionView(view, page, selection);
	}

	private TextSelectionView(PDFView view, VisiblePage page, Selection selection)
	{
		mPDFView = view;
		mPage = page;
		mPaint.setColor(view.getResources().getColor(R.color.pdf_selection_color));
		mSelectionCursors = new SelectionCursors(selection);
		mSelectionCursors.addSelectionModificationListener(this);
		// The transform is set before the handles are created, so they start from the page's
		// current position.
		updateTransform();
		mSelectionCursors.createCursorViews(view);
		mSelectionCursors.createContextMenu(view.getContext(), view, this);
	}

	public VisiblePage getPage()
	{
		return mPage;
	}

	public SelectionCursors getSelectionCursors()
	{
		return mSelectionCursors;
	}

	public String getSelectedText()
	{
		Selection selection = mSelectionCursors.getSelection();
		// Pushes the selection's range into the text before the range is read from it.
		selection.applySelectionToText();
		return selection.getText().extractText(selection.getStart(), selection.getEnd());
	}

	/**
	 * Page space to the PDFView's content coordinates, where its children are laid out.
	 */
	private void updateTransform()
	{
		// The negative page offset moves the page's origin to its place in the PDFView's content.
		mSelectionCursors.setPdfToOwnerTransform(mPage.makeTransformMatrix(-mPage.getLeft(), -mPage.getTop()));
	}

	void layout()
	{
		// The page may have moved since the last layout, so the transform is rebuilt every time.
		updateTransform();
		int x = mPDFView.getScrollX();
		int y = mPDFView.getScrollY();
		// The visible area in content coordinates runs from the scroll offset to the offset plus
		// the view size.
		mSelectionCursors.layoutCursorViews(x, y, x + mPDFView.getWidth(), y + mPDFView.getHeight(), true);
	}

	/**
	 * Draws the selected text's highlight; the canvas is in content coordinates.
	 */
	void draw(Canvas canvas, RectF clip)
	{
		updateTransform();
		PDFText text = mSelectionCursors.getSelection().getText();
		// Brings the text's quadrilaterals in line with the current selection before they are
		// drawn.
		mSelectionCursors.getSelection().applySelectionToText();
		PDFMatrix matrix = mSelectionCursors.getPdfToOwnerTransform();
		mPath.reset();
		for (int i = 0; i < text.quadrilaterals(); i++)
			Utils.quadraterialToPath(mPath, text.getQuadrilateral(i), matrix, clip);
		canvas.drawPath(mPath, mPaint);
	}

	boolean onTouchEvent(MotionEvent event)
	{
		if (mSelectionCursors.onTouchEvent(event, mPDFView.getScrollX(), mPDFView.getScrollY(), mPDFView, mPDFView, false, -1))
			return true;
		// While a handle is dragged, events stay with the selection even when the cursors did not
		// handle them.
		return mSelectionCursors.getDraggedCursorViewId() != -1;
	}

	void showContextMenu(boolean show)
	{
		mSelectionCursors.setContextMenuVisibility(mPDFView, show);
	}

	void remove()
	{
		showContextMenu(false);
		mSelectionCursors.removeSelectionModificationListener(this);
		mSelectionCursors.removeCursorViews(mPDFView);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		if (item.getItemId() == R.id.text_edit_copy_text)
		{
			ClipboardManager clipboard = (ClipboardManager) mPDFView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(null, getSelectedText()));
			// Copying ends the selection, which removes this view's handles and menu.
			mPDFView.endSelection();
			return true;
		}
		return false;
	}

	@Override
	public void onSelectionModificationStart()
	{
		// The menu is hidden while a handle is dragged and shown again when the drag ends.
		showContextMenu(false);
	}

	@Override
	public void onSelectionModificationEnd()
	{
		showContextMenu(true);
	}

	@Override
	public void onSelectionChanged()
	{
		mPDFView.requestLayout();
		mPDFView.invalidate();
	}

	@Override
	public void onSelectionChangedByIme()
	{
	}

	@Override
	public void onSelectionStart()
	{
		mPDFView.requestLayout();
		mPDFView.invalidate();
	}

	/**
	 * The host may show its own menu for the selection; the built-in one shows otherwise.
	 */
	@Override
	public boolean onContextMenu(boolean show, Point relativeWindowPoint)
	{
		BasePDFView.OnStateChangeListener listener = mPDFView.getOnSateChangeListener();
		// Without a listener, false is returned.
		return listener != null && listener.onContextMenu(BasePDFView.ContextMenuType.SELECTION, show, relativeWindowPoint);
	}
}
