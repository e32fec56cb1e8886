/*
 * Hosts the reflow view inside the document activity and passes activity events on to it.
 * onCreateView inflates the layout, registers the fragment as an observer, hands over any document
 * that is already open, and wires the text-loaded and context-menu callbacks. Later document
 * changes, reloads and content-mode changes are forwarded to the view. Each page text arrival
 * refreshes the current search highlight.
 */
package com.fenlerel.pdf.ui.reflow;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.DocumentActivity;
import com.fenlerel.pdf.ui.TextSearch;
import com.fenlerel.pdf.ui.Utils;

public class ReflowFragment extends Fragment implements DocumentActivity.Observer,
		BasePDFView.OnVisiblePageTextLoadedListener, BasePDFView.OnContextMenuListener {

	private PDFReflowView mReflowView;
	private LinearLayout mPageContainer;
	private TextSearch mTextSearch;

	public PDFReflowView getReflowView() {
		return mReflowView;
	}

	public TextSearch getTextSearch() {
		return mTextSearch;
	}

	@Override
	public void onAnnotationsChanged(int pageNum) {
		// do nothing
	}

	@Override
	public void onContentModeChanged(DocumentActivity.ContentMode mode, float zoom, boolean nightMode) {
		mReflowView.setNightMode(nightMode);
		// Redraw the visible pages so the new night-mode setting takes effect.
		mReflowView.updateVisiblePages();
	}

	@Override
	public boolean onContextMenu(BasePDFView.ContextMenuType type, boolean show, Point location) {
		DocumentActivity act = Utils.getDocumentActivity(getActivity());
		// Without a document activity the event is reported as handled.
		if (act == null) return true;

		if (show) {
			return act.showContextMenu(type, location);
		} else {
			return act.hideContextMenu();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DocumentActivity act;
		mPageContainer = (LinearLayout) inflater.inflate(R.layout.pdf_reflow_fragment, container, false);
		mReflowView = (PDFReflowView) mPageContainer.findViewById(R.id.reflow_view);
		act = Utils.getDocumentActivity(getActivity());
		act.registerObserver(this);
		// The document may not be open yet; onDocumentChanged hands it over later.
		if (act.getDocument() != null) {
			mReflowView.setDocument(act.getDocument());
		}
		mReflowView.setOnTextLoadedListener(this);
		mReflowView.setOnContextMenuListener(this);
		// TextSearch is created only after the listeners are set, yet onPageTextLoaded relies on
		// it being non-null.
		mTextSearch = new TextSearch(mReflowView, act);
		return mPageContainer;
	}

	@Override
	public void onDocumentChanged(PDFDocument doc) {
		mReflowView.setDocument(doc);
	}

	@Override
	public void onDocumentReloaded() {
		mReflowView.reloadContent();
	}

	@Override
	public void onPageTextLoaded(BasePDFView view, int pageNum) {
		mTextSearch.updateCurrentHighlight(view, pageNum, false);
	}
}
