/*
 * Connects an AnnotationView's text to the Android input method framework by keeping an Editable,
 * owned by AnnotationInputConnection, in step with the annotation's stored text and with a shared
 * Selection. When CharMapping is set, text loaded from the annotation passes through getSourceChar
 * and text written back passes through getMappedChar. Edits flow from the editable through
 * setAnnotationText into the view; changes are recorded as flags in InputMethodState and sent to
 * the InputMethodManager by reportToInputConnection, which both setAnnotationText and draw call.
 * init must run before anything else, and most editing methods use mIc without a null check, so
 * they need onCreateInputConnection to have run first.
 */
package com.fenlerel.pdf.ui.text;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.annotation.AnnotationView;

import java.util.ArrayList;

public class TextEditor {

	/**
	 * These constants equal the platform android.R.id values, so ids from the standard text
	 * context menu match the cases in onContextMenuItem.
	 */
	public static final int ID_SELECT_ALL = android.R.id.selectAll;
	public static final int ID_CUT = android.R.id.cut;
	public static final int ID_COPY = android.R.id.copy;
	public static final int ID_PASTE = android.R.id.paste;

	/**
	 * Blink half-period in milliseconds: each time it elapses, BlinkCursorRunnable toggles the
	 * cursor, giving 500 ms visible and then 500 ms hidden.
	 */
	protected final static int CURSOR_TIME = 500;

	protected final static int MAX_SHOW_KEYBOARD_ATTEMPTS = 3;

	/**
	 * When this is set, the editable holds source chars and the annotation stores mapped chars.
	 */
	private CharMapping mCharMapping;
	private boolean mIsMultiline;
	private AnnotationInputConnection mIc;
	private Selection mSelection;
	/**
	 * Holds pending notifications for the input method. It is null until onCreateInputConnection
	 * creates it and is replaced on each new connection, which drops any flags still pending.
	 */
	protected InputMethodState mIms;

	private final static String TAG = "TextEditor";

	private AnnotationView mOwner;
	private KeyListener mKeyListener;
	private Runnable mBlinkingCursorRunnable = new BlinkCursorRunnable();
	private boolean mBlinkingCursorState;
	private Paint mPaint = new Paint();
	private InputMethodManager mImm;
	private int mSelectionColor;
	private int mComposingSpanColor;
	/**
	 * Receives onSelectionChangedByIme when notifyCursorPositionChanged is asked to notify;
	 * addSelectionModificationListener skips duplicates.
	 */
	private ArrayList<SelectionModificationListener> mSelectionModificationListeners = new ArrayList<SelectionModificationListener>();

	private Path mPath = new Path();
	private RectF mTmpClipRect = new RectF();

	public void addSelectionModificationListener(SelectionModificationListener listener) {
		if (!mSelectionModificationListeners.contains(listener))
			mSelectionModificationListeners.add(listener);
	}

	/**
	 * Replaces the whole editable with the annotation's text, converting each char with
	 * getSourceChar when a mapping is set. With setSelection true, the cursor collapses at the
	 * end, for example "abc" gives (3,3). The input method is flagged, but listeners are not told.
	 */
	public void applyAnnotationTextContent(boolean setSelection) {
		Editable e = mIc.getEditable();
		e.clear();
		String annotationText = getContentVisualizer().getTextContent();
		if (annotationText != null) {
			if (mCharMapping != null) {

				for (int i = 0; i < annotationText.length(); i++) {
					char c = annotationText.charAt(i);
					e.append(mCharMapping.getSourceChar(c));
				}
			} else
				e.append(annotationText);
		}
		if (setSelection) {
			int length = e.length();
			mSelection.setSelection(length, length);
			applySelection(true, false);
		}
	}

	/**
	 * Copies the Selection range onto the editable's selection spans so the two agree, then raises
	 * the flags. Before an input connection exists, it does nothing.
	 */
	public void applySelection(boolean updateInputmethod, boolean notifyListeners) {
		if (mIc != null) {
			Editable editable = mIc.getEditable();
			if (editable != null) {
				android.text.Selection.setSelection(editable, mSelection.getStart(), mSelection.getEnd());
				notifyCursorPositionChanged(updateInputmethod, notifyListeners);
			}
		}
	}

	public void close() {
		hideKeyboard();
		mOwner.clearFocus();
	}

	public void draw(Canvas canvas) {
		// Pending changes are reported first so the input method sees the same state that is about
		// to be painted.
		reportToInputConnection();
		// draw selection
		AnnotationView av = getContentVisualizer();
		float offsetX = av.getVisibleFragmentOffsetX();
		float offsetY = av.getVisibleFragmentOffsetY();

		// The clip rect is the visible fragment's size moved by the fragment offset, the same
		// shift that is added to every quadrilateral point below.
		mTmpClipRect.set(0, 0, av.getVisibleFragmentRect().width(), av.getVisibleFragmentRect().height());
		mTmpClipRect.offset(offsetX, offsetY);

		if (mSelection.getStart() == mSelection.getEnd()) {
			// draw cursor

			canvas.clipRect(mTmpClipRect);

			if (mIc != null) {
				PDFText temp = getPDFText();
				int composingSpanStart = BaseInputConnection.getComposingSpanStart(mIc.getEditable());
				int composingSpanEnd = BaseInputConnection.getComposingSpanEnd(mIc.getEditable());
				int textLength = temp.length();
				// Clamped to the PDFText length so setCursor never gets an index past the text. No
				// underline is drawn when there is no composing span (start below 0) or the
				// clamped span is empty.
				if (composingSpanEnd > textLength) {
					composingSpanEnd = textLength;
				}
				if (composingSpanStart >= 0 && composingSpanStart < composingSpanEnd) {
					// The pair of setCursor calls sets a range on the PDFText, so quadrilaterals()
					// covers the composing span. Because getPDFText returns the Selection's own
					// text, applySelectionToText afterwards puts the editor's selection back on
					// it.
					temp.setCursor(composingSpanStart, false);
					temp.setCursor(composingSpanEnd, true);
					mPaint.setStyle(Style.STROKE);
					mPaint.setColor(mComposingSpanColor);
					mPaint.setStrokeWidth(0);
					int i;
					for (i = 0; i < temp.quadrilaterals(); i++) {
						canvas.drawLine(temp.getQuadrilateral(i).x1 + offsetX, temp.getQuadrilateral(i).y1 + offsetY, temp.getQuadrilateral(i).x2 + offsetX, temp.getQuadrilateral(i).y2 + offsetY, mPaint);
					}
					mSelection.applySelectionToText();
				}
			}
			if (mBlinkingCursorState) {
				mSelection.calculateSelectionPoints(null);
				mPaint.setStyle(Style.STROKE);
				mPaint.setColor(Color.BLACK);
				mPaint.setStrokeWidth(0);
				// When alternative cursor points exist, the cursor is drawn as two half-height
				// strokes: from the midpoint of the first pair down to its second point, and from
				// the alternative first point to the midpoint of that pair.
				if (mSelection.getAltCursorStartPt1() != null) {
					canvas.drawLine(mSelection.getCursorStartPt1().x + offsetX, (mSelection.getCursorStartPt1().y + mSelection.getCursorStartPt2().y) / 2 + offsetY,
							mSelection.getCursorStartPt2().x + offsetX,
							mSelection.getCursorStartPt2().y + offsetY,
							mPaint);
					canvas.drawLine(
							mSelection.getAltCursorStartPt1().x + offsetX,
							mSelection.getAltCursorStartPt1().y + offsetY,
							mSelection.getAltCursorStartPt2().x + offsetX,
							(mSelection.getAltCursorStartPt2().y + mSelection.getAltCursorStartPt1().y) / 2 + offsetY,
							mPaint);
				} else {
					canvas.drawLine(mSelection.getCursorStartPt1().x + offsetX, mSelection.getCursorStartPt1().y + offsetY, mSelection.getCursorStartPt2().x + offsetX, mSelection.getCursorStartPt2().y + offsetY,
							mPaint);
				}
			}

		} else {
			// draw selected region
			PDFText temp = getPDFText();
			int selStart = mSelection.getStart();
			int selEnd = mSelection.getEnd();
			// Clamped the same way as the composing span; an empty or inverted range paints
			// nothing.
			if (selEnd > temp.length()) {
				selEnd = temp.length();
			}
			if (selStart >= 0 && selStart < selEnd) {
				temp.setCursor(selStart, false);
				temp.setCursor(selEnd, true);
				mPaint.setStyle(Style.FILL);
				mPaint.setColor(mSelectionColor);
				mPath.reset();

				// The matrix shifts each quadrilateral by the fragment offset.
				// Utils.quadraterialToPath adds each clipped quadrilateral to one path, and the
				// path is filled in a single draw.
				PDFMatrix m = new PDFMatrix();
				m.translate(offsetX, offsetY);
				int i;
				for (i = 0; i < temp.quadrilaterals(); i++) {
					PDFQuadrilateral quadrilateral = temp.getQuadrilateral(i);
					Utils.quadraterialToPath(mPath, quadrilateral, m,
							mTmpClipRect);

				}
				canvas.drawPath(mPath, mPaint);

				mSelection.applySelectionToText();
			}
		}
	}

	/**
	 * Returns the selected chars. For example, with (2,5) in "abcdefg" it returns "cde". With
	 * remove, the text becomes "abfg", is pushed to the annotation, and the cursor collapses to
	 * (2,2); without remove, the cursor collapses to (5,5). It returns null when there is no input
	 * connection.
	 */
	public CharSequence extractSelectedText(boolean remove, boolean notifyListeners) {
		if (mIc != null) {
			Editable editable = mIc.getEditable();
			CharSequence res = editable.subSequence(mSelection.getStart(), mSelection.getEnd());
			if (remove) {
				editable.delete(mSelection.getStart(), mSelection.getEnd());
				setAnnotationText(editable);
				setSelection(mSelection.getStart(), mSelection.getStart(), true, notifyListeners);

			} else {
				setSelection(mSelection.getEnd(), mSelection.getEnd(), true, notifyListeners);
			}
			mOwner.invalidate();
			return res;
		}
		return null;
	}

	/**
	 * Reports the full editable: startOffset is 0, and partial offsets of -1 mark a full
	 * replacement. The selection is read from the editable's spans, and FLAG_SELECTING is set only
	 * for a non-empty range.
	 */
	public boolean extractText(ExtractedText res) {
		Log.d(TAG, "extractText");
		Editable e = mIc.getEditable();
		res.text = e;
		res.startOffset = 0;
		res.flags = 0;
		res.partialStartOffset = -1;
		res.partialEndOffset = -1;

		int selStart = android.text.Selection.getSelectionStart(e);
		int selEnd = android.text.Selection.getSelectionEnd(e);

		res.selectionStart = selStart;
		res.selectionEnd = selEnd;
		if (selStart != selEnd) {
			res.flags = ExtractedText.FLAG_SELECTING;
		}
		return true;
	}

	public CharMapping getCharMapping() {
		return mCharMapping;
	}

	private AnnotationView getContentVisualizer() {
		return mOwner;
	}

	public KeyListener getKeyListener() {
		return mKeyListener;
	}

	/**
	 * Returns the owner's window position minus the given view's, reusing one array. For example,
	 * a view at (10,20) and the owner at (50,80) give (40,60).
	 */
	protected int[] getLocationInView(View view) {
		int[] locationInWindow = new int[2];
		view.getLocationInWindow(locationInWindow);
		int x1 = locationInWindow[0];
		int y1 = locationInWindow[1];
		mOwner.getLocationInWindow(locationInWindow);
		int x2 = locationInWindow[0];
		int y2 = locationInWindow[1];

		locationInWindow[0] = x2 - x1;
		locationInWindow[1] = y2 - y1;

		return locationInWindow;
	}

	public View getOwnerView() {
		return mOwner;
	}

	public PDFText getPDFText() {
		return mSelection.getText();
	}

	public void hideKeyboard() {
		boolean hidden = mImm
				.hideSoftInputFromWindow(mOwner.getWindowToken(), 0);
		Log.d(TAG, "hideKeyboard " + hidden);
	}

	/**
	 * Must run before any other method: it stores the collaborators and reads the input method
	 * manager and the two colors from the owner's context.
	 */
	public void init(AnnotationView owner, Selection selection, KeyListener mKeyListener, boolean isMultiline) {
		mOwner = owner;
		mSelection = selection;
		this.mKeyListener = mKeyListener;
		mIsMultiline = isMultiline;

		mImm = (InputMethodManager) mOwner.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		mComposingSpanColor = mOwner.getContext().getResources().getColor(R.color.text_edit_composing_span_color);
		mSelectionColor = mOwner.getContext().getResources().getColor(R.color.pdf_selection_color);

	}

	/**
	 * A non-empty selection is replaced, and the editable cursor is placed after the new text, for
	 * example (1,4) plus "xy" gives 3. A collapsed selection gets an insert at its start.
	 * setAnnotationText then reads the resulting selection back from the editable.
	 */
	public void insertTextAtCursor(CharSequence text) {
		Editable editable = mIc.getEditable();
		if (mSelection.getStart() != mSelection.getEnd()) {
			editable.replace(mSelection.getStart(), mSelection.getEnd(), text);
			android.text.Selection.setSelection(editable, mSelection.getStart() + text.length());
		} else {
			editable.insert(mSelection.getStart(), text);
		}
		setAnnotationText(editable);
	}

	/**
	 * Only sets a flag; the actual selection update to the input method happens in the next
	 * reportToInputConnection.
	 */
	public void notifyCursorPositionChanged(boolean updateInputMethod, boolean notifyListeners) {
		if (updateInputMethod) {
			if (mIms != null) {
				mIms.cursorPositionChanged = true;
			}
		}
		if (notifyListeners) {
			for (SelectionModificationListener l : mSelectionModificationListeners) {
				l.onSelectionChangedByIme();
			}
		}
	}

	public boolean onActionDone() {
		return getContentVisualizer().onDoneEditing();
	}

	/**
	 * Runs clipboard commands through the system ClipboardManager and returns false for unknown
	 * ids. Copy collapses the selection to its end, cut deletes it, and paste does nothing when
	 * the clipboard holds no text.
	 */
	public boolean onContextMenuItem(int id, boolean notifyListeners) {
		boolean res = true;
		ClipboardManager clip = (ClipboardManager) mOwner.getContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		switch (id) {
		case ID_COPY:
			// copy
			clip.setText(extractSelectedText(false, notifyListeners));
			break;
		case ID_PASTE:
			// paste
			CharSequence pasted = clip.getText();
			if (pasted != null) {
				insertTextAtCursor(pasted);
			}
			break;
		case ID_CUT:
			// cut
			clip.setText(extractSelectedText(true, notifyListeners));
			break;
		case ID_SELECT_ALL:
			selectAllText();
			break;
		default:
			res = false;
		}
		return res;
	}

	/**
	 * The input type is always multi-line text with sentence caps. IME_FLAG_NO_ENTER_ACTION is
	 * added only for multiline editors, while IME_ACTION_DONE is always added. An existing
	 * connection is reset rather than rebuilt, and the content is reloaded without moving the
	 * selection.
	 */
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		Log.d(TAG, "onCreateInputConnection");
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		if (mIsMultiline)
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
		if (mIc == null) {
			mIc = new AnnotationInputConnection(this);
		} else {
			mIc.reset();
		}

		applyAnnotationTextContent(false);
		// A negative selection start or end falls back to (0,0) so the initial selection given to
		// the input method is valid.
		if (mSelection.getStart() < 0 || mSelection.getEnd() < 0) {
			mSelection.setSelection(0, 0);
		}

		android.text.Selection.setSelection(mIc.getEditable(), mSelection.getStart(), mSelection.getEnd());

		mIms = new InputMethodState();
		outAttrs.initialSelStart = mSelection.getStart();
		outAttrs.initialSelEnd = mSelection.getEnd();
		outAttrs.initialCapsMode = mIc.getCursorCapsMode(outAttrs.inputType);
		return mIc;

	}

	/**
	 * Navigation keys go first to Selection.moveCursor. Ctrl+C, V, X and A map to the context-menu
	 * commands. Everything else, including other Ctrl keys, goes to the KeyListener inside a batch
	 * edit, which keeps reportToInputConnection silent until endBatchEdit.
	 */
	public boolean onKeyDown(View view, int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown " + keyCode);
		// Starts as whether Ctrl is held, only to decide whether the shortcut switch is tried.
		boolean res = event.isCtrlPressed();
		boolean changedSelection = mSelection.moveCursor(keyCode, event.isShiftPressed(), event.isCtrlPressed());
		if (changedSelection) {
			applySelection(true, true);
			restartBlinkingCursor();
			res = true;
		} else {
			if (res) {
				switch (keyCode) {

				case KeyEvent.KEYCODE_C:
					// copy
					onContextMenuItem(ID_COPY, true);
					res = true;

					break;

				case KeyEvent.KEYCODE_V:
					// paste
					onContextMenuItem(ID_PASTE, true);
					res = true;
					break;

				case KeyEvent.KEYCODE_X:
					// cut
					onContextMenuItem(ID_CUT, true);
					res = true;
					break;

				case KeyEvent.KEYCODE_A:
					onContextMenuItem(ID_SELECT_ALL, true);
					res = true;
					break;

				default:
					res = false;
				}
			}
		}
		if (!res) {
			mIc.beginBatchEdit();
			res = mKeyListener
					.onKeyDown(view, mIc.getEditable(), keyCode, event);
			mIc.endBatchEdit();

		}
		return res;
	}

	public boolean onKeyOther(View view, KeyEvent event) {
		Log.d(TAG, "onKeyOther ");
		mIc.beginBatchEdit();
		boolean res = mKeyListener.onKeyOther(view, mIc.getEditable(), event);
		mIc.endBatchEdit();
		return res;
	}

	public boolean onKeyUp(View view, int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyUp " + keyCode);
		mIc.beginBatchEdit();
		boolean res = mKeyListener.onKeyUp(view, mIc.getEditable(), keyCode, event);
		mIc.endBatchEdit();
		return res;
	}

	public void removeSelectionModificationListener(SelectionModificationListener listener) {
		mSelectionModificationListeners.remove(listener);
	}

	/**
	 * Sends pending changes only when the state and connection exist, no batch edit is open, and
	 * the manager is active for the owner. Otherwise the flags stay set for a later call.
	 */
	public void reportToInputConnection() {
		if (mIms == null) {
			return;
		}
		if (mIc == null) {
			return;
		}
		if (mIc.getBatchEditNesting() != 0) {
			return;
		}
		if (mImm == null) {
			return;
		}

		if (!mImm.isActive(mOwner)) {
			return;
		}

		ExtractedText et = mIms.lastExtractedText;

		int token = mIms.lastExtractedToken;
		// Extracted text goes out only after the input method has asked for extraction through
		// setExtracting, which supplies both et and token.
		if (mIms.contentChanged && et != null) {

			extractText(et);
			mImm.updateExtractedText(mOwner, token, et);
			mIms.contentChanged = false;
		}

		if (mIms.cursorPositionChanged) {
			mIms.cursorPositionChanged = false;
			int contentStart = mSelection.getStart();
			int contentEnd = mSelection.getEnd();
			int compositionStart = mIc != null ? mIc.getComposingRegionStart() : -1;
			int compositionEnd = mIc != null ? mIc.getComposingRegionEnd() : -1;
			Log.d(TAG, "updating selection " + contentStart + " " + contentEnd + " " + compositionStart + " " + compositionEnd);
			// The input method receives the selection together with the composing region, in one
			// call.
			mImm.updateSelection(mOwner, contentStart, contentEnd, compositionStart, compositionEnd);

		}

	}

	/**
	 * Shows the cursor at once, drops the pending toggle and schedules a new one, so each key
	 * press keeps the cursor visible for a full period.
	 */
	public void restartBlinkingCursor() {
		mBlinkingCursorState = true;
		mOwner.removeCallbacks(mBlinkingCursorRunnable);
		mOwner.postDelayed(mBlinkingCursorRunnable, CURSOR_TIME);
		mOwner.invalidate();
	}

	/**
	 * Selects 0 to length, telling both the input method and listeners. It returns whether
	 * anything was selected; onContextMenuItem ignores this value.
	 */
	private boolean selectAllText() {
		int length = mIc.getEditable().length();
		Log.d(TAG, "selectAllText " + length);
		setSelection(0, length, true, true);
		mOwner.invalidate();
		return length > 0;
	}

	/**
	 * Writes the editable's text to the annotation, mapping each char with getMappedChar. When the
	 * view reports a change, or the editable's selection differs from Selection, the selection is
	 * clamped to the new stored length (for example, 10 with length 8 gives 8). Otherwise it only
	 * redraws. A PDFError is shown to the user.
	 */
	public void setAnnotationText(CharSequence text) {
		try {
			String newString;
			if (mCharMapping != null) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < text.length(); i++) {
					char c = text.charAt(i);
					sb.append(mCharMapping.getMappedChar(c));
				}
				newString = sb.toString();
			} else
				newString = text.toString();
			boolean result = getContentVisualizer().setTextContent(newString);
			int selectionStart = android.text.Selection.getSelectionStart(text);
			int selectionEnd = android.text.Selection.getSelectionEnd(text);
			if (result || selectionStart != mSelection.getStart()
					|| selectionEnd != mSelection.getEnd()) {
				String textContent = getContentVisualizer().getTextContent();
				selectionStart = Math.min(selectionStart, textContent.length());
				selectionEnd = Math.min(selectionEnd, textContent.length());
				Log.d(TAG, "setAnnotationText " + selectionStart + " "
						+ selectionEnd);
				mSelection.setSelection(selectionStart, selectionEnd);

				notifyCursorPositionChanged(false, true);
				// contentChanged follows result, so extracted text is resent only when the stored
				// content really changed; the cursor flag is always raised on this branch.
				mIms.contentChanged = result;
				mIms.cursorPositionChanged = true;
			} else {
				Log.d(TAG, "setAnnotationText not modified " + newString);
				mOwner.invalidate();
			}
			reportToInputConnection();

		} catch (PDFError e) {
			Log.e(TAG, "failed to set annotation content", e);
			Utils.showError(mOwner.getContext(), e);
		}
	}

	/**
	 * Re-pushes the current editable through the new mapping so the annotation's stored chars
	 * match it.
	 */
	public void setCharMapping(CharMapping mCharMapping) {
		this.mCharMapping = mCharMapping;
		if (mIc != null && mIc.getEditable() != null) {
			setAnnotationText(mIc.getEditable());
		}
	}

	/**
	 * Records the input method's extraction token and output object for reportToInputConnection.
	 * It needs mIms, so it must follow onCreateInputConnection.
	 */
	public void setExtracting(ExtractedTextRequest request,
			ExtractedText outText) {
		mIms.lastExtractedToken = request.token;
		mIms.lastExtractedText = outText;

	}

	/**
	 * Takes effect only when Selection reports a change, so setting the same range again sends no
	 * update and calls no listeners.
	 */
	public void setSelection(int start, int end, boolean updateInputmethod, boolean notifyListeners) {
		if (mSelection.setSelection(start, end)) {
			Log.d(TAG, "setSelection " + start + " " + end);
			applySelection(updateInputmethod, notifyListeners);
		}
	}

	private int mShowKeyboardAttempts;
	private Runnable mShowKeyboardRunnable = new Runnable() {
		@Override
		public void run() {
			// Retries through posts at most MAX_SHOW_KEYBOARD_ATTEMPTS (3) times while the input
			// method is not yet active for the owner. The counter is reset by showKeyboard, so each
			// call gets fresh retries.
			if (mShowKeyboardAttempts < MAX_SHOW_KEYBOARD_ATTEMPTS) {
				mShowKeyboardAttempts++;
				showKeyboardInternal();
			} else {
				Log.e(TAG, "Failed to show keyboard - view never received focus");
			}
		}
	};

	/**
	 * Makes the owner focusable and focused, then resets the counter. If the manager is not yet
	 * active, showKeyboardInternal retries through posts: one direct attempt plus at most three
	 * posted ones, after which an error is logged.
	 */
	public void showKeyboard() {
		if (!mOwner.isFocusableInTouchMode()) {
			mOwner.setFocusableInTouchMode(true);
		}

		if (!mOwner.hasFocus()) {
			mOwner.requestFocus();
			mOwner.requestFocusFromTouch();
		}

		mShowKeyboardAttempts = 0;
		showKeyboardInternal();
	}

	/**
	 * When the manager is active for the owner, the view gets onKeyboardShowing before the request
	 * and onKeyboardShown only when the result is RESULT_SHOWN; otherwise another attempt is
	 * posted.
	 */
	private void showKeyboardInternal() {
		if (mImm.isActive(mOwner)) {

			getContentVisualizer().onKeyboardShowing();
			boolean showKeyboard = mImm.showSoftInput(mOwner, 0,
					new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(int resultCode,
								Bundle resultData) {
							super.onReceiveResult(resultCode, resultData);
							Log.d(TAG, "showSoftInput onReceiveResult");
							if (resultCode == InputMethodManager.RESULT_SHOWN) {
								getContentVisualizer().onKeyboardShown();
							}
						}
					});

			Log.d(TAG, "showKeyboard " + showKeyboard);
		} else {
			mOwner.post(mShowKeyboardRunnable);
		}

	}

	/**
	 * Two directions of one char conversion: getMappedChar runs on save and getSourceChar on load.
	 * Text survives a load and save unchanged only when the two invert each other.
	 */
	public interface CharMapping {
		char getMappedChar(char source);

		char getSourceChar(char mapped);
	}

	/**
	 * Toggles cursor visibility, redraws and posts itself again, so once started it keeps running.
	 * restartBlinkingCursor is the only place in this class that removes it.
	 */
	class BlinkCursorRunnable implements Runnable {
		public void run() {
			mBlinkingCursorState = !mBlinkingCursorState;
			mOwner.invalidate();
			mOwner.postDelayed(this, CURSOR_TIME);
		}
	}
}
