package com.fenlerel.pdf.ui.annotation.editor;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.pdf.ui.PDFView;

/**
 * Base of the annotation editors: a view over the PDFView that edits one annotation. Only what
 * the viewer refers to is here so far; the editors themselves are not in the build yet.
 */
public class AnnotationEditorView extends ViewGroup implements View.OnTouchListener
{
	protected PDFView mContainer;

	public AnnotationEditorView(PDFView pdfView)
	{
		super(pdfView.getContext());
		mContainer = pdfView;
	}

	public PDFView getPDFView()
	{
		return mContainer;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}
}
