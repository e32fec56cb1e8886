package com.fenlerel.pdf.ui.text;

import android.view.inputmethod.ExtractedText;

/**
 * Flags and the last extracted snapshot that make up the pending report to the input method.
 */
public class InputMethodState {

    /** True if content changed. */
    public boolean contentChanged;
    /** The cursor moved position. */
    public boolean cursorPositionChanged;

    public ExtractedText lastExtractedText;
    /**
     * Token of the request whose extracted text is being monitored.
     */
    public int lastExtractedToken;

}
