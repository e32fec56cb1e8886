package com.fenlerel.pdf.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fenlerel.pdf.annotation.Annotation;

/**
 * The list of a document's commented annotations, as the host shows it.
 */
public class CommentsListAdapter extends ArrayAdapter<Annotation>
{
	public CommentsListAdapter(Context context)
	{
		super(context, android.R.layout.simple_list_item_1);
	}
}
