package com.quatetix.bookscanner.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quatetix.bookscanner.image.RecyclableDrawable;

/**
 * ImageView class that relies on Drawables being RecyclableDrawables and marks those as
 * in use / not in use when being set / replaced.
 */
public class RecyclingImageView extends ImageView {


    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    boolean detached = false;

    /**
     * Null drawables and types other than those checked here are ignored. LayerDrawables are
     * handled recursively, layer by layer.
     */
    private static void applyRecycling(Drawable drawable, boolean markInUse) {
        if (drawable instanceof RecyclableDrawable) {
                ((RecyclableDrawable)drawable).markInUse(markInUse);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable)drawable;
            final int numberOfLayers = ld.getNumberOfLayers();
            for (int i = 0; i < numberOfLayers; i++) {
                Drawable layer = ld.getDrawable(i);
                applyRecycling(layer, markInUse);
            }
        }
    }

    /**
     * The old drawable is captured before super replaces it. The new drawable is marked in use
     * before the old one is released.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        // Old Drawable, marked as not shown at the end
        Drawable old = getDrawable();

        // When detached, the new drawable is never shown. It is marked in use and then unused
        // right away, so its in-use state is only touched briefly and not kept.
        if (!detached) {
            // Mark new Drawable as shown
            super.setImageDrawable(drawable);
            applyRecycling(drawable, true);
        } else {
            // We are disposed so we immediately check if we could bring this  guy back to life
            applyRecycling(drawable, true);
            applyRecycling(drawable, false);
        }

        applyRecycling(old, false);
    }
}
