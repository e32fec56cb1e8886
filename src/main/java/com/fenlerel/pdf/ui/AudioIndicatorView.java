/*
 * Draws a filled circle in the middle of the view whose radius follows the loudness of the latest
 * microphone sample from an AudioRecorder. On each onDraw the view reads that sample and maps its
 * magnitude linearly onto the span between the minimum radius and half the shorter side. It then
 * posts an invalidate 50 ms later, so the view keeps redrawing itself for as long as it is drawn.
 * A drop in loudness is eased by shrinking the radius by a seventh of the full radius per frame,
 * instead of jumping to the new size. setAudioRecorder must be called before the first draw,
 * because onDraw reads the recorder without a null check.
 */
package com.fenlerel.pdf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fenlerel.pdf.R;

public class AudioIndicatorView extends View {

    /**
     * 96 dp converted to pixels with the display metrics at construction; used for any side laid
     * out as wrap_content.
     */
    private final int SIZE_DIP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, getResources().getDisplayMetrics());
    // Delay in milliseconds between two redraws of the circle
    private final int REFRESH_RATE = 50;
    private final int FINE_REFRESH_RATE = 50;
    private AudioRecorder mRecorder;
    /**
     * Radius in pixels of the circle drawn last, not a raw amplitude; the shrinking animation
     * steps down from this value.
     */
    private float mLastAmplitude;
    private float mMinRadius;
    private Paint mCirclePaint;
    /**
     * Gap in pixels between the last and the new radius above which the circle shrinks gradually
     * instead of snapping to the new size.
     */
    private final int FINE_REFRESH_RATE_VARIATION = 15;
    /**
     * Sample magnitude, out of 32767, at which audio counts as detected; once it is reached,
     * mAudioDetected stays true, since nothing here resets it.
     */
    private final int AUDIO_DETECTION_MIN_AUDIO_INPUT = 200;
    private boolean mAudioDetected;

    public AudioIndicatorView(Context context) {
        super(context);
        init(null, 0);
    }

    public AudioIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AudioIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int color = typedValue.data;

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(color);
        mCirclePaint.setStrokeWidth(3);
    }

    public float getCurrentRadius() {
        return mLastAmplitude;
    }

    public float getMinRadius() {
        return mMinRadius;
    }

    public boolean isAudioDetected() {
        return mAudioDetected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        float fullRadius = Math.min(centerX, centerY);
        // Only the span between the minimum and the full radius moves with the sound. Example: a
        // 200 by 200 view with minimum radius 20 gives full radius 100 and animable radius 80, so
        // scale is 32767 / 80, about 409.6, and a sample of 8192 gives radius 8192 / 409.6 + 20 =
        // 40.
        float animable_radius = fullRadius - mMinRadius;

        float decreaseRadiusStep = -fullRadius / 7;
        short amplitude = mRecorder.getLastSample();
        float maxPositiveShort = Short.MAX_VALUE;
        float scale = maxPositiveShort / animable_radius;

        float radius = Math.abs(amplitude) / scale + mMinRadius;
        if (radius > fullRadius) {
            radius = (short) fullRadius;
        }

        if (Math.abs(amplitude) >= AUDIO_DETECTION_MIN_AUDIO_INPUT) {
            mAudioDetected = true;
        }

        // Example: a last radius of 80 and a new radius of 40 differ by 40, which is more than 15,
        // so 80 is drawn and the next frame starts from 80 - 100 / 7, about 65.7; once the gap is
        // 15 or less, the new radius is drawn directly.
        if (mLastAmplitude - radius > FINE_REFRESH_RATE_VARIATION) {//Animate decrease
            canvas.drawCircle(centerX, centerY, mLastAmplitude, mCirclePaint);
            mLastAmplitude += decreaseRadiusStep;
            postDelayed(new CircleAnimation(this), REFRESH_RATE);
        } else {
            canvas.drawCircle(centerX, centerY, radius, mCirclePaint);
            mLastAmplitude = radius;
            postDelayed(new CircleAnimation(this), REFRESH_RATE);
        }

    }

    private class CircleAnimation implements Runnable {

        private AudioIndicatorView view;

        public CircleAnimation(AudioIndicatorView v) {
            super();
            view = v;
        }

        public void run() {
            view.invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width;
        int height;

        // -2 and -1 are the layout parameter values for wrap_content and match_parent; any other
        // value is taken as an exact size in pixels.
        if (getLayoutParams().width == -2) {
            width = SIZE_DIP;
        } else if (getLayoutParams().width == -1 || getLayoutParams().width == -1) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            width = getLayoutParams().width;
        }

        if (getLayoutParams().height == -2) {
            height = SIZE_DIP;
        } else if (getLayoutParams().height == -1 || getLayoutParams().height == -1) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            height = getLayoutParams().height;
        }

        setMeasuredDimension(width | MeasureSpec.EXACTLY, height | MeasureSpec.EXACTLY);
    }

    public void setAudioRecorder(AudioRecorder recorder) {
        mRecorder = recorder;
    }

    public void setFillColor(int fillColor) {
        mCirclePaint.setColor(fillColor);
    }

    public void setMinRadius(float minRadius) {
        mMinRadius = minRadius;
    }


}
