/*
 * Shows one PDF annotation of a visible page as a bitmap, and lets it be moved, resized and edited
 * as text. The bitmap comes from a LoadBitmapReq, which renders either the whole annotation as a
 * background (always run synchronously) or one visible fragment of it (run at once or posted to
 * RequestQueue). A state field plus a single pending-request slot ensures only one request runs at
 * a time; onDraw moves a loaded state to COMPLETE and starts whatever is pending. The bounding box
 * is kept in scaled page coordinates, and the resize methods clamp it to the page before writing
 * it back to the annotation's PDF box through setBBKeepMinSize. Key events and the input
 * connection are handed to the TextEditor once createTextEditor has built one. init must run
 * before any other call, because state changes call into mEditor.
 */
package com.fenlerel.pdf.ui.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFSize;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.annotation.HighlightAnnotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFTextFormField;
import com.fenlerel.pdf.ui.RequestQueue;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditorView;
import com.fenlerel.pdf.ui.text.Selection;
import com.fenlerel.pdf.ui.text.TextEditor;

/**
 * A generic view for annotations. Supports multiline free text editing.
 */
public class AnnotationView extends View
{

   private static final String TAG = "AnnotationView";

   public static final boolean DEBUG_DRAW = false;

   // the visible page where this annotation is located
   protected VisiblePage mPage;

   /**
    * holds the current bounding box of the annotation converted to the view's coordinate system (not PDF points or converted to the current page scale, just a
    * Rect in the view's coordinate system)
    */
   private RectF        mBoundingBox    = new RectF();
   /**
    * Copy of the bounding box taken before each resize. Edge clamping and the minimum-size check
    * use it to restore the old edges.
    */
   private RectF        mTmpBoundingBox = new RectF();

   /* used for drawing a editor's view */
   private Rect                  mVisibleFragmentRect   = new Rect();
   /**
    * Holds at most one waiting async request. A newer request overwrites an older one, so only the
    * latest waits to run.
    */
   private LoadBitmapReq         mPendingBitmapRequest;
   private EBitmapRequestsState  mBitmapRequestState    = EBitmapRequestsState.COMPLETE;
   protected TextEditor.CharMapping mCharMapping;


   /**
    * Called when the bitmap request state has changed
    * @param eOldState
    */
   protected void onBitmapRequestStateChanged(EBitmapRequestsState eOldState) {
      // Dereferences mEditor, so every state change needs init to have run first.
      this.mEditor.onBitmapStateChanged(eOldState, mBitmapRequestState);
   }

   protected Bitmap mAnnotBackgroundBitmap;
   protected Bitmap mAnnotFragmentBitmap;
   /**
    * When true, onDraw draws mEditBoxDrawable over the whole view.
    */
   private boolean  mDrawEditBox;

   protected Paint  mPaint           = new Paint();
   protected Rect   mRectDest        = new Rect();
   protected Rect   mRectFragmentDest   = new Rect();
   protected Rect   mRectSrc         = new Rect();


   // the annotation's padding
   private float                    mPadding;
   private Drawable                 mEditBoxDrawable;


   /**
    * Message built from the last failed request. startBitmapRequest clears it, and onDraw shows it
    * only in the FAILED state.
    */
   protected String                 mErrorString;
   protected AnnotationEditorView   mEditor;

   protected TextEditor             mTextEditor;
   protected Annotation             mAnnotation;

   public AnnotationView(Context context) {
      this(context, null, 0);
   }

   public AnnotationView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AnnotationView(Context context, AttributeSet attrs, int defStyle) {
      // The padding comes from a dimension resource. The view is made focusable so it can receive
      // the key events that are passed on to the text editor.
      super(context, attrs, defStyle);


      // default is resource is annotation_view_bitmap_padding
      setPadding(context.getResources().getDimensionPixelSize(R.dimen.annotation_view_bitmap_padding));
      mEditBoxDrawable = context.getResources().getDrawable(R.drawable.pdf_annotation_edit_box_drawable);
      setFocusable(true);
   }

   /**
    * @return the page where this editor is located
    */
   public VisiblePage getPage() {
      return mPage;
   }

   /**
    * Init this AnnotationView for a specified annotation and page
    * 
    * @param page the Page of the annotation (requires that the page is already loaded)
    * @param editor
    * @param a the Annotation of this AnnotationView
    */
   public void init(VisiblePage page, AnnotationEditorView editor, Annotation a) {
      // The page and the annotation must be assigned before refreshBoundingBox, because it reads
      // both to compute the box.
      mPage = page;
      mAnnotation = a;
      mEditor = editor;

      refreshBoundingBox();
   }

   protected void startBitmapRequest(LoadBitmapReq req, boolean async) {
      // With async true, a request that arrives while another is running is parked in
      // mPendingBitmapRequest. Otherwise it is posted right away, and for a fragment the old
      // fragment bitmap is dropped so a stale one is not drawn. With async false the request runs
      // on the calling thread, and any exception is passed to onRequestFinished as the error, the
      // same path a posted request's result takes.
      Log.d(TAG, "startBitmapRequest " + async + " " + mBitmapRequestState);
      mErrorString = null;
      if (async) {
         if (isBitmapRequestRunning()) {
            mPendingBitmapRequest = req;
         } else {
            mPendingBitmapRequest = null;
            setBitmapRequestState(EBitmapRequestsState.STARTED);
            if (!req.mIsBackground) {
               mAnnotFragmentBitmap = null;
            }

            RequestQueue.post(req);
         }
      } else {
         setBitmapRequestState(EBitmapRequestsState.STARTED);

         Throwable error = null;

         try {
            req.onAsyncExec();
         } catch (Exception e) {
            error = e;
            Log.e("RequestQueue", "Exception in onAsyncExec", e);
         }

         req.onRequestFinished(error);
      }
   }

   /**
    * Any state other than COMPLETE and FAILED, including ABORTED and BITMAP_LOADED, counts as running
    * and causes new async requests to be queued.
    */
   private boolean isBitmapRequestRunning() {
      return mBitmapRequestState != EBitmapRequestsState.COMPLETE && mBitmapRequestState != EBitmapRequestsState.FAILED;
   }

   public TextEditor getTextEditor() {
      return mTextEditor;
   }

   /**
    * Returns KEYCODE_UNKNOWN (zero) when the key is not handled, -1 when the editor consumed a
    * repeat event through onKeyOther, and 1 when it was handled as a key-down. The four DPAD keys
    * return 1 even when the editor ignores them, so the view keeps them instead of passing them to
    * super.
    */
   private int doKeyDown(int keyCode, KeyEvent down, KeyEvent repeatEvent) {
      if (!isEnabled())
         return KeyEvent.KEYCODE_UNKNOWN;

      if (mTextEditor != null && mTextEditor.getKeyListener() != null) {
         boolean doDown = true;

         if (repeatEvent != null) {
            try {
               boolean handled = mTextEditor.onKeyOther(this, repeatEvent);
               doDown = false;
               if (handled) {
                  return -1;
               }
            } catch (AbstractMethodError e) {
               // onKeyOther was added after 1.0, so if it isn't
               // implemented we need to try to dispatch as a regular down.
            }
         }

         if (doDown) {
            if (mTextEditor.onKeyDown(this, keyCode, down)) {
               return 1;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
               return 1;
            }
         }
      }

      return KeyEvent.KEYCODE_UNKNOWN;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      Log.d(TAG, "onKeyDown " + keyCode);
      // TAB skips the text editor and goes straight to the default View handling.
      if (keyCode == KeyEvent.KEYCODE_TAB)
         return super.onKeyDown(keyCode, event);

      int doDown = doKeyDown(keyCode, event, null);
      if (doDown == 0) {
         return super.onKeyDown(keyCode, event);
      } else {
         // will handle the rest in the onKeyUp()
         return true;
      }
   }

   @Override
   public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
      Log.d(TAG, "onKeyMultiple " + keyCode);
      KeyEvent down = KeyEvent.changeAction(event, KeyEvent.ACTION_DOWN);
      // The down event is rebuilt from the multiple event so the editor can treat it like an
      // ordinary press.
      int doDown = doKeyDown(keyCode, down, event);
      if (doDown == KeyEvent.KEYCODE_UNKNOWN) {
         return super.onKeyMultiple(keyCode, repeatCount, event);
      } else if (doDown == -1) {
         return true;
      }
      // The first press was already sent inside doKeyDown. For repeatCount 3 the count drops to 2,
      // one up is sent, then the loop runs once (2 becomes 1), giving two down/up pairs in all.
      repeatCount--;

      KeyEvent up = KeyEvent.changeAction(event, KeyEvent.ACTION_UP);
      if (doDown == 1) {
         mTextEditor.onKeyUp(this, keyCode, up);
         while (--repeatCount > 0) {
            mTextEditor.onKeyDown(this, keyCode, down);
            mTextEditor.onKeyUp(this, keyCode, up);
         }
      }

      return true;
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      Log.d(TAG, "onKeyUp " + keyCode);
      if (!isEnabled()) {
         return super.onKeyUp(keyCode, event);
      }

      if (mTextEditor != null && mTextEditor.getKeyListener() != null) {
         // Keys the editor does not handle, and every key when there is no editor or key listener,
         // go to the default View handling.
         if (mTextEditor.onKeyUp(this, keyCode, event)) {
            return true;
         }
         // try to let the parent decide
         return super.onKeyUp(keyCode, event);
      }
      return super.onKeyUp(keyCode, event);
   }

   public boolean onDoneEditing() {
      // Asks the page's container to close the annotation editor, and always reports the action as
      // handled.
      getPage().container().closeAnnotationEditor(true);
      return true;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // A loaded bitmap is settled here, at draw time, and only then is a waiting request started.
      // Pending requests are launched from this point alone.
      if (mBitmapRequestState == EBitmapRequestsState.BITMAP_LOADED) {
         setBitmapRequestState(EBitmapRequestsState.COMPLETE);

         // start another bitmap request while we have the time to draw the new background
         if (mPendingBitmapRequest != null) {

            LoadBitmapReq req = mPendingBitmapRequest;
            mPendingBitmapRequest = null;
            startBitmapRequest(req, true);
         }
      }
      if (mAnnotBackgroundBitmap == null && mAnnotFragmentBitmap == null) {
         // if it failed then we show an error string
         if (mBitmapRequestState == EBitmapRequestsState.FAILED && mErrorString != null) {
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setColor(0xFFFF0000);
            Rect r = new Rect();
            mPaint.getTextBounds(mErrorString, 0, mErrorString.length(), r);
            // The error text is centred using its measured bounds. For a 400-wide view and
            // 120-wide text, x is 200 - 60 = 140.
            int x = getWidth() / 2 - r.width() / 2;
            int y = getHeight() / 2 - r.height() / 2;
            canvas.drawText(mErrorString, x, y, mPaint);
         }
      } else {
         if (mAnnotation instanceof HighlightAnnotation) {
            // The paint's alpha of 0xA0 makes highlight bitmaps draw partly transparent. Other
            // annotations draw opaque.
            mPaint.setColor(0xA0FFFFFF);
         } else {
            mPaint.setColor(Color.WHITE);
         }

         mRectFragmentDest.set(0, 0, 0, 0);
         if (mAnnotFragmentBitmap != null) {
            // draw fragment bitmap
            mRectFragmentDest.set(mVisibleFragmentRect);
            // The fragment rect is in page coordinates, so subtracting the box's left and top and
            // adding the padding gives view-local coordinates. For fragment left 120, box left 100
            // and padding 10, the bitmap is drawn from x = 30.
            mRectFragmentDest.offset((int) (getPadding() - getBoundingBox().left + 0.5f),
                                     (int) (getPadding() - getBoundingBox().top + 0.5f));
            mRectSrc.set(0, 0, mAnnotFragmentBitmap.getWidth(), mAnnotFragmentBitmap.getHeight());
            canvas.drawBitmap(mAnnotFragmentBitmap, mRectSrc, mRectFragmentDest, mPaint);
         } else if (mAnnotBackgroundBitmap != null) {
            // draw entire bitmap as background
            mRectSrc.set(0, 0, mAnnotBackgroundBitmap.getWidth(), mAnnotBackgroundBitmap.getHeight());
            // The background bitmap is stretched to fill the view inside the padding, which is
            // rounded here while View padding truncates it.
            int padding = (int) (getPadding() + 0.5f);
            mRectDest.set(padding, padding, getWidth() - padding, getHeight() - padding);
            canvas.drawBitmap(mAnnotBackgroundBitmap, mRectSrc, mRectDest, mPaint);
         }
      }

      if (mDrawEditBox) {
         mRectDest.set(0, 0, getWidth(), getHeight());
         mEditBoxDrawable.setBounds(mRectDest);
         mEditBoxDrawable.draw(canvas);
      }
      if (mAnnotation instanceof FreeTextAnnotation) {
         drawTextCursor(canvas);
      }
   }


   protected void drawTextCursor(Canvas canvas) {
      if (mTextEditor != null) {
         mTextEditor.draw(canvas);
      }
   }



   @Override
   public boolean onCheckIsTextEditor() {
      // The soft keyboard is offered for this view only after createTextEditor has run.
      return mTextEditor != null;
   }

   @Override
   public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
      if (mTextEditor != null) {
         InputConnection inputConnection = mTextEditor.onCreateInputConnection(outAttrs);
         return inputConnection;
      }
      return null;

   }

   /**
    * Store the bounding box of the annotation converted to the view's coordinates.
    */
   public void refreshBoundingBox() {

      // convert the annotation's bbox to view's scaled coordinates
      PDFRect bbox_pdf2 = mAnnotation.getBoundingBox(mPage.page().getRotation());
      PDFMatrix pdf2rect2 = makeTransformMatrix();

      PDFPoint pointA = new PDFPoint(bbox_pdf2.left(), bbox_pdf2.bottom());
      PDFPoint pointB = new PDFPoint(bbox_pdf2.right(), bbox_pdf2.top());


      pointA.convert(pdf2rect2);
      pointB.convert(pdf2rect2);

      setBoundingBox(pointA.x, pointA.y, pointB.x, pointB.y);

      // Hook that lets subclasses reuse the matrix just built. It is empty here.
      onRefreshBB(pdf2rect2);
   }

   /**
    * @param pdf2rect2
    */
   protected void onRefreshBB(PDFMatrix pdf2rect2) {
   }

   /**
    * load a background bitmap containing the entire annotation
    */
   public void loadBackground() {
      // The bitmap is the size of the whole page at the background scale. For a 600x800 page at
      // scale 0.5 it is 300x400. The annotation's corners, mapped into that space, give its offset
      // and size there.
      float bgScale = mPage.container().getBackgroundScale(mPage.getPageNumber());

      PDFRect bbox = mAnnotation.getBoundingBox(mPage.page().getRotation());
      int bmpWidth = (int) (mPage.getWidth() * bgScale + 0.5f); // TODO no go for big annotations
      int bmpHeight = (int) (mPage.getHeight() * bgScale + 0.5f); // TODO no go!
      // A zero or negative size returns without a request, which also keeps the request
      // constructor from throwing.
      if (bmpWidth <= 0 || bmpHeight <= 0)
         return;
      PDFMatrix pdf2Rect3 = mPage.page().makeTransformMappingContentToRect(0, 0, bmpWidth, bmpHeight);
      PDFPoint pointA = new PDFPoint(bbox.left(), bbox.bottom());
      PDFPoint pointB = new PDFPoint(bbox.right(), bbox.top());

      pointA.convert(pdf2Rect3);
      pointB.convert(pdf2Rect3);

      int dx = (int) (Math.abs(pointA.x - pointB.x) + 0.5f);
      int dy = (int) (Math.abs(pointA.y - pointB.y) + 0.5f);

      int offX = (int) (Math.min(pointA.x, pointB.x) + 0.5f);
      int offY = (int) (Math.min(pointA.y, pointB.y) + 0.5f);

      LoadBitmapReq req = new LoadBitmapReq(true, offX, offY, dx, dy, bmpWidth, bmpHeight);
      // Background loads always run synchronously on the caller.
      startBitmapRequest(req, false);
   }

   /**
    * load a portion of this annotation into a bitmap the bitmap's width will be = mVisibleFragmentRect.width() the bitmap's height will be =
    * mVisibleFragmentRect.height()
    * 
    * @param async
    * @param visibleFragmentRect
    */
   public void loadVisibleFragment(boolean async, Rect visibleFragmentRect) {
      // The fragment rect is in scaled-page coordinates. Passing the scaled page size makes the
      // request render at the on-screen scale.
      int pageWidth = mPage.getScaledWidth();
      int pageHeight = mPage.getScaledHeight();

      // create a load bitmap request
      LoadBitmapReq req = new LoadBitmapReq(false, visibleFragmentRect.left, visibleFragmentRect.top, visibleFragmentRect.width(),
                                            visibleFragmentRect.height(), pageWidth, pageHeight);
      startBitmapRequest(req, async);

   }

   /**
    * A DocumentRequest for loading an annotation view's bitmap
    *
    */
   public class LoadBitmapReq extends RequestQueue.DocumentRequest {
      /**
       * The page is captured when the request is built, so a later release of the view does not
       * change what the request renders.
       */
      PDFPage mReqPdfPage;
      private boolean mIsBackground;
      private int mDx;
      private int mDy;
      private int mBmpWidth;
      private int mBmpHeight;
      private int mPageWidth;
      private int mPageHeight;
      private Bitmap bitmap;
      private boolean needsLayout;

      public LoadBitmapReq(boolean background, int dx, int dy, int width, int height, int pageWidth, int pageHeight) {
         super(mPage.page().getDocument());
         if(pageWidth<=0||pageHeight<=0)
            throw new IllegalArgumentException();

         mReqPdfPage = mPage.page();
         mIsBackground = background;
         mDx = dx;
         mDy = dy;
         mBmpWidth = width;
         mBmpHeight = height;
         mPageWidth = pageWidth;
         mPageHeight = pageHeight;
         // A relayout is needed for every background load, and for a fragment whose size plus
         // padding on both sides differs from the view. A 200-wide fragment with padding 10
         // matches a 220-wide view and skips the relayout.
         needsLayout = background || (mBmpWidth + getPadding() * 2 != getWidth() || mBmpHeight + getPadding() * 2 != getHeight());
      }

      @Override
      public void onAsyncExec() {

         PDFText contents = getPDFText();
         long t = System.currentTimeMillis();

         Log.d(TAG, "onAsyncExec " + contents + " " + AnnotationView.this.getWidth() + " (" + mDx + " " + mDy + ") (" + mPageWidth + " " + mPageHeight + ") (" +
                    mBmpWidth + " " + mBmpHeight + ") " + getAppearanceMode());

         // The page is mapped to a rect shifted by (-mDx, -mDy), so the requested region starts at
         // the bitmap's origin. The current editor text is passed in, or null when there is no
         // editor.
         PDFMatrix matrix = mReqPdfPage.makeTransformMappingContentToRect(-mDx, -mDy, mPageWidth, mPageHeight);
         bitmap = mReqPdfPage.loadAnnotationBitmap(mAnnotation, matrix, mBmpWidth, mBmpHeight, getAppearanceMode(), contents);

         Log.d(TAG, "onAsyncExec end " + (System.currentTimeMillis() - t));
      }

      @Override
      public void onRequestFinished(Throwable error) {
         if (error == null) {
            if (bitmap != null) {

               Log.d(TAG, "onRequestFinished " + mIsBackground + " " + bitmap.getWidth());

               // An ABORTED request still moves the state to BITMAP_LOADED, but its bitmap is
               // discarded. The next draw then completes the state and starts any pending request.
               if (mBitmapRequestState != EBitmapRequestsState.ABORTED) {
                  if (mIsBackground) {
                     mAnnotBackgroundBitmap = bitmap;
                  } else {
                     mAnnotFragmentBitmap = bitmap;
                     getVisibleFragmentRect().set(mDx, mDy, mDx + mBmpWidth, mDy + mBmpHeight);
                  }
               }
               setBitmapRequestState(EBitmapRequestsState.BITMAP_LOADED);
               if (needsLayout) {
                  AnnotationView.this.requestLayout();
               }
               AnnotationView.this.invalidate();
            } else {
               // A null bitmap is not an error. The fragment rect is still recorded and the state
               // goes straight to COMPLETE without a redraw.
               if (!mIsBackground) {
                  getVisibleFragmentRect().set(mDx, mDy, mDx + mBmpWidth, mDy + mBmpHeight);
               }
               setBitmapRequestState(EBitmapRequestsState.COMPLETE);
            }

         } else {
            // The failure message is kept for onDraw, which shows it once both bitmaps are null.
            mErrorString = Utils.getErrorMessage(getContext(), error);
            setBitmapRequestState(EBitmapRequestsState.FAILED);
         }

      }

   }

   /**
    * Subclasses can override this to render a different appearance.
    */
   protected Annotation.AppearanceMode getAppearanceMode() {
      return Annotation.AppearanceMode.APPEARANCE_NORMAL;
   }

   public PDFMatrix makeTransformMatrix() {
      return makeTransformMatrix(0, 0);

   }

   public PDFMatrix makeTransformMatrix(float offX, float offY) {
      // Maps page content onto a rect the size of the scaled page, shifted by the given offset.
      return mPage.page().makeTransformMappingContentToRect(offX, offY, mPage.getScaledWidth(), mPage.getScaledHeight());

   }

   public Annotation getAnnotation() {
      return mAnnotation;
   }

   public void release() {
      mAnnotFragmentBitmap = null;
      mAnnotBackgroundBitmap = null;
      // After release, every method that goes through mPage (the bounding box, loading and
      // resizing methods) can no longer be used.
      mPage = null;
   }

   public void releaseBitmap() {
      mAnnotFragmentBitmap = null;
      mAnnotBackgroundBitmap = null;
      // Drops both bitmaps and hides the edit box, but leaves the request state and mPage as they
      // are.
      mDrawEditBox = false;
      invalidate();
   }

   public void releaseFragmentBitmap() {
      // Drop a pending fragment request, background requests are kept.
      if (mPendingBitmapRequest != null && !mPendingBitmapRequest.mIsBackground) {
         mPendingBitmapRequest = null;
      }
      mAnnotFragmentBitmap = null;
      // A running request is marked ABORTED so that its result is thrown away. ABORTED still
      // counts as running, so new async requests wait until it finishes.
      if (mBitmapRequestState == EBitmapRequestsState.STARTED) {
         setBitmapRequestState(EBitmapRequestsState.ABORTED);
      }
      invalidate();
   }

   public float getVisibleLeft() {
      return getLeft() + getVisibleFragmentOffsetX();
   }

   public float getVisibleTop() {
      return getTop() + getVisibleFragmentOffsetY();
   }

   public float getVisibleFragmentOffsetX() {
      // Position of the fragment bitmap inside the view: the same offset onDraw uses, without
      // rounding. getVisibleLeft adds it to the view's left edge in its parent.
      return getPadding() + getVisibleFragmentRect().left - getBoundingBox().left;
   }

   public float getVisibleFragmentOffsetY() {
      return getPadding() + getVisibleFragmentRect().top - getBoundingBox().top;
   }

   public void setDrawEditBox(boolean edit) {
      mDrawEditBox = edit;
   }

   public boolean isDrawEditBox() {
      return mDrawEditBox;
   }

   public PDFText getPDFText() {
      // Returns null when there is no text editor. LoadBitmapReq then renders without editor text.
      if (mTextEditor != null)
         return mTextEditor.getPDFText();

      return null;
   }

   protected void setBitmapRequestState(EBitmapRequestsState state) {
      // Setting the same state again does nothing, so listeners see only real transitions.
      if (mBitmapRequestState != state) {
         EBitmapRequestsState oldState = mBitmapRequestState;
         mBitmapRequestState = state;
         // post changes, the states may change during this call
         onBitmapRequestStateChanged(oldState);
      }
   }

   public EBitmapRequestsState getBitmapRequestState() {
      return mBitmapRequestState;
   }

   public Rect getVisibleFragmentRect() {
      return mVisibleFragmentRect;
   }

   public RectF getBoundingBox() {
      return mBoundingBox;
   }

   /**
    * Set the bounding box converted to the view's scaled coordinate system
    * 
    * @param left
    * @param top
    * @param right
    * @param bottom
    */
   public void setBoundingBox(float left, float top, float right, float bottom) {
      // the origin y should be at the top rather than at bottom TODO check that every coordinate system
      // is the correct one
      if (left < right) {
         // Each pair is ordered so that left is at or left of right and top is at or above bottom.
         // For (50, 300, 150, 100) the box becomes left 50, top 100, right 150, bottom 300.
         getBoundingBox().left = left;
         getBoundingBox().right = right;
      } else {
         getBoundingBox().left = right;
         getBoundingBox().right = left;
      }


      if (top < bottom) {
         getBoundingBox().top = top;
         getBoundingBox().bottom = bottom;
      } else {
         getBoundingBox().top = bottom;
         getBoundingBox().bottom = top;
      }
   }

   /**
    * Set a new bounding box and offset it by a delta
    * 
    * @param boundingBox
    * @param dx
    * @param dy
    */
   public void setBoundingBoxAndOffset(RectF boundingBox, float dx, float dy) {
      // The same delta on opposite edges moves the box without resizing it.
      setBoundingBoxAndResize(boundingBox, dx, dy, dx, dy);
   }

   /**
    * Scales the bounding box while keeping its aspect ratio
    * 
    * @param boundingBox the view's bounding box converted to view coordinates
    * @param scale
    */
   public void setBoundingBoxAndResizeKeepAspect(RectF boundingBox, float scale) {
      int pageWidth = mPage.getScaledWidth();
      int pageHeight = mPage.getScaledHeight();

      // The old box is saved first, because setBBKeepMinSize falls back to it.
      mTmpBoundingBox.set(getBoundingBox());
      getBoundingBox().set(boundingBox);

      // Scaling keeps the top-left corner fixed. A 100x50 box at scale 1.2 becomes 120x60.
      float newW = getBoundingBox().width() * scale;
      float newH = getBoundingBox().height() * scale;

      getBoundingBox().right = getBoundingBox().left + newW;
      getBoundingBox().bottom = getBoundingBox().top + newH;

      // A negative scale would flip the box. This returns before the annotation's PDF box is
      // written.
      if (getBoundingBox().right < getBoundingBox().left || getBoundingBox().bottom < getBoundingBox().top) {
         // swap operation not allowed while keeping aspect ratio
         return;
      }

      // don't allow resizing outside page bounds
      if (getBoundingBox().right > pageWidth || getBoundingBox().bottom > pageHeight) {
         return;
      }


      setBBKeepMinSize(getBoundingBox());
   }

   /**
    * Sets a new bounding box by resizing it
    */
   public void setBoundingBoxAndResize(RectF boundingBox, float dl, float dt, float dr, float db) {
      int pageWidth = mPage.getScaledWidth();
      int pageHeight = mPage.getScaledHeight();

      mTmpBoundingBox.set(getBoundingBox());

      getBoundingBox().set(boundingBox);


      // set the bounding box after resize

      getBoundingBox().left += dl;
      // Each edge moves by its own delta, so one handle can drag a single edge or a corner.
      getBoundingBox().top += dt;
      getBoundingBox().right += dr;
      getBoundingBox().bottom += db;

      // It can happen that after resize the elements of the bbox will become negative
      // values.
      // normalize elements

      if (getBoundingBox().left > getBoundingBox().right) {
         float tmp = getBoundingBox().left;
         getBoundingBox().left = getBoundingBox().right;
         getBoundingBox().right = tmp;

         // The deltas are swapped together with the edges, so the checks below test the delta of
         // the edge that now lies on each side.
         tmp = dl;
         dl = dr;
         dr = tmp;
      }
      if (getBoundingBox().top > getBoundingBox().bottom) {
         float tmp = getBoundingBox().top;
         getBoundingBox().top = getBoundingBox().bottom;
         getBoundingBox().bottom = tmp;

         tmp = dt;
         dt = db;
         db = tmp;
      }

      // when swapping out of the page bounds from left clamp to left=0, right= old width
      // don't allow resizing outside page bounds
      if (dl != 0 && getBoundingBox().left < 0) {
         // An edge pushed past the page is pinned to that page edge, and the box keeps its
         // pre-resize size. With an old width of 80, left -5 gives 0..80; with a page width of
         // 600, right 610 gives 520..600.
         getBoundingBox().left = 0;
         getBoundingBox().right = mTmpBoundingBox.width();
      }
      if (dr != 0 && getBoundingBox().right > pageWidth) {
         getBoundingBox().left = pageWidth - mTmpBoundingBox.width();
         getBoundingBox().right = pageWidth;
      }
      if (dt != 0 && getBoundingBox().top < 0) {
         getBoundingBox().top = 0;
         getBoundingBox().bottom = mTmpBoundingBox.height();
      }
      if (db != 0 && getBoundingBox().bottom > pageHeight) {
         getBoundingBox().top = pageHeight - mTmpBoundingBox.height();
         getBoundingBox().bottom = pageHeight;
      }

      setBBKeepMinSize(getBoundingBox());
   }


   /**
    * After all other calculations applied to the bounding box, do some validation and correction to keep it to the allowed minimum size
    * 
    * @param rect
    */
   private void setBBKeepMinSize(RectF rect) {

      // The view box is mapped back to PDF space through the inverted view matrix. If the matrix
      // cannot be inverted, nothing is written to the annotation.
      PDFMatrix trans = makeTransformMatrix();
      PDFPoint pdfA = new PDFPoint(rect.left, rect.bottom);
      PDFPoint pdfB = new PDFPoint(rect.right, rect.top);

      if (trans != null && trans.invert()) {

         pdfA.convert(trans);
         pdfB.convert(trans);
         int rot = mPage.page().getRotation();
         PDFSize min = mAnnotation.getMinSize(rot);
         PDFRect oldPdfBox = mAnnotation.getBoundingBox(rot);
         float wPDF = Math.abs(pdfA.x - pdfB.x);
         float hPDF = Math.abs(pdfA.y - pdfB.y);
         // A dimension is restored to its old value only when it falls below the annotation's
         // minimum and also shrank. A box already under the minimum may still grow. The view edges
         // and the PDF corners are restored together so they stay in step.
         if (wPDF < min.width && wPDF < oldPdfBox.width()) {
            rect.left = mTmpBoundingBox.left;
            rect.right = mTmpBoundingBox.right;
            pdfA.x = oldPdfBox.left();
            pdfB.x = oldPdfBox.right();

         }

         if (hPDF < min.height && hPDF < oldPdfBox.height()) {
            rect.top = mTmpBoundingBox.top;
            rect.bottom = mTmpBoundingBox.bottom;
            pdfA.y = oldPdfBox.bottom();
            pdfB.y = oldPdfBox.top();

         }
         // The corrected corners are written to the annotation's PDF bounding box for the current
         // page rotation.
         mAnnotation.setBoundingBox(rot, pdfA, pdfB);
      }
   }

   public float getPadding() {
      return mPadding;
   }

   public void setPadding(float padding) {
      // The float is kept for drawing and offsets, while View padding gets it truncated: 10.7
      // becomes 10.
      mPadding = padding;
      int p = (int) padding;
      super.setPadding(p, p, p, p);
   }

   /**
    * Refreshes the edited annotation and optionally scrolls to the cursor.
    */
   public void refreshContentBitmap(boolean scrollToCursor) {
      // The re-render goes through the editor, which owns reloading the annotation.
      mEditor.refreshEdittedAnnotation();

      if (scrollToCursor) {
         mEditor.scrollToCursor();
      }


   }

   /**
    * Creates the text editor for this view, starting from the given selection.
    */
   public void createTextEditor(Selection selection, boolean editMode) {
      mTextEditor = new TextEditor();
      // The char mapping is applied before init so the new editor uses it from the start. Key
      // input is handled by the shared TextKeyListener instance.
      mTextEditor.setCharMapping(mCharMapping);
      mTextEditor.init(this, selection, TextKeyListener.getInstance(), editMode);
   }

   public void  setCharMapping(TextEditor.CharMapping charMapping) {
      // Stored so that an editor created later picks the mapping up too.
      mCharMapping = charMapping;
      if (mTextEditor != null)
         mTextEditor.setCharMapping(charMapping);
   }

   public String getTextContent() {
      Annotation annotation = getAnnotation();
      // A widget backed by a text form field reports the field's value. Every other annotation
      // reports its contents.
      if (annotation instanceof WidgetAnnotation) {
         PDFFormField field = ((WidgetAnnotation) annotation).getField();
         if (field instanceof PDFTextFormField)
            return ((PDFTextFormField) field).getValue();
         else
            return annotation.getContents();
      } else
         return annotation.getContents();

   }

   public boolean setTextContent(String text) {
      // Compares against the annotation's contents, not a form field value. A write and refresh
      // happen only when the text changed, and the result says whether they did.
      if (!getAnnotation().getContents().equals(text)) {
         // Use the editor here because we need to reload the annotation from disk
         // to update our annotation too.
         mEditor.setContents(text, false);
         refreshContentBitmap(true);
         return true;
      }
      return false;
   }

   public void onKeyboardShowing() {
      // Each link of the page, container and listener chain is checked, so the notice is silently
      // dropped when any of them is null.
      if (mEditor.getPage() != null && mEditor.getPage().container() != null
          && mEditor.getPage().container().getOnSateChangeListener() != null) {
         mEditor.getPage().container().getOnSateChangeListener().onSoftKeyboardShowing();
      }
   }

   public void onKeyboardShown() {
      if (mEditor.getPage() != null && mEditor.getPage().container() != null
          && mEditor.getPage().container().getOnSateChangeListener() != null) {
         mEditor.getPage().container().getOnSateChangeListener().onSoftKeyboardShown();
      }
   }

   public enum EBitmapRequestsState {
      /**
       * STARTED while a request runs, ABORTED when its fragment result should be discarded,
       * BITMAP_LOADED until the next draw settles it, COMPLETE when idle, FAILED after an error.
       */
      STARTED,
      ABORTED,
      BITMAP_LOADED,
      COMPLETE,
      FAILED
   }

}
