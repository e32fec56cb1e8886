/*
 * An ImageView that clears its drawable when it leaves the window and otherwise measures and draws
 * as a plain ImageView.
 */
package com.quatetix.bookscanner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view used for OCR purposes.
 */
public class OcrImageView extends ImageView {
    public OcrImageView(Context context) {
        super(context);
    }

    public OcrImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OcrImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The drawable is cleared before super runs, so the detached view no longer holds a
        // reference to its image.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }
}
