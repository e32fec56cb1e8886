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
public class RecyclingPhotoView extends ImageView {

    public RecyclingPhotoView(Context context) {
        super(context);
    }

    public RecyclingPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    boolean detached = false;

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
     * The null is set while detached is still false, so it goes through super and the old drawable
     * is released. Every later call takes the not-displayed path.
     */
    @Override
    protected void onDetachedFromWindow() {
        setImageDrawable(null); // Setting null image to mark old drawable unused
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Old Drawable, marked as not shown at the end
        Drawable old = getDrawable();

        boolean displayed = false;

        // Mark new Drawable as shown
        if (!detached) {
            // An IllegalStateException from super is treated like the detached case, so the new
            // drawable is not left marked in use.
            try {
                super.setImageDrawable(drawable);
                applyRecycling(drawable, true);
                displayed = true;
            } catch (IllegalStateException e) {
                // Setting the drawable failed, handle it as if detached
                displayed = false;
            }
        }

        if (!displayed) {
            // We are disposed so we immediately check if we could bring this  guy back to life
            applyRecycling(drawable, true);
            applyRecycling(drawable, false);
        }

        applyRecycling(old, false);
    }
}
