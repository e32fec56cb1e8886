package com.fenlerel.photoimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that the user pans with a drag or a fling and zooms with a pinch. Without a matrix of
 * its own the drawable is fitted to the view and centred; getImageMatrix() is then null. A new
 * drawable resets the view to that fitted state.
 */
public class TouchImageView extends ImageView {

	public interface ResetListener {
		void onReset();

		void onResetStarted();
	}

	/**
	 * Largest zoom, as a multiple of the fitted scale.
	 */
	private static final float MAX_ZOOM = 8f;

	private Matrix userMatrix;
	private ResetListener resetListener;
	private boolean isCurrentlyVisible = true;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private final FlingScroller flingScroller = new FlingScroller();
	private long flingStartTime = -1;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// onDown must return true for the detector to report scrolls and flings; a new
				// touch also stops a running fling.
				flingStartTime = -1;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// No panning while a pinch runs; the pinch moves the picture about its focus.
				if (!scaleDetector.isInProgress())
					translate(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startFling((int) velocityX, (int) velocityY);
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setResetListener(ResetListener listener) {
		resetListener = listener;
	}

	/**
	 * A view that is not currently visible draws nothing, e.g. while its owner prepares the
	 * matrix for a picture that is still loading.
	 */
	public void setIsCurrentlyVisible(boolean visible) {
		isCurrentlyVisible = visible;
		invalidate();
	}

	public int getDrawableIntrinsicWidth() {
		Drawable drawable = getDrawable();
		return drawable == null ? 0 : drawable.getIntrinsicWidth();
	}

	public int getDrawableIntrinsicHeight() {
		Drawable drawable = getDrawable();
		return drawable == null ? 0 : drawable.getIntrinsicHeight();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (scaleDetector == null)
			return; // called by ImageView's constructor, before this view is set up
		// The listener hears before and after the matrix is cleared.
		if (resetListener != null)
			resetListener.onResetStarted();
		userMatrix = null;
		flingStartTime = -1;
		applyMatrix();
		if (resetListener != null)
			resetListener.onReset();
	}

	/**
	 * The view's own matrix, or null while the drawable is simply fitted to the view.
	 */
	@Override
	public Matrix getImageMatrix() {
		// Not a copy: changes made to it take effect at the next applyMatrix.
		return userMatrix;
	}

	/**
	 * null returns to the fitted state. The matrix is kept within the view's bounds.
	 */
	@Override
	public void setImageMatrix(Matrix matrix) {
		// A copy, so later changes to the caller's matrix do not reach the view.
		userMatrix = matrix == null ? null : new Matrix(matrix);
		if (matrix == null)
			flingStartTime = -1;
		applyMatrix();
	}

	/**
	 * Negative directions ask whether the picture can move right to show more of its left side,
	 * positive ones whether it can move left.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (getDrawable() == null)
			return false;
		RectF shown = shownRect(currentMatrix());
		// Half a pixel of slack keeps float error from reporting a fitting picture as scrollable.
		return direction < 0 ? shown.left < -0.5f : shown.right > getWidth() + 0.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a drawable, touches are left to the parents.
		if (getDrawable() == null)
			return false;
		// The scale detector runs first so isInProgress is current when onScroll asks.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyMatrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isCurrentlyVisible)
			super.onDraw(canvas);
	}

	@Override
	public void computeScroll() {
		// A fling runs only with a user matrix: startFling needs one, and clearing the matrix also
		// clears flingStartTime.
		if (flingStartTime < 0)
			return;
		// Fraction of the fling's duration; the max avoids dividing by zero.
		float t = (SystemClock.uptimeMillis() - flingStartTime) / (float) Math.max(1, flingScroller.getDuration());
		flingScroller.update(t);
		float[] values = new float[9];
		userMatrix.getValues(values);
		// Moves by the gap between the scroller's position and the current translation, which
		// applyMatrix may have clamped.
		translate(flingScroller.getCurrentX() - values[Matrix.MTRANS_X], flingScroller.getCurrentY() - values[Matrix.MTRANS_Y]);
		if (t >= 1)
			flingStartTime = -1;
		else
			postInvalidateOnAnimation();
	}

	private Matrix fitMatrix() {
		Matrix fit = new Matrix();
		int dw = getDrawableIntrinsicWidth();
		int dh = getDrawableIntrinsicHeight();
		// Identity while the drawable or the view has no size.
		if (dw > 0 && dh > 0 && getWidth() > 0 && getHeight() > 0)
			fit.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		return fit;
	}

	private Matrix currentMatrix() {
		return userMatrix != null ? userMatrix : fitMatrix();
	}

	private RectF shownRect(Matrix matrix) {
		RectF rect = new RectF(0, 0, getDrawableIntrinsicWidth(), getDrawableIntrinsicHeight());
		matrix.mapRect(rect);
		return rect;
	}

	private void translate(float dx, float dy) {
		if (userMatrix == null)
			userMatrix = fitMatrix();
		userMatrix.postTranslate(dx, dy);
		applyMatrix();
	}

	/**
	 * Scales about the focus, between the fitted scale and MAX_ZOOM times it.
	 */
	private void zoom(float factor, float focusX, float focusY) {
		if (userMatrix == null)
			userMatrix = fitMatrix();
		// mapRadius(1) is the scale of a matrix with no skew or uneven scale. With a fit scale of
		// 0.5 the limit is 4; at 3.5 a factor of 1.5 gives 5.25, clamped to 4, a post scale of
		// 4/3.5.
		float fitScale = fitMatrix().mapRadius(1f);
		float scale = userMatrix.mapRadius(1f);
		float newScale = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * factor));
		userMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
		applyMatrix();
	}

	private void startFling(int velocityX, int velocityY) {
		// The fitted picture never flings.
		if (userMatrix == null || (velocityX == 0 && velocityY == 0))
			return;
		RectF shown = shownRect(userMatrix);
		float[] values = new float[9];
		userMatrix.getValues(values);
		int x = Math.round(values[Matrix.MTRANS_X]);
		int y = Math.round(values[Matrix.MTRANS_Y]);
		// The translation may run from where the picture's right (bottom) edge meets the view's
		// to where its left (top) edge does.
		int minX = Math.round(x + Math.min(0, getWidth() - shown.right));
		int maxX = Math.round(x + Math.max(0, -shown.left));
		int minY = Math.round(y + Math.min(0, getHeight() - shown.bottom));
		int maxY = Math.round(y + Math.max(0, -shown.top));
		// A view 1000 wide showing the picture from -200 to 1400 at x -200 gives minX -600 and
		// maxX 0.
		flingScroller.start(x, y, velocityX, velocityY, minX, maxX, minY, maxY);
		flingStartTime = SystemClock.uptimeMillis();
		postInvalidateOnAnimation();
	}

	/**
	 * Keeps a user matrix within bounds: a picture smaller than the view is centred on that axis,
	 * a larger one leaves no gap at its edges. Then hands the matrix to ImageView.
	 */
	private void applyMatrix() {
		// With a user matrix, matrix is that same object, so the corrections below reach what
		// ImageView gets.
		Matrix matrix = currentMatrix();
		if (userMatrix != null && getDrawable() != null && getWidth() > 0 && getHeight() > 0) {
			float fitScale = fitMatrix().mapRadius(1f);
			float scale = userMatrix.mapRadius(1f);
			// A picture zoomed below the fit scale is brought back to it about the view's centre.
			if (scale < fitScale)
				userMatrix.postScale(fitScale / scale, fitScale / scale, getWidth() / 2f, getHeight() / 2f);
			RectF shown = shownRect(userMatrix);
			userMatrix.postTranslate(correction(shown.left, shown.right, getWidth()), correction(shown.top, shown.bottom, getHeight()));
		}
		super.setImageMatrix(matrix);
		invalidate();
	}

	private static float correction(float start, float end, int size) {
		// A picture 600 wide in a 1000 view starting at 100 moves 100, to start at 200. A wider
		// one starting at 50 moves -50; one ending at 900 moves 100.
		if (end - start <= size)
			return (size - (end - start)) / 2f - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
