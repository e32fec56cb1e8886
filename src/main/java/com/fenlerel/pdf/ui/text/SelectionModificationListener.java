package com.fenlerel.pdf.ui.text;

import android.graphics.Point;

/**
 * A listener of events from the text selection.
 */
public interface SelectionModificationListener
{
	/**
	 * Called before the text selection starts to be modified.
	 */
	void onSelectionModificationStart();

	/**
	 * Called after the text selection has been modified. This will only be called after {@link #onSelectionModificationStart()}.
	 */
	void onSelectionModificationEnd();

	/**
	 * Called if the text selection has been modified. This will only be called after {@link #onSelectionModificationStart()} and before {@link #onSelectionModificationEnd()}.
	 */
	void onSelectionChanged();
	
	/**
	 * Called if the selection has been changed by the ime
	 */
	void onSelectionChangedByIme();

	/**
	 * Called when a new selection has been started, e.g. by a double tap or long press on a word.
	 */
	void onSelectionStart();

	/**
	 * Called when the context menu should be shown or hidden.
	 * @param show if true, the menu should be displayed otherwise it should be dismissed
	 * @param relativeWindowPoint the contextual menu point if show is true
	 * @return true if handled false if default processing should continue
	 */
	boolean onContextMenu(boolean show, Point relativeWindowPoint);
}
