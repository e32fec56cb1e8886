package com.fenlerel.pdf.ui.text;

import android.graphics.Point;
import android.util.Log;
import android.view.KeyEvent;

import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.PDFText;

/**
 * Class representing a text selection
 */
public class Selection {

    private static final String TAG = "Selection";
    /** Selection set */
    static public final int SET_SELECTION_SUCCESS = 1;
    /** Selection was not modified */
    static public final int SET_SELECTION_NOT_MODIED = 2;
    /** Moving a selection button caused start and end to swap */
    static public final int SET_SELECTION_CAUSED_CURSOR_SWAP = 4;

    private PDFText mText;
    private Point mCursorStartPt1 = new Point();
    private Point mCursorStartPt2 = new Point();
    private Point mCursorEndPt1 = new Point();
    private Point mCursorEndPt2 = new Point();
    private boolean mHasAltCursor = false;
    private Point mAltCursorStartPt1 = new Point();
    private Point mAltCursorStartPt2 = new Point();
    /**
     * Offsets into the PDF text; -1 on both means no selection has been set yet.
     */
    private int mSelectionStart = -1;
    private int mSelectionEnd = -1;
    /**
     * Tells which end the user moved last, so extending keys and handle swaps act on that end.
     */
    private boolean mIsStartLastMoved = false;

    /**
     * Scratch points reused for coordinate work so no objects are allocated per call.
     */
    private PDFPoint _tmpPoint = new PDFPoint();
    private PDFPoint _tmpPoint2 = new PDFPoint();

    /**
     * Create new selection
     * 
     * @param text the PDF text adapter
     */
    public Selection(PDFText text) {
        mText = text;
    }

    /** Apply the selection currently set to the text */
    public void applySelectionToText() {
        int len = mText.length();

        // The range is reversed to keep start <= end, and the last-moved flag flips so it still
        // points at the same boundary.
        if (mSelectionStart > mSelectionEnd) {
            int temp = mSelectionStart;
            mSelectionStart = mSelectionEnd;
            mSelectionEnd = temp;
            mIsStartLastMoved = !mIsStartLastMoved;
        }

        // An end past the text is clamped, and the start is capped too. With length 10, a range of
        // 8..15 becomes 8..10.
        if (mSelectionEnd > len) {
            Log.w(TAG, "Fixing selection out of text bounds " + mSelectionEnd + " > " + len);
            mSelectionEnd = len;
            mSelectionStart = Math.min(mSelectionStart, len);
        }

        // Negative offsets, including the initial -1, become 0 before reaching the text.
        mSelectionStart = Math.max(mSelectionStart, 0);
        mSelectionEnd = Math.max(mSelectionEnd, 0);

        if (mSelectionStart == mSelectionEnd) {
            // An empty range places one cursor; otherwise the second call, with true, extends from
            // the start to the end.
            mText.setCursor(mSelectionStart, false);
        } else {
            mText.setCursor(mSelectionStart, false);
            mText.setCursor(mSelectionEnd, true);
        }
    }

    /**
     * Calculate the selection cursor points based on the current settings. After various operations the PDFText cursors
     * change its values thus the points have to be re-calculated based on it. The transform matrix can be applied as
     * well
     * 
     * @param matrix transform matrix, can be null.
     */
    public synchronized void calculateSelectionPoints(PDFMatrix matrix) {
        // With a highlighted range, the start handle uses the left edge of the first quad and the
        // end handle the right edge of the last quad.
        if (mText.quadrilaterals() > 0) {
            PDFQuadrilateral quad = mText.getQuadrilateral(0);
            _tmpPoint.set(quad.x1, quad.y1);
            if (matrix != null) {
                _tmpPoint.convert(matrix);
            }
            mCursorStartPt1.set((int) _tmpPoint.x, (int) _tmpPoint.y);
            _tmpPoint.set(quad.x4, quad.y4);
            if (matrix != null) {
                _tmpPoint.convert(matrix);
            }
            mCursorStartPt2.set((int) _tmpPoint.x, (int) _tmpPoint.y);

            // Taking the last quad makes the end handle follow the final line of a multi-line
            // selection.
            quad = mText.getQuadrilateral(mText.quadrilaterals() - 1);

            _tmpPoint.set(quad.x2, quad.y2);
            if (matrix != null) {
                _tmpPoint.convert(matrix);
            }
            mCursorEndPt1.set((int) _tmpPoint.x, (int) _tmpPoint.y);
            _tmpPoint.set(quad.x3, quad.y3);
            if (matrix != null) {
                _tmpPoint.convert(matrix);
            }
            mCursorEndPt2.set((int) _tmpPoint.x, (int) _tmpPoint.y);
        } else {
            // With no quads there is only a caret, so the start and end handles share its two
            // points.
            mText.getCursorPoints(_tmpPoint, _tmpPoint2);
            if (matrix != null) {
                _tmpPoint.convert(matrix);
                _tmpPoint2.convert(matrix);
            }
            mCursorStartPt1.set((int) _tmpPoint.x, (int) _tmpPoint.y);
            mCursorStartPt2.set((int) _tmpPoint2.x, (int) _tmpPoint2.y);
            // mCursorEndPt1 and mCursorEndPt2 have the same coordinates with
            // mCursorStartPt1 and mCursorStartPt2 accordingly so their values will
            // be copied
            mCursorEndPt1.set(mCursorStartPt1.x, mCursorStartPt1.y);
            mCursorEndPt2.set(mCursorStartPt2.x, mCursorStartPt2.y);

            // check for alt cursors
            mHasAltCursor = mText.getAltCursorPoints(_tmpPoint, _tmpPoint2);
            if (mHasAltCursor) {
                if (matrix != null) {
                    _tmpPoint.convert(matrix);
                    _tmpPoint2.convert(matrix);
                }
                mAltCursorStartPt1.set((int) _tmpPoint.x, (int) _tmpPoint.y);
                mAltCursorStartPt2.set((int) _tmpPoint2.x, (int) _tmpPoint2.y);
            }
        }
    }

    /** Get the first alternative cursor starting point. */
    public Point getAltCursorStartPt1() {
        if (mHasAltCursor) {
            return mAltCursorStartPt1;
        }
        return null;
    }

    /** Get the second alternative cursor starting point. */
    public Point getAltCursorStartPt2() {
        if (mHasAltCursor) {
            return mAltCursorStartPt2;
        }
        return null;
    }

    /** Get the first cursor ending point. */
    public Point getCursorEndPt1() {
        return mCursorEndPt1;
    }

    /** Get the second cursor ending point. */
    public Point getCursorEndPt2() {
        return mCursorEndPt2;
    }

    /** Get the first cursor starting point. */
    public Point getCursorStartPt1() {
        return mCursorStartPt1;
    }

    /** Get the second cursor starting point. */
    public Point getCursorStartPt2() {
        return mCursorStartPt2;
    }

    /** Get selection end */
    public int getEnd() {
        return mSelectionEnd;
    }

    /** Get selection start */
    public int getStart() {
        return mSelectionStart;
    }

    /** Get associated PDF text */
    public PDFText getText() {
        return mText;
    }

    /** Whether selection is not empty */
    public boolean hasSelection() {
        return mSelectionStart != mSelectionEnd;
    }

    /**
     * Move the selection cursor.
     * 
     * @param keyCode KeyEvent.KEYCODE_DPAD_* for movements
     * @param selecting if previous selection should extend to the new position
     * @param byWord move by word instead of by character for left, right navigation
     * @return true if moved
     */
    public boolean moveCursor(int keyCode, boolean selecting, boolean byWord) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                int selectionPos = 0;
                // When extending, the end moved last is the one that moves. Otherwise Left
                // collapses from the start and Right from the end.
                if (selecting) {
                    if (mIsStartLastMoved) {
                        selectionPos = mSelectionStart;
                    } else {
                        selectionPos = mSelectionEnd;
                    }
                } else {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        selectionPos = mSelectionStart;
                    } else {
                        selectionPos = mSelectionEnd;
                    }
                }

                int newPos = -1;
                if (byWord) {
                    newPos = mText.getNextWordBorder(selectionPos, keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
                } else {
                    newPos = selectionPos + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                }

                // A new position at or past the length is refused, so the caret never goes after
                // the last character by arrow keys.
                if (newPos < 0 || newPos >= mText.length()) {
                    return false;
                } else {
                    if (selecting) {
                        if (mIsStartLastMoved) {
                            setSelection(newPos, mSelectionEnd);
                        } else {
                            setSelection(mSelectionStart, newPos);
                        }
                    } else {
                        setSelection(newPos, newPos);
                    }
                    return true;
                }
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                int selectionPos = 0;
                if (selecting) {
                    if (mIsStartLastMoved) {
                        selectionPos = mSelectionStart;
                    } else {
                        selectionPos = mSelectionEnd;
                    }
                } else {
                    // if we have selection and we are pressing up extend from the start of the selection, if we press
                    // down the end of the selection should be used to
                    // calculate the new cursor position.
                    // If we have no selection the case is the same for up and down. Use it.
                    selectionPos = mSelectionStart;
                    // Up or Down with a range only collapses it onto the matching end, without
                    // changing lines.
                    if (selectionPos != mSelectionEnd) {
                        int pos = keyCode == KeyEvent.KEYCODE_DPAD_UP ? mSelectionStart : mSelectionEnd;
                        setSelection(pos, pos);
                        return true;
                    }
                }

                // get the current line number and
                // find the prev or next
                int lineIndex = mText.getLineIndex(selectionPos);
                PDFQuadrilateral neededLine = null;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // Up from the first line finds no line and returns false; Down asks for the
                    // next line, where null means there is none.
                    if (lineIndex > 0) {
                        lineIndex--;
                        neededLine = mText.getLineQuadrilateral(lineIndex);
                    }
                } else /* KeyEvent.KEYCODE_DPAD_DOWN */{
                    lineIndex++;
                    neededLine = mText.getLineQuadrilateral(lineIndex);
                }

                int newPos = -1;
                if (neededLine != null) {
                    // Handle points are recomputed in text space, with no matrix, so they can be
                    // compared with the target line's quad.
                    calculateSelectionPoints(null);
                    Point cursorPoint;
                    if (mIsStartLastMoved) {
                        cursorPoint = mCursorStartPt1;
                    } else {
                        cursorPoint = mCursorEndPt1;
                    }
                    _tmpPoint.set(cursorPoint.x, cursorPoint.y);
                    // The handle's x is projected onto the target line to keep the column; if that
                    // fails, the caret goes on the line's last character.
                    if (neededLine.getYProjection(_tmpPoint, _tmpPoint2)) {
                        // get the text offset of the new point
                        newPos = mText.getTextOffset(_tmpPoint2.x, _tmpPoint2.y, false);
                    } else {
                        // no projection on y, use the end of the target line
                        newPos = mText.getLineEnd(lineIndex) - 1;
                    }

                    if (selecting) {
                        if (mIsStartLastMoved) {
                            setSelection(newPos, mSelectionEnd);
                        } else {
                            setSelection(mSelectionStart, newPos);
                        }
                    } else {
                        setSelection(newPos, newPos);
                    }

                    return true;
                } else {
                    return false;
                }
            }
            default:
                break;
        }
        return false;
    }

    /** Select word at offset */
    public boolean selectWordAtOffset(int offset) {
        PDFText.TextRegion region = mText.getWord(offset);
        if (region != null) {
            mSelectionStart = region.getStart();
            mSelectionEnd = region.getEnd();
            // A word selection counts the end as last moved, so a later extension grows it to the
            // right.
            mIsStartLastMoved = false;
            applySelectionToText();
            return true;
        }
        return false;
    }

    /** Select word at point */
    public boolean selectWordAtPoint(float x, float y) {
        // A negative offset means no text is under the point.
        int offs = mText.getTextOffset(x, y, true);
        if (offs >= 0) {
            return selectWordAtOffset(offs);
        } else {
            return false;
        }
    }

    /** Set the first end cursor */
    public void setCursorEndPt1(Point what) {
        mCursorEndPt1 = what;
    }

    /** Set the second end cursor */
    public void setCursorEndPt2(Point what) {
        mCursorEndPt2 = what;
    }

    /** Set the first start cursor */
    public void setCursorStartPt1(Point what) {
        mCursorStartPt1 = what;
    }

    /** Set the second start cursor */
    public void setCursorStartPt2(Point what) {
        mCursorStartPt2 = what;
    }

    /**
     * Set new selection
     * 
     * @param start selection start offset
     * @param end selection end offset
     * @return true if changed
     */
    public boolean setSelection(int start, int end) {
        if (mSelectionStart != start || mSelectionEnd != end) {
            mSelectionStart = start;
            mSelectionEnd = end;
            applySelectionToText();
            return true;
        } else {
            // The selection is applied even when it is unchanged, so the text cursors are set
            // again from these fields.
            applySelectionToText();
            return false;
        }
    }

    /**
     * Set selection start or end point based on screen coordinates.
     * 
     * @param x x coordinate
     * @param y y coordinate
     * @param set true to move one end of the selection, false to place the cursor at the point
     * @param moveStart if start button should move
     * @return {@link #SET_SELECTION_SUCCESS} or {@link #SET_SELECTION_NOT_MODIED}
     */
    public int setSelectionByPoint(float x, float y, boolean set, boolean moveStart) {
        int currentOffset = mText.getTextOffset(x, y, false);
        Log.d(TAG, "Offset: " + currentOffset);
        if (currentOffset >= 0) {
            // The current range is read back from the text, not from the fields, so the fixed
            // handle stays where the text has it.
            int selectionStart = mText.getSelectionStart();
            int selectionEnd = mText.getSelectionEnd();
            int flag = SET_SELECTION_SUCCESS;
            if (set) {
                if (moveStart) {
                    // Dragging the start to or past the end, or the end to or before the start,
                    // sets the swap flag; applySelectionToText then puts the ends back in order.
                    if (currentOffset >= selectionEnd) {
                        flag |= SET_SELECTION_CAUSED_CURSOR_SWAP;
                    }
                    mSelectionStart = currentOffset;
                    mSelectionEnd = selectionEnd;
                } else {
                    if (currentOffset <= selectionStart) {
                        flag |= SET_SELECTION_CAUSED_CURSOR_SWAP;
                    }
                    mSelectionStart = selectionStart;
                    mSelectionEnd = currentOffset;
                }
                mIsStartLastMoved = moveStart;
            } else {
                mSelectionEnd = currentOffset;
                mSelectionStart = currentOffset;
                mIsStartLastMoved = false;
            }

            // Comparison is with the text's range; an unchanged result skips applying and adds the
            // not-modified flag to the success bit.
            if (mSelectionStart == selectionStart && mSelectionEnd == selectionEnd) {
                flag |= SET_SELECTION_NOT_MODIED;
            } else {
                applySelectionToText();
            }
            return flag;
        }
        // Zero, with no flag bits set, means the point hit no text and nothing changed.
        return 0;
    }
}
