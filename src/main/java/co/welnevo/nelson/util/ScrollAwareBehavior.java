package co.welnevo.nelson.util;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * The (Context, AttributeSet) constructor lets CoordinatorLayout create this behaviour from a
 * layout attribute.
 */
public class ScrollAwareBehavior extends FloatingActionButton.Behavior {

    public ScrollAwareBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Accepts vertical scrolls, so that onNestedScroll below is called for them.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int axes) {
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL
                || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                               int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Only consumed vertical scroll is checked. The visibility tests keep hide() and show() from
        // being called again when the button is already in that state.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            // Content scrolled down while the FAB is visible, hide it. INVISIBLE rather than the
            // GONE hide() leaves, as CoordinatorLayout sends no nested scrolls to a GONE child.
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            // Content scrolled up while the FAB is hidden, show it
            child.show();
        }
    }
}
