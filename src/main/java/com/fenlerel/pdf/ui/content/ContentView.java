package com.fenlerel.pdf.ui.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.content.ContentBitmapPixels;
import com.fenlerel.pdf.content.ContentGroup;
import com.fenlerel.pdf.content.ContentObject;
import com.fenlerel.pdf.content.ContentPage;
import com.fenlerel.pdf.content.ContentProperties;
import com.fenlerel.pdf.content.ContentTypeProperties;
import com.fenlerel.pdf.persistence.PDFContentProfile;
import com.fenlerel.pdf.ui.RequestQueue;

import java.io.IOException;
import java.util.Arrays;

public class ContentView extends ViewGroup implements ContentProperties.Provider {
    /**
     * Full opacity.
     */
    protected static final int FULL_OPACITY = 255;
    protected Bitmap mCacheBitmap;
    protected ContentEditorView mContentEditorView;
    protected ContentPage mContentPage;
    protected ContentProperties.Provider mContentPropertiesProvider;
    protected ContentViewListener mListener;
    protected PDFContentProfile mProfile;
    protected ContentEditingMode mMode = ContentEditingMode.DISPLAY_BOUNDING_BOX;
    protected Paint mPaint = new Paint();
    protected Rect mBitmapRect = new Rect();
    /**
     * Device rectangle.
     */
    protected RectF mDeviceRect = new RectF();
    /**
     * Load pixels task.
     */
    private com.fenlerel.pdf.ui.content.ContentView.LoadBitmapRequest mLoadBitmapRequest = null;
    /**
     * Flag indicating whether to draw a border.
     */
    private boolean mHasBorder = false;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public ContentView(Context context) {
        // Not created by inflation.
        this(context, null, 0);
    }

    /**
     * Constructor.
     *
     * @param context The context.
     * @param attrs   The attribute set.
     */
    public ContentView(Context context, AttributeSet attrs) {
        // Created by inflation without a default style.
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     *
     * @param context      The context for this view.
     * @param attrs        Attributes.
     * @param defStyleAttr Default style.
     */
    public ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Created by inflation.
        super(context, attrs, defStyleAttr);
        mBackground = context.getResources().getDrawable(R.drawable.pdf_page_background);
        // ViewGroup skips onDraw by default; this makes the page and background draw.
        setWillNotDraw(false);
        setFocusable(true);
    }

    /**
     * Converts a RectF object to a Rect object.
     *
     * @param rect The RectF object.
     * @return The Rect object.
     */
    protected static Rect toRect(RectF rect) {
        // Coordinates are rounded to the nearest integer by adding 0.5 and truncating, for example
        // 2.5 becomes 3; for negative values this rounds toward zero instead.
        final int left = (int) (rect.left + 0.5f);
        final int top = (int) (rect.top + 0.5f);
        final int right = (int) (rect.right + 0.5f);
        final int bottom = (int) (rect.bottom + 0.5f);
        final Rect result = new Rect(left, top, right, bottom);
        return result;
    }

    /**
     * Clears the page's content. Stops any editing in progress.
     */
    public void clearContent() {
        // Editing is stopped first so an unfinished stroke is not added to the content being
        // cleared.
        if (mContentEditorView != null) {
            mContentEditorView.stopEditing();
        }
        if (mContentPage != null) {
            // A new empty group replaces the content, gets the default type properties of the
            // provider, and is pushed as an undo state before the redraw.
            final ContentGroup group = new ContentGroup();
            mContentPage.setContent(group);
            final ContentProperties contentProperties = getContentProperties();
            if (contentProperties != null) {
                group.setProperties(contentProperties.getTypeProperties(null));
            }
            pushState();
        }
        redraw();
    }

    /**
     * Creates the editor view based on the content editing mode. Removes the
     * previous content editor view.
     */
    protected void createContentEditorView() {
        // The previous editor is always removed; only free draw mode installs a new one, so other
        // modes leave mContentEditorView pointing at a detached view.
        if (mContentEditorView != null) {
            removeView(mContentEditorView);
        }
        if (mMode == ContentEditingMode.FREE_DRAW) {
            mContentEditorView = new ContentPathEditorView(getContext());
            addView(mContentEditorView);
        }
        requestLayout();
    }

    /**
     * Returns the content.
     *
     * @return The content.
     */
    public ContentObject getContent() {
        if (mContentPage != null) {
            return mContentPage.getContent();
        } else {
            return null;
        }
    }

    /**
     * Returns the content page.
     *
     * @return The content page.
     */
    public ContentPage getContentPage() {
        return mContentPage;
    }

    /**
     * Returns the properties of the object to be created.
     *
     * @return The properties of the object to be created.
     */
    @Override
    public ContentProperties getContentProperties() {
        return mContentPropertiesProvider != null ? mContentPropertiesProvider.getContentProperties() : null;
    }

    /**
     * Returns the type-specific properties of the object to be created.
     *
     * @return The type-specific properties of the object to be created.
     */
    public ContentTypeProperties getContentTypeProperties() {
        return mContentEditorView != null ? mContentEditorView.getContentTypeProperties() : null;
    }

    /**
     * Returns the device rectangle.
     *
     * @return The device rectangle.
     */
    public RectF getDeviceRect() {
        return mDeviceRect;
    }

    /**
     * Returns the PDF content profile containing the modified content page.
     *
     * @return The PDF content profile containing the modified content page.
     * @throws IOException If there is an I/O error.
     */
    public PDFContentProfile getUpdatedProfile() throws IOException {
        // A copy is returned so the view's own profile stays unchanged.
        PDFContentProfile profile = new PDFContentProfile(mProfile);
        if (mContentPage != null) {
            mContentPage.updateContentProfile(profile);
        }
        return profile;
    }

    /**
     * Checks if content page is empty.
     *
     * @return True if content page is empty, false otherwise.
     */
    public boolean isEmpty() {
        if (mContentPage == null) {
            return true;
        }
        ContentObject obj = mContentPage.getContent();
        try {
            PDFRect pdfBBox = obj.getBoundingBox();
            // A bounding box of zero or negative width or height counts as empty.
            return (pdfBBox.width() <= 0 || pdfBBox.height() <= 0);
        } catch (PDFError e) {
            PDFTrace.e("Error getting content bounding box", e);
        }
        // A failure reading the bounding box is treated as empty.
        return true;
    }

    /**
     * Loads the page from the cache or creates a new page if the cached one is
     * not found. The result is cached.
     *
     * @return The content page.
     */
    protected ContentPage loadContentPage(float w, float h) {
        // lazy content page loading
        if (mContentPage == null && mProfile != null) {
            if (mListener != null) {
                // A cached page is reused only when both the profile id and its modification time
                // match, so an edited profile forces a fresh page.
                mContentPage = mListener.getCachedPage(mProfile.getId(), mProfile.getLastModificationTime());
            }
            if (mContentPage == null) {
                // compute device scale for a fixed content page width
                float scale = 419.52744f / w;
                // The page is always created with the same content width whatever the view width;
                // for example w = 839.05 gives scale 0.5, so the page is created at half the view
                // size and keeps the view's aspect ratio.
                mContentPage = ContentPage.create(mProfile, w * scale, h * scale, getContentProperties());
                if (mListener != null) {
                    // A freshly created page is cached and listeners are told of the change
                    // without pushing an undo state.
                    mListener.cachePage(mProfile.getId(), mContentPage, mProfile.getLastModificationTime());
                    mListener.onContentChanged();
                }
            }
        }
        return mContentPage;
    }

    @Override
    protected void onDetachedFromWindow() {
        // A pending render is cancelled so it does not publish a bitmap into a detached view.
        if (mLoadBitmapRequest != null) {
            mLoadBitmapRequest.cancel();
            mLoadBitmapRequest = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mContentPage != null && !mDeviceRect.isEmpty() && mCacheBitmap != null) {
            if (mBackground != null) {
                // In bounding box mode the background fills the whole canvas; otherwise it covers
                // only the page rect.
                if (mMode == ContentEditingMode.DISPLAY_BOUNDING_BOX) {
                    mBackground.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                } else {
                    final Rect r = toRect(mDeviceRect);
                    mBackground.setBounds(r.left, r.top, r.right, r.bottom);
                }
                mBackground.draw(canvas);
            }
            try {
                // Drawing happens only after layout, once the page has a non-empty device rect and
                // a bitmap exists.
                mPaint.setColor(0xFFFFFFFF);
                mBitmapRect.set(0, 0, mCacheBitmap.getWidth(), mCacheBitmap.getHeight());
                canvas.drawBitmap(mCacheBitmap, mBitmapRect, mDeviceRect, mPaint);
                ContentObject obj = mContentPage.getContent();
                obj.drawBoundingBox(canvas);
            } catch (PDFError e) {
                PDFTrace.e("Error drawing content page", e);
            }
            if (mHasBorder) {
                Drawable border = getResources().getDrawable(R.drawable.pdf_view_border);
                if (border != null) {
                    final Rect r = toRect(mDeviceRect);
                    border.setBounds(r);
                    border.draw(canvas);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        if (width != 0 && height != 0) {
            try {
                loadContentPage(getWidth(), getHeight());
                if (mContentPage != null) {
                    PDFRect cropRect = mContentPage.getCropBox();
                    // The crop box is rotated first so that width and height describe the page as
                    // shown on screen.
                    cropRect.convert(mContentPage.getRotationMatrix());
                    if (cropRect.width() > 0 && cropRect.height() > 0) {
                        // The larger of the two ratios fits the whole crop box inside the view.
                        // For example a 600 by 800 crop box in a 300 by 300 view gives dscale
                        // 2.667, a 225 by 300 rect centred at left 37.5.
                        float dscale = Math.max(cropRect.width() / (float) width, cropRect.height() / (float) height);
                        mDeviceRect.left = ((float) width - cropRect.width() / dscale) / 2.0f;
                        mDeviceRect.right = ((float) width + cropRect.width() / dscale) / 2.0f;
                        mDeviceRect.top = ((float) height - cropRect.height() / dscale) / 2.0f;
                        mDeviceRect.bottom = ((float) height + cropRect.height() / dscale) / 2.0f;
                        mContentPage.setDeviceRect(mDeviceRect);
                        ContentObject obj = mContentPage.getContent();
                        PDFRect bbox = obj.getBoundingBox();
                        if (mMode == ContentEditingMode.DISPLAY_BOUNDING_BOX && bbox.width() > 0
                                && bbox.height() > 0) {
                            // set bounding box transform matrix
                            obj.setMatrix(obj.makeTransformMatrixBoundingBoxToCropBox());
                            // adjust device rect to crop rect
                            RectF devRect = obj.boundingBoxToDeviceRectF();
                            // In bounding box mode the rect is enlarged so the content's bounding
                            // box, not the crop box, fills the view; ds is the factor that fits
                            // the bounding box device rect into the view.
                            float ds = Math.min(width / devRect.width(), height / devRect.height());
                            float scale = dscale / ds;
                            mDeviceRect.left = ((float) width - cropRect.width() / scale) / 2.0f;
                            mDeviceRect.right = ((float) width + cropRect.width() / scale) / 2.0f;
                            mDeviceRect.top = ((float) height - cropRect.height() / scale) / 2.0f;
                            mDeviceRect.bottom = ((float) height + cropRect.height() / scale) / 2.0f;
                            mContentPage.setDeviceRect(mDeviceRect);
                        }
                    }
                    // The cached bitmap is dropped when it no longer matches the truncated device
                    // rect size or has been recycled, since drawing a recycled bitmap throws.
                    if (mCacheBitmap != null && (mCacheBitmap.getWidth() != (int) mDeviceRect.width()
                            || mCacheBitmap.getHeight() != (int) mDeviceRect.height() || mCacheBitmap.isRecycled())) {
                        mCacheBitmap = null;
                    }
                    if (mCacheBitmap == null && mListener != null) {
                        mCacheBitmap = mListener.getCachedBitmap(mProfile.getId(), mProfile.getLastModificationTime(),
                                (int) mDeviceRect.width(), (int) mDeviceRect.height());
                    }
                    // A render is started only when neither this view nor the listener cache holds
                    // a bitmap of the right size.
                    if (mCacheBitmap == null) {
                        redraw();
                    }
                }
            } catch (PDFError e) {
                PDFTrace.e("Error setting content page device rect", e);
            }
        }
        if (mContentEditorView != null) {
            // The editor view always covers the whole view, even when the page could not be laid
            // out.
            mContentEditorView.layout(0, 0, width, height);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width, height;

        // Empty content, including a missing page or a bounding box error, falls back to the
        // default ViewGroup measurement.
        if (!isEmpty()) {
            try {
                loadContentPage(widthSize, heightSize);
                if (mContentPage != null) {
                    width = widthSize;
                    height = heightSize;

                    PDFRect cropRect = mContentPage.getCropBox();
                    cropRect.convert(mContentPage.getRotationMatrix());
                    float dscale = 1.0f;
                    // With an unspecified width the page is fitted to the given height, or shown
                    // at its natural crop box size when both are unspecified.
                    if (widthMode == MeasureSpec.UNSPECIFIED) {
                        if (heightMode != MeasureSpec.UNSPECIFIED) {
                            // Fit to the given height
                            dscale = (float) heightSize / cropRect.height();
                        } else {
                            // No constraints, use the natural size
                            dscale = 1.0f;
                        }
                    } else {
                        // Otherwise the page is fitted to the width and then shrunk if that would
                        // exceed a limited height; an exact dimension keeps the given size while
                        // the other follows the page ratio.
                        dscale = (float) widthSize / cropRect.width();
                        if (heightMode != MeasureSpec.UNSPECIFIED) {
                            if (dscale * cropRect.height() > heightSize) {
                                // Too tall so fit to height
                                dscale = (float) heightSize / cropRect.height();
                            }
                        }
                    }

                    if (widthMode != MeasureSpec.EXACTLY) {
                        width = (int) (dscale * cropRect.width());
                    }
                    if (heightMode != MeasureSpec.EXACTLY) {
                        height = (int) (dscale * cropRect.height());
                    }

                    setMeasuredDimension(width, height);
                    return;
                }
            } catch (PDFError e) {
                PDFTrace.e("Error setting content page device rect", e);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Commits the state change and adds it to the undo list.
     */
    public void pushState() {
        if (mListener != null) {
            mListener.pushState();
        }
    }

    /**
     * Render page.
     */
    public void redraw() {
        // Any cached bitmap is freed and the pending render cancelled before a new one starts, so
        // only one request is ever current.
        releaseCacheBitmap();
        if (mLoadBitmapRequest != null) {
            mLoadBitmapRequest.cancel();
        }
        // No render is queued until layout has given the page a device rect.
        if (mContentPage != null && mContentPage.getDeviceRect() != null) {
            mLoadBitmapRequest = new LoadBitmapRequest();
            RequestQueue.post(mLoadBitmapRequest);
        }
    }

    /**
     * Removes the cache bitmap.
     */
    protected void releaseCacheBitmap() {
        // The listener's entry is cleared before the bitmap is recycled so the cache never hands
        // out a recycled bitmap; this requires mProfile to be set whenever a listener is.
        if (mListener != null) {
            mListener.cacheBitmap(mProfile.getId(), mProfile.getLastModificationTime(), null);
        }
        if (mCacheBitmap != null) {
            mCacheBitmap.recycle();
        }
        mCacheBitmap = null;
    }

    /**
     * Sets the source page.
     *
     * @param profile The source page profile.
     */
    public void setContent(PDFContentProfile profile) {
        // The profile is copied so later changes by the caller do not affect this view; page and
        // bitmap are reset so the next layout loads them lazily.
        mProfile = new PDFContentProfile(profile);
        if (mLoadBitmapRequest != null) {
            mLoadBitmapRequest.cancel();
            mLoadBitmapRequest = null;
        }
        mContentPage = null;
        mCacheBitmap = null;
        createContentEditorView();
        requestLayout();
    }

    /**
     * Sets the content background drawn behind the page bitmap.
     *
     * @param background The content background drawn behind the page bitmap.
     */
    public void setContentBackground(Drawable background) {
        mBackground = background;
    }

    /**
     * Sets the content properties provider.
     *
     * @param contentPropertiesProvider The content properties provider.
     */
    public void setContentPropertiesProvider(ContentProperties.Provider contentPropertiesProvider) {
        mContentPropertiesProvider = contentPropertiesProvider;
    }

    /**
     * Sets whether to display a border around the page.
     *
     * @param hasBorder True to display a border around the page, false
     *                  otherwise.
     */
    public void setHasBorder(boolean hasBorder) {
        mHasBorder = hasBorder;
    }

    /**
     * Sets the line width.
     *
     * @param lineWidth The new line width.
     */
    public void setLineWidth(float lineWidth) {
        if (mContentEditorView != null) {
            mContentEditorView.setLineWidth(lineWidth);
        }
    }

    /**
     * Sets the listener for cache operations.
     *
     * @param listener The listener for cache operations.
     */
    public void setListener(ContentViewListener listener) {
        mListener = listener;
    }

    /**
     * Sets the editing mode.
     *
     * @param mode The new editing mode.
     */
    public void setMode(ContentEditingMode mode) {
        mMode = mode;
        // The editor is rebuilt only once a page exists; before that setContent creates it.
        if (mContentPage != null) {
            createContentEditorView();
        }
    }

    /**
     * Sets the opacity.
     *
     * @param opacity The new opacity.
     */
    public void setOpacity(int opacity) {
        if (mContentEditorView != null) {
            mContentEditorView.setOpacity(opacity);
        }
    }

    /**
     * Sets the stroke color.
     *
     * @param strokeColor The new stroke color.
     */
    public void setStrokeColor(int strokeColor) {
        if (mContentEditorView != null) {
            mContentEditorView.setStrokeColor(strokeColor);
        }
    }

    /**
     * Stops the editing operation.
     */
    public void stopEditing() {
        if (mContentEditorView != null) {
            mContentEditorView.stopEditing();
        }
    }

    /**
     * Background drawable.
     */
    protected Drawable mBackground;

    /**
     * Content editing mode.
     */
    public enum ContentEditingMode {
        /**
         * Display content bounding box.
         */
        DISPLAY_BOUNDING_BOX,
        /**
         * The user can edit the content.
         */
        FREE_DRAW,
    }

    public interface ContentViewListener {
        void cacheBitmap(long profileId, long lastModificationTime, Bitmap bitmap);

        void cachePage(long profileId, ContentPage page, long lastModificationTime);

        Bitmap getCachedBitmap(long profileId, long lastModificationTime, int width, int height);

        ContentPage getCachedPage(long profileId, long lastModificationTime);

        /**
         * Called when content changes with no push state.
         */
        void onContentChanged();

        void pushState();
    }

    /**
     * The task that processes the pixels.
     */
    protected class LoadBitmapRequest extends RequestQueue.Request {
        /**
         * The cached page rendering.
         */
        Bitmap mBitmapLocal = null;
        /**
         * Device rectangle.
         */
        RectF mDeviceRectLocal = new RectF(mDeviceRect);
        /**
         * The content page at the moment the request was created.
         */
        ContentPage mContentPageLocal = mContentPage;

        /**
         * The profile id and modification time are captured when the request is built, so the
         * cache entry is keyed to the state that was rendered even if setContent swaps the profile
         * meanwhile; this also means redraw requires a non-null mProfile.
         */
        long mProfileIdLocal = mProfile.getId();

        long mProfileLastModificationTimeLocal = mProfile.getLastModificationTime();

        public LoadBitmapRequest() {
        }

        /**
         * Creates the cache pixel buffer.
         *
         * @return The cache pixel buffer.
         */
        protected ContentBitmapPixels createCachePixels() {
            ContentBitmapPixels bitmap = new ContentBitmapPixels();
            bitmap.width = (int) mDeviceRectLocal.width();
            bitmap.height = (int) mDeviceRectLocal.height();
            // Width times height ints are allocated; for example a 1000 by 1400 rect needs
            // 1,400,000 ints, about 5.6 MB, before the Bitmap copy doubles that.
            bitmap.pixels = new int[bitmap.width * bitmap.height];
            Arrays.fill(bitmap.pixels, 0);
            return bitmap;
        }

        @Override
        public void onAsyncExec() {
            // The pixel buffer is sized from the captured rect truncated to ints, so a rect
            // narrower than one pixel yields an empty buffer; the page content is drawn only if
            // the captured page still has a device rect.
            ContentBitmapPixels bitmap = createCachePixels();
            if (mContentPageLocal != null && mContentPageLocal.getDeviceRect() != null) {
                mContentPageLocal.getContent().draw(bitmap);
                mBitmapLocal = Bitmap.createBitmap(bitmap.pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888);
            }
        }

        @Override
        public void onRequestFinished(Throwable throwable) {
            boolean recycle = true;
            // Only the request that is still current may publish its bitmap; a request replaced by
            // a later redraw or cancelled on detach falls through and recycles its own bitmap, so
            // a stale render never overwrites a newer one.
            if (mLoadBitmapRequest == this) {
                mLoadBitmapRequest = null;
                if (!isCancelled()) {
                    recycle = false;
                    mCacheBitmap = mBitmapLocal;
                    if (mListener != null) {
                        mListener.cacheBitmap(mProfileIdLocal, mProfileLastModificationTimeLocal, mCacheBitmap);
                    }
                    invalidate();
                }
            }
            // A bitmap handed to mCacheBitmap and the listener must not be recycled here;
            // everything else this request made is freed at once.
            if (recycle && mBitmapLocal != null) {
                mBitmapLocal.recycle();
            }
        }
    }


}
