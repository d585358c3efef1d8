/*
 * A TextView that reads optional drawableWidth, drawableHeight and drawableTint attributes, then
 * tints its compound drawables and rescales them while keeping their aspect ratio. Every
 * constructor reads the attributes and applies them to the drawables the XML set. Setting a new
 * tint colour, or new resource drawables through setCompoundDrawablesWithIntrinsicBounds, applies
 * them again. A width takes precedence over a height when both are given.
 */
package co.welnevo.nelson.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import co.welnevo.nelson.R;

/**
 * A {@link TextView} that allows developers to specify a size for the drawables
 */

public class TextViewDrawableSizeable extends TextView {

    private int drawableWidth;
    private int drawableHeight;
    private int tintColor;

    public TextViewDrawableSizeable(Context context) {
        super(context);
        readAttributes(context, null, 0, 0);
    }

    public TextViewDrawableSizeable(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0, 0);
    }

    public TextViewDrawableSizeable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TextViewDrawableSizeable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewDrawableSizeable, defStyleAttr,
                defStyleRes);

        try {
            // Read by the R.styleable.TextViewDrawableSizeable index constants.
            drawableWidth = a.getDimensionPixelSize(R.styleable.TextViewDrawableSizeable_drawableWidth, -1);
            drawableHeight = a.getDimensionPixelSize(R.styleable.TextViewDrawableSizeable_drawableHeight, -1);
            tintColor = a.getColor(R.styleable.TextViewDrawableSizeable_drawableTint, -1);
        } finally {
            // recycle returns the TypedArray to the framework for reuse, and the finally block
            // does this even if a read throws.
            a.recycle();
        }

        applyDrawables();
    }

    private void applyDrawables() {
        Drawable[] drawables = getCompoundDrawables();

        Drawable drawable;
        Rect bounds;
        float aspectRatio;
        float w;
        float h;

        for(int i=0; i<drawables.length; i++) {
            drawable = drawables[i];

            if (null != drawable) {
                if (-1 != tintColor) {
                    // mutate gives this drawable its own state, so the colour filter doesn't tint
                    // other drawables loaded from the same resource.
                    drawable = drawable.mutate();
                    drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    drawables[i] = drawable;
                }

                if (0 < drawableWidth || 0 < drawableHeight) {
                    // A copy, so setBounds sees the change and the drawable takes its new size.
                    bounds = drawable.copyBounds();
                    // The height-to-width ratio of the current bounds lets one given side fix the
                    // other.
                    aspectRatio = ((float) bounds.height()) / bounds.width();
                    w = bounds.width();
                    h = bounds.height();

                    if (0 < drawableWidth) {
                        w = drawableWidth;
                        // For example, 48×24 bounds give a ratio of 0.5. A drawableWidth of 32
                        // yields 32×16, while a drawableHeight of 12 alone would yield 24×12.
                        h = drawableWidth * aspectRatio;
                    } else if (0 < drawableHeight) {
                        h = drawableHeight;
                        w = drawableHeight / aspectRatio;
                    }

                    bounds.right = bounds.left + Math.round(w);
                    bounds.bottom = bounds.top + Math.round(h);
                    drawable.setBounds(bounds);
                }
            }
        }

        // All four drawables go back in left, top, right, bottom order, and setCompoundDrawables
        // keeps the bounds just set on them.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    public void setDrawableTintColor(int tintColor) {
        this.tintColor = tintColor;
        applyDrawables();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        // The super call resets each drawable to its intrinsic size, so sizing and tint are
        // applied again afterwards.
        applyDrawables();
    }
}
