/*
 * RecyclerView that shows a separate empty-state view while its adapter has no items and hides it
 * otherwise. An observer on the current adapter calls updateEmptyView on full changes, inserts and
 * removes. setAdapter moves that observer from the old adapter to the new one, and setEmptyView
 * applies the state at once.
 */
package co.welnevo.nelson.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class EmptyRecyclerView extends RecyclerView {
    /**
     * Lives elsewhere in the layout; this class only switches its visibility between VISIBLE and
     * GONE.
     */
    View emptyView;

  /**
   * Moves and item-range content changes are not observed, as they leave the item count unchanged.
   */
  final AdapterDataObserver adapterObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyView();
        }
    };

        public EmptyRecyclerView(Context context) {
             super(context);
         }

        public EmptyRecyclerView(Context context, AttributeSet attrs) {
         super(context, attrs);
        }

        public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
         super(context, attrs, defStyle);
        }

        void updateEmptyView() {

         // With no empty view or no adapter, nothing is changed.
         if (emptyView != null && getAdapter() != null) {
                // Example: after the last item is removed the count is 0, so the empty view
                // becomes VISIBLE.
                final boolean emptyViewVisible = getAdapter().getItemCount() <= 0;
                emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            }

        }

        @Override
        public void setAdapter(Adapter adapter) {
         final Adapter oldAdapter = getAdapter();
            // Unregistering keeps a replaced adapter from still toggling this view's empty view.
            if (oldAdapter != null) {
                oldAdapter.unregisterAdapterDataObserver(adapterObserver);
            }
            super.setAdapter(adapter);
            if (adapter != null) {
                adapter.registerAdapterDataObserver(adapterObserver);
            }
            // Applies the state at once, since setting an adapter fires none of the observed
            // callbacks here.
            updateEmptyView();
        }

        public void setEmptyView(View emptyView) {
         this.emptyView = emptyView;
            updateEmptyView();
        }
}
