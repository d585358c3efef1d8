package com.jawnnypoo.physicslayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for PhysicsFrameLayout of John Carlson's PhysicsLayout (com.jawnnypoo.physicslayout),
 * which no registry reached here serves: a FrameLayout whose children, once laid out, move under
 * the {@link Physics} it holds.
 */
public class PhysicsFrameLayout extends FrameLayout {

    private Physics physics;

    public PhysicsFrameLayout(Context context) {
        super(context);
        physics = new Physics(this);
    }

    public PhysicsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attrs reach FrameLayout only; Physics is built without them, so the library's physics
        // attributes on this layout have no effect.
        physics = new Physics(this);
    }

    public PhysicsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        physics = new Physics(this);
    }

    public Physics getPhysics() {
        return physics;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        physics.onLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return physics.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return physics.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
