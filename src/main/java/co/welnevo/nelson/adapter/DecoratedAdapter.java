/*
 * Adapts a ListModel to RecyclerView. The adapter registers itself as the model's listener, so
 * each change the model reports becomes the matching notifyItem call. Subclasses create the
 * holders. Optional decorators, of type AbstractItemHandler, run onAttach once when a holder is
 * created, and onBind on each bind after holder.bind, in array order. Without an explicit model,
 * the adapter starts with an empty ArrayListModel.
 */
package co.welnevo.nelson.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import co.welnevo.nelson.callback.selection.AbstractItemHandler;
import co.welnevo.nelson.list.ArrayListModel;
import co.welnevo.nelson.list.ListModel;
import co.welnevo.nelson.viewholder.BaseViewHolder;

public abstract class DecoratedAdapter extends RecyclerView.Adapter implements ListChangeCallback {

    protected ListModel dataSource;
    /**
     * Null until setDecorators is called. Holders created before then never receive onAttach.
     */
    private AbstractItemHandler[] decorators;

    public DecoratedAdapter() {
        dataSource = new ArrayListModel();
        dataSource.setListener(this);
    }

    public DecoratedAdapter(ListModel dataSource) {
        // Registers this adapter as the listener of the given model, just as the default
        // constructor does for its own ArrayListModel.
        setDataSource(dataSource);
    }

    public void setDecorators(AbstractItemHandler... decorations) {
        decorators = decorations;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
        return createHolder(viewGroup, itemType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {

        bindViewHolder((BaseViewHolder) viewHolder, index);
    }

    public void bindViewHolder(BaseViewHolder holder, final int index) {
        Object itemData = dataSource.get(index);
        // The holder binds its own data first, so decorators can adjust what it has already shown.
        holder.bind(itemData);
        if (decorators != null) {
            for (AbstractItemHandler decoration : decorators) {
                decoration.onBind(itemData, index, holder);
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataSource.size();
    }

    public void setDataSource(ListModel dataSource) {
        this.dataSource = dataSource;
        // Replacing the model does not call notifyDataSetChanged, so rows already shown stay until
        // the new model reports a change.
        dataSource.setListener(this);
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = createItemViewHolder(parent, viewType);
        if (decorators != null) {
            for (AbstractItemHandler decoration : decorators) {
                decoration.onAttach(holder);
            }
        }
        return holder;
    }

    protected abstract BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    /**
     * The list models report changes under these names; each maps to the adapter notification
     * the models mean by it.
     */
    @Override
    public void clear() {
        // A clear carries no positions, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    @Override
    public void onRemoved(int position) {
        notifyItemRemoved(position);
    }

    @Override
    public void onInserted(int position) {
        notifyItemInserted(position);
    }

    @Override
    public void onRangeRemoved(int position, int count) {
        notifyItemRangeRemoved(position, count);
    }

    @Override
    public void onChanged(int position) {
        notifyItemChanged(position);
    }

    @Override
    public void onRangeInserted(int position, int count) {
        notifyItemRangeInserted(position, count);
    }

    @Override
    public void onRangeChanged(int position, int count) {
        notifyItemRangeChanged(position, count);
    }
}
