package com.quatetix.bookscanner.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import com.fenlerel.photoimageview.TouchImageView;
import com.quatetix.bookscanner.image.RecyclableDrawable;
import com.quatetix.bookscanner.image.RecyclableImageView;

/**
 * Support class for support touch events with our app specific way of handling recycable images
 */
public class RecyclingTouchImageView extends TouchImageView {

    public RecyclingTouchImageView(Context context) {
        super(context);
    }

    public RecyclingTouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RecyclingTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    boolean detached = false;

    /**
     * RecyclableImageView is checked before LayerDrawable. Layers are then handled recursively.
     * Null and other types are ignored.
     */
    private static void applyRecycling(Drawable drawable, boolean markInUse) {
        if (drawable instanceof RecyclableDrawable) {
            ((RecyclableDrawable)drawable).markInUse(markInUse);
        } else if (drawable instanceof RecyclableImageView) {
            ((RecyclableImageView)drawable).markInUse(markInUse);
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
     * detached is set after the null drawable is applied, so the old drawable still goes through
     * super and is released. Later drawables are never shown.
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
            // If super throws IllegalStateException, the drawable is handled as if the view were
            // detached. It is marked in use and then unused again, and the old drawable is still
            // released.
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
