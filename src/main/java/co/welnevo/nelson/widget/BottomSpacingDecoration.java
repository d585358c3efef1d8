package co.welnevo.nelson.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * An {@link android.support.v7.widget.RecyclerView.ItemDecoration} that adds spacing to the
 * bottom of the items
 */
public class BottomSpacingDecoration extends RecyclerView.ItemDecoration {

    /**
     * Every item, including the last, gets this gap in pixels below it. The other edges are left
     * at zero.
     */
    private final int bottomSpacing;

    public BottomSpacingDecoration(int bottomSpacing) {
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = bottomSpacing;
    }
}
