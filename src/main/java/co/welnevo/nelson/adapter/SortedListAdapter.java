/*
 * Holds a RecyclerView's rows in a support SortedList, ordered by the items' compareTo. The list's
 * callback turns each insert, removal, change and move into the matching RecyclerView
 * notification. Because of that, add, addAll, remove and replaceAll update the view without any
 * explicit notify call. Subclasses supply the holder through onCreateHolder, and each row inflates
 * the single layout passed to the constructor unless inflateItemView is overridden. Both item
 * identity and content sameness use equals.
 */
package co.welnevo.nelson.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class SortedListAdapter<VH extends BaseViewHolder, T extends Comparable<T>> extends RecyclerView.Adapter<VH> {

    private final android.support.v7.util.SortedList<T> items;
    /**
     * Every SortedList change is sent to the adapter from this callback, so edits must go through
     * the items list and not around it.
     */
    private final android.support.v7.util.SortedList.Callback<T> sortedListCallback = new android.support.v7.util.SortedList.Callback<T>() {
        @Override
        public boolean areItemsTheSame(T item1, T item2) {
            return isSameItem(item1, item2);
        }

        @Override
        public boolean areContentsTheSame(T item1, T item2) {
            return isSameContent(item1, item2);
        }

        @Override
        public int compare(T item1, T item2) {
            return compareItems(item1, item2);
        }

        public int compareItems(T item1, T item2) {
            // Sorting depends only on T's natural order. Items that compare equal but are not
            // equals can both stay in the list.
            return item1.compareTo(item2);
        }

        @Override
        public void onInserted(int index, int count) {
            SortedListAdapter.this.notifyItemRangeInserted(index, count);
        }

        @Override
        public void onRemoved(int index, int count) {
            SortedListAdapter.this.notifyItemRangeRemoved(index, count);
        }

        @Override
        public void onChanged(int index, int count) {
            SortedListAdapter.this.notifyItemRangeChanged(index, count);
        }

        @Override
        public void onMoved(int fromIndex, int toIndex) {
            SortedListAdapter.this.notifyItemMoved(fromIndex, toIndex);
        }

        public boolean isSameItem(T item1, T item2) {
            return item1.equals(item2);
        }

        public boolean isSameContent(T item1, T item2) {
            // Because equals also decides identity, an item matched as the same is always reported
            // as unchanged, and no change redraw is triggered for it.
            return item1.equals(item2);
        }
    };
    private final int layoutRes;

    public SortedListAdapter(Class<T> itemType, int layoutRes) {
        this.layoutRes = layoutRes;
        // SortedList uses the item class to create its backing array.
        items = new android.support.v7.util.SortedList<>(itemType, sortedListCallback);
    }

    abstract public VH onCreateHolder(View rootView);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateHolder(inflateItemView(parent, viewType, LayoutInflater.from(parent.getContext())));
    }

    protected View inflateItemView(ViewGroup parent, int viewType, LayoutInflater inflater) {
        return inflater.inflate(layoutRes, parent, false);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Positions follow sorted order, not the order in which items were added.
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void add(T item) {
        items.add(item);
    }

    public void addAll(List<T> items) {
        this.items.addAll(items);
    }

    public T get(int position) {
        return items.get(position);
    }

    public List<T> getAll() {
        // Copies the items into a new list, so later changes to the adapter do not alter the
        // returned list.
        int count = items.size();
        List<T> itemsList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            itemsList.add(items.get(i));
        }
        return itemsList;
    }

    public void remove(T item) {
        items.remove(item);
    }

    public void replaceAll(T[] items) {
        // Clearing and then adding notifies the removal of all rows and then the insertion of all
        // rows, so every row is rebound even if most items stayed.
        this.items.clear();
        this.items.addAll(items);
    }

    public void replaceAll(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
    }

}
