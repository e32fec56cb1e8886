package com.fenlerel.pdf.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.annotation.Annotation;

/**
 * Hosts a PDFView for DocumentAdapter: all pages (continuous), one page or a two-page spread
 * (the page position given by setArguments), and forwards the host's events to it.
 */
public class PageFragment extends Fragment implements DocumentActivity.Observer, BasePDFView.OnStateChangeListener
{
	public enum EViewType
	{
		PDF_VIEW,
		DOUBLE_PDF_VIEW
	}

	private static final String POSITION = "PageFragment.POSITION";
	private static final String VIEW_TYPE = "PageFragment.VIEW_TYPE";
	private static final String HAS_COVER = "PageFragment.HAS_COVER";

	private PDFView mPDFView;
	private TextSearch mTextSearch;
	private boolean mActive;

	/**
	 * Without arguments the fragment shows every page.
	 */
	public void setArguments(int position, EViewType viewType)
	{
		// Reuses the existing arguments so this call and setHasCover keep each other's keys.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		args.putInt(POSITION, position);
		args.putString(VIEW_TYPE, viewType.name());
		setArguments(args);
	}

	/**
	 * With a cover, the first spread is the first page alone.
	 */
	public void setHasCover(boolean hasCover)
	{
		// Reuses the existing arguments so the position and view type stay set.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		args.putBoolean(HAS_COVER, hasCover);
		setArguments(args);
	}

	public PDFView getPDFView()
	{
		return mPDFView;
	}

	public TextSearch getTextSearch()
	{
		return mTextSearch;
	}

	private DocumentActivity getDocumentActivity()
	{
		return Utils.getDocumentActivity(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		// Missing arguments, or any view type other than DOUBLE_PDF_VIEW, give a single PDFView.
		boolean isDouble = args != null && EViewType.DOUBLE_PDF_VIEW.name().equals(args.getString(VIEW_TYPE));
		mPDFView = isDouble ? new DoublePDFView(getActivity()) : new PDFView(getActivity());
		mPDFView.setOnStateChangeListener(this);
		DocumentActivity act = getDocumentActivity();
		// Registered here and unregistered in onDestroyView, so events reach only a fragment that
		// has a view.
		act.registerObserver(this);
		mTextSearch = new TextSearch(mPDFView, act);
		applyContentMode(act.getContentMode());
		mPDFView.setNightMode(act.isNightMode());
		mPDFView.attachJSEngine(act.getJSEngine());
		// The document may already be open; otherwise onDocumentChanged arrives later through the
		// observer.
		if (act.getDocument() != null)
			onDocumentChanged(act.getDocument());
		// onPageActivate may come before the view exists; mActive replays it here.
		if (mActive)
			showSearch();
		return mPDFView;
	}

	@Override
	public void onDestroyView()
	{
		DocumentActivity act = getDocumentActivity();
		if (act != null)
			act.unregisterObserver(this);
		mTextSearch.stopSearching();
		super.onDestroyView();
	}

	private void applyContentMode(DocumentActivity.ContentMode mode)
	{
		if (mode == DocumentActivity.ContentMode.FIT_PAGE)
			mPDFView.setScaleMode(BasePDFView.ScaleMode.FIT_INSIDE);
		else if (mode == DocumentActivity.ContentMode.REAL_SIZE)
			mPDFView.setScaleMode(BasePDFView.ScaleMode.KEEP_SIZE);
		else
			mPDFView.setScaleMode(BasePDFView.ScaleMode.FIT_WIDTH);
	}

	/**
	 * The page shown gets the host's search highlighted, once its view is there: its first highlight
	 * is current forward, its last backward, once its first or last page has its text.
	 */
	public void onPageActivate()
	{
		mActive = true;
		showSearch();
	}

	public void onPageDeactivate()
	{
		mActive = false;
		if (mPDFView != null)
			mPDFView.endSelection();
	}

	private void showSearch()
	{
		DocumentActivity act = getDocumentActivity();
		if (mPDFView != null && act != null && act.getSearchText() != null)
		{
			int page = mPDFView.firstRenderedPage();
			if (act.getSearchDirection() == DocumentActivity.SearchDirection.BACKWORD)
				page += Math.max(mPDFView.renderedPagesCount(), 1) - 1;
			mTextSearch.setUpdateCurrentHighlight(page);
			mPDFView.setHighlightedText(act.getSearchText());
			VisiblePage shown = mPDFView.getVisiblePageByPageNumber(page);
			// Without text yet, onPageTextLoaded sets the current highlight once the text arrives.
			if (shown != null && shown.hasText())
				mTextSearch.updateCurrentHighlight(mPDFView, page, false);
		}
	}

	@Override
	public void onAnnotationsChanged(int pageIndex)
	{
		VisiblePage page = mPDFView.getVisiblePageByPageNumber(pageIndex);
		if (page != null)
			page.reloadAnnotations();
	}

	@Override
	public void onContentModeChanged(DocumentActivity.ContentMode newMode, float scale, boolean animate)
	{
		applyContentMode(newMode);
		mPDFView.scaleTo(scale);
		mPDFView.setNightMode(getDocumentActivity().isNightMode());
	}

	@Override
	public void onDocumentChanged(PDFDocument document)
	{
		Bundle args = getArguments();
		// Without a position the view shows the whole document.
		if (args == null || !args.containsKey(POSITION))
		{
			mPDFView.setContent(document);
			return;
		}
		int position = args.getInt(POSITION);
		if (!EViewType.DOUBLE_PDF_VIEW.name().equals(args.getString(VIEW_TYPE)))
			mPDFView.setContent(document, position, 1);
		else if (args.getBoolean(HAS_COVER))
			mPDFView.setContent(document, position == 0 ? 0 : 2 * position - 1, position == 0 ? 1 : 2);
		else
			mPDFView.setContent(document, 2 * position, 2);
	}

	@Override
	public void onDocumentReloaded()
	{
		mPDFView.reloadContent();
	}

	@Override
	public void onPageTextLoaded(BasePDFView v, int pageNo)
	{
		mTextSearch.updateCurrentHighlight(v, pageNo, false);
	}

	@Override
	public boolean onContextMenu(BasePDFView.ContextMenuType type, boolean show, Point location)
	{
		DocumentActivity act = getDocumentActivity();
		// Without a host activity the menu is reported as not handled.
		if (act == null)
			return false;
		return show ? act.showContextMenu(type, location) : act.hideContextMenu();
	}

	@Override
	public void onPageLoadFailed(BasePDFView v, int pageNo, Throwable e)
	{
		Utils.showError(getActivity(), e);
	}

	@Override
	public void onContentLoadError(BasePDFView v, int pageNo, Throwable e)
	{
		Utils.showError(getActivity(), e);
	}

	@Override
	public void onStateChanged(BasePDFView.EditorState oldState, BasePDFView.EditorState newState)
	{
	}

	@Override
	public void onAnnotationDown(BasePDFView v, Annotation annot)
	{
	}

	@Override
	public boolean onAnnotationClick(BasePDFView v, Annotation annot)
	{
		return false;
	}

	@Override
	public boolean onAnnotationLongPress(BasePDFView v, Annotation annot)
	{
		return false;
	}

	@Override
	public void onPageUnloaded(BasePDFView v, int pageNo)
	{
	}

	@Override
	public void onPageAnnotationsChanged(BasePDFView v, int pageNo)
	{
	}

	@Override
	public void onPageLoaded(BasePDFView v, int pageNo)
	{
	}

	@Override
	public void onSoftKeyboardShowing()
	{
	}

	@Override
	public void onSoftKeyboardShown()
	{
	}

	@Override
	public boolean onTextSelectionStart()
	{
		return true;
	}

	@Override
	public void onTextSelectionDismiss()
	{
	}
}
