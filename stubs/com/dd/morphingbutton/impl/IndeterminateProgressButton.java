package com.dd.morphingbutton.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.dd.morphingbutton.MorphingButton;

/**
 * Stand-in for IndeterminateProgressButton of Dmytro Danylyk's android-morphing-button
 * (com.dd.morphingbutton.impl), which no registry reached here serves. A MorphingButton that can
 * morph into a progress shape: once that morph has ended it spins an arc inside the shape, one
 * turn a second, in each of the given colours in turn, until the next morph. The spin is redrawn
 * by delayed invalidation rather than an endless animator, which would keep Robolectric's
 * idle() from returning.
 */
public class IndeterminateProgressButton extends MorphingButton {

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final Runnable startSpinning = new Runnable() {
        @Override
        public void run() {
            spin();
        }
    };

    private static final long TURN_MS = 1000;

    private int[] progressColors = new int[0];
    private boolean spinning;
    private long spinStart;

    public IndeterminateProgressButton(Context context) {
        super(context);
        init();
    }

    public IndeterminateProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndeterminateProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Morphs to a text-less shape of the given colour, corner radius and size over duration ms,
     * then shows the spinning progress in the given colours.
     */
    public void morphToProgress(int color, int progressCornerRadius, int width, int height,
                                int duration, int... colors) {
        morph(Params.create()
                .duration(duration)
                .cornerRadius(progressCornerRadius)
                .width(width)
                .height(height)
                .color(color)
                .colorPressed(color)
                .text(""));
        progressColors = colors != null ? colors : new int[0];
        postDelayed(startSpinning, Math.max(0, duration));
    }

    /**
     * Any morph ends the progress.
     */
    @Override
    public void morph(Params params) {
        stopSpinning();
        super.morph(params);
    }

    private void spin() {
        if (progressColors.length == 0) {
            return;
        }
        spinning = true;
        spinStart = SystemClock.uptimeMillis();
        invalidate();
    }

    private void stopSpinning() {
        removeCallbacks(startSpinning);
        if (spinning) {
            spinning = false;
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopSpinning();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!spinning) {
            return;
        }
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        arcPaint.setStrokeWidth(stroke);
        long elapsed = SystemClock.uptimeMillis() - spinStart;
        long turns = elapsed / TURN_MS;
        arcPaint.setColor(progressColors[(int) (turns % progressColors.length)]);
        float inset = stroke * 2;
        float left = (getWidth() - size) / 2f + inset;
        float top = (getHeight() - size) / 2f + inset;
        arcBounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        float angle = 360f * (elapsed % TURN_MS) / TURN_MS;
        canvas.drawArc(arcBounds, angle - 90f, 270f, false, arcPaint);
        postInvalidateDelayed(16);
    }
}
