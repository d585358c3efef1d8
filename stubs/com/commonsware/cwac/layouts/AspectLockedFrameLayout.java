package com.commonsware.cwac.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for AspectLockedFrameLayout of CommonsWare's cwac-layouts
 * (com.commonsware.cwac.layouts), which no registry reached here serves. A FrameLayout whose
 * content area (inside the padding) keeps the width-to-height ratio given to setAspectRatio, as
 * large as the space it is offered allows; with no ratio set it measures as a FrameLayout.
 */
public class AspectLockedFrameLayout extends FrameLayout {

    private double aspectRatio = 0.0;

    public AspectLockedFrameLayout(Context context) {
        super(context);
    }

    public AspectLockedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectLockedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Width divided by height; 0 or less unlocks the ratio. Takes effect at the next layout.
     */
    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio <= 0.0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        boolean widthKnown = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        boolean heightKnown = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
        int height = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);

        if (!widthKnown && !heightKnown) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        } else if (!heightKnown) {
            height = (int) Math.round(width / aspectRatio);
        } else if (!widthKnown) {
            width = (int) Math.round(height * aspectRatio);
        } else if (width > height * aspectRatio) {
            width = (int) Math.round(height * aspectRatio);
        } else {
            height = (int) Math.round(width / aspectRatio);
        }
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY));
    }
}
