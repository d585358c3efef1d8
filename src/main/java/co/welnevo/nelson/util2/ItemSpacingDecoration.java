package co.welnevo.nelson.util2;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public ItemSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int itemCount = state.getItemCount();
        int position = parent.getChildAdapterPosition(view);

        // The itemCount check keeps a position of -1 from matching when the list is empty; only
        // the last item gets bottom spacing.
        if (itemCount > 0 && position == itemCount - 1) {
            // bottom of last item
            outRect.set(0, 0, 0, spacing);
        } else {
            // Every other item gets zero offsets, so no gap builds up between items.
            outRect.set(0, 0, 0, 0);
        }
    }
}
