package com.dd.morphingbutton;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Stand-in for MorphingButton of Dmytro Danylyk's android-morphing-button (com.dd.morphingbutton),
 * which no registry reached here serves. A Button whose shape morphs: {@link #morph(Params)}
 * animates its size, corner radius and colour to those of the Params over their duration and
 * shows their text, or their icon centred in place of text. A size given as a layout constant
 * (MATCH_PARENT, WRAP_CONTENT) is set when the morph ends.
 */
public class MorphingButton extends Button {

    private final GradientDrawable normalShape = new GradientDrawable();
    private final GradientDrawable pressedShape = new GradientDrawable();

    private ValueAnimator animator;
    private Drawable icon;
    private int color;
    private float cornerRadius;
    private boolean shaped;

    public MorphingButton(Context context) {
        super(context);
    }

    public MorphingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MorphingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Morphs to the params; a morph under way is stopped where it is and this one starts from
     * there. Duration 0 applies them at once.
     */
    public void morph(final Params params) {
        if (animator != null) {
            animator.cancel();
        }
        if (!shaped) {
            // The first morph replaces the background from the layout with the morphing shape.
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, pressedShape);
            background.addState(new int[]{}, normalShape);
            setBackground(background);
            color = params.color;
            cornerRadius = params.cornerRadius;
            shaped = true;
        }
        if (params.icon != 0) {
            icon = ContextCompat.getDrawable(getContext(), params.icon);
            setText("");
        } else if (params.text != null) {
            icon = null;
            setText(params.text);
        }
        pressedShape.setColor(params.colorPressed);

        final int fromColor = color;
        final float fromRadius = cornerRadius;
        final int fromWidth = getWidth();
        final int fromHeight = getHeight();
        final ArgbEvaluator colors = new ArgbEvaluator();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, params.duration));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                color = (Integer) colors.evaluate(fraction, fromColor, params.color);
                cornerRadius = fromRadius + (params.cornerRadius - fromRadius) * fraction;
                normalShape.setColor(color);
                normalShape.setCornerRadius(cornerRadius);
                pressedShape.setCornerRadius(cornerRadius);
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                if (layoutParams != null && fraction < 1f) {
                    if (params.width > 0 && fromWidth > 0) {
                        layoutParams.width = Math.round(fromWidth + (params.width - fromWidth) * fraction);
                    }
                    if (params.height > 0 && fromHeight > 0) {
                        layoutParams.height = Math.round(fromHeight + (params.height - fromHeight) * fraction);
                    }
                    setLayoutParams(layoutParams);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                if (!cancelled && layoutParams != null) {
                    layoutParams.width = params.width;
                    layoutParams.height = params.height;
                    setLayoutParams(layoutParams);
                }
            }
        });
        animator.start();
        if (params.duration <= 0) {
            animator.end();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (icon != null) {
            int width = icon.getIntrinsicWidth();
            int height = icon.getIntrinsicHeight();
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            icon.setBounds(left, top, left + width, top + height);
            icon.draw(canvas);
        }
    }

    /**
     * The shape, colours and content to morph to, built by chained setters from
     * {@link #create()}.
     */
    public static class Params {

        private int cornerRadius;
        private int width;
        private int height;
        private int color;
        private int colorPressed;
        private int duration;
        private int icon;
        private String text;

        private Params() {
        }

        public static Params create() {
            return new Params();
        }

        public Params cornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        /**
         * Pixels, or a ViewGroup.LayoutParams constant.
         */
        public Params width(int width) {
            this.width = width;
            return this;
        }

        /**
         * Pixels, or a ViewGroup.LayoutParams constant.
         */
        public Params height(int height) {
            this.height = height;
            return this;
        }

        public Params color(int color) {
            this.color = color;
            return this;
        }

        public Params colorPressed(int colorPressed) {
            this.colorPressed = colorPressed;
            return this;
        }

        /**
         * Milliseconds.
         */
        public Params duration(int duration) {
            this.duration = duration;
            return this;
        }

        /**
         * A drawable resource shown centred instead of text.
         */
        public Params icon(int icon) {
            this.icon = icon;
            return this;
        }

        public Params text(String text) {
            this.text = text;
            return this;
        }
    }
}
