/*
 * Connects an input method to a TextEditor through a BaseInputConnection whose own editable buffer
 * receives the typed text. Batch edits are counted in mBatchEditNesting, and the whole editable is
 * handed to setAnnotationText when the outermost endBatchEdit brings that count back to zero.
 * Composing-region changes set contentChanged, and selection changes set cursorPositionChanged, on
 * the editor's shared mIms state. A successful setSelection also copies the range into the editor
 * and calls reportToInputConnection. reset puts the nesting count back to zero.
 */
package com.fenlerel.pdf.ui.text;

import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

public class AnnotationInputConnection extends BaseInputConnection {
    private static final String TAG = "AnnotationInputConn";
    private static final boolean DEBUG = true;

    private final TextEditor mTextEditor;
    /**
     * Depth of open batch edits, where 0 means no batch is open. For example, begin, begin, end,
     * end moves it 1, 2, 1, 0, and only the last end pushes the text.
     */
    private int mBatchEditNesting;

    public AnnotationInputConnection(TextEditor textEditor) {
        // Passing true makes BaseInputConnection a full editor that keeps its own Editable, which
        // getEditable returns and IME edits are applied to.
        super(textEditor.getOwnerView(), true);
        mTextEditor = textEditor;
    }

    public boolean beginBatchEdit() {
        synchronized (this) {
            if (mBatchEditNesting >= 0) {
                mBatchEditNesting++;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        if (mTextEditor == null) {
            return super.commitText(text, newCursorPosition);
        }
        if (DEBUG) Log.d(TAG, "commitText " + text);
        return super.commitText(text, newCursorPosition);
    }

    public boolean endBatchEdit() {
        synchronized (this) {
            if (mBatchEditNesting > 0) {
                mBatchEditNesting--;
                if (mBatchEditNesting == 0) {
                    if (DEBUG) Log.d(TAG, "endBatchEdit no nesting. Process edit");
                    // The outermost batch has closed, so the buffered edits are handed over once
                    // as a whole rather than after each nested step.
                    mTextEditor.setAnnotationText(getEditable());
                }
                return true;
            }
        }
        return false;
    }

    public boolean finishComposingText() {
        // A start of -1 means there is no composing span, so finishing changes no text and the
        // flag is left as it is.
        if (getComposingRegionStart() != -1) {
            mTextEditor.mIms.contentChanged = true;
        }
        return super.finishComposingText();
    }

    public int getBatchEditNesting() {
        return mBatchEditNesting;
    }

    public int getComposingRegionEnd() {
        Editable editable = getEditable();
        if (editable != null) {
            return BaseInputConnection.getComposingSpanEnd(editable);
        }
        return -1;
    }

    public int getComposingRegionStart() {
        Editable editable = getEditable();
        if (editable != null) {
            return BaseInputConnection.getComposingSpanStart(editable);
        }
        return -1;
    }

    @Override
    public Editable getEditable() {
        return super.getEditable();
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        if (mTextEditor != null) {
            ExtractedText et = new ExtractedText();
            if (mTextEditor.extractText(et)) {
                // With the monitor flag the IME wants later updates, so the request and the
                // extracted text are stored in the editor.
                if ((flags & GET_EXTRACTED_TEXT_MONITOR) != 0) {
                    mTextEditor.setExtracting(request, et);
                }
                return et;
            }
        }
        return null;
    }

    @Override
    public boolean performContextMenuAction(int id) {
        if (DEBUG) Log.v(TAG, "performContextMenuAction " + id);
        mTextEditor.onContextMenuItem(id, true);
        return true;
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        if (DEBUG) Log.d(TAG, "performEditorAction " + editorAction);
        // Only DONE is offered to the editor first; if onActionDone returns false, or for any
        // other action, the base handling runs.
        if (editorAction == EditorInfo.IME_ACTION_DONE) {
            if (mTextEditor.onActionDone()) {
                return true;
            }
        }
        return super.performEditorAction(editorAction);
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        if (DEBUG) Log.d(TAG, "performPrivateCommand " + action);
        // Returning false reports every private command as not handled.
        return false;
    }

    public void reset() {
        mBatchEditNesting = 0;
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        mTextEditor.mIms.contentChanged = true;
        return super.setComposingRegion(start, end);
    }

    @Override
    public boolean setSelection(int start, int end) {
        if (DEBUG) Log.d(TAG, "setSelection " + start + " " + end);
        boolean success = super.setSelection(start, end);
        // The editor is updated only after the base buffer has accepted the range, so both hold
        // the same selection.
        if (success) {
            TextEditor editor = mTextEditor;
            if (editor != null) {
                editor.setSelection(start, end, false, true);
                editor.mIms.cursorPositionChanged = true;
                editor.reportToInputConnection();
            }
        }
        return success;
    }
}
