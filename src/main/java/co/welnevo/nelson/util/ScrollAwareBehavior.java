package co.welnevo.nelson.util;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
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

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                               int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Only consumed vertical scroll is checked. The visibility tests keep b() and a() from
        // being called again when the button is already in that state.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            // Content scrolled down while the FAB is visible, hide it
            child.b();
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            // Content scrolled up while the FAB is hidden, show it
            child.a();
        }
    }
}
