/*
 * Toggles items of one type in a selected set when a Selectable holder reports its position.
 * onAttach registers this tracker as each such holder's position listener. After a toggle the same
 * object is set back at its row, so the model reports a change and onBind redraws the holder from
 * the set. Negative positions and rows of another type are ignored.
 */
package co.welnevo.nelson.callback.selection;

import co.welnevo.nelson.callback.Selectable;
import co.welnevo.nelson.list.ListModel;
import co.welnevo.nelson.viewholder.BaseViewHolder;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class TypedSelectionTracker<T> extends AbstractItemHandler implements Selectable.PositionListener {

    private final Class<T> type;
    private final boolean multiSelect;
    private final Set<T> selected;

    /**
     * Optional; while null, toggles are not reported.
     */
    private SelectionListener<T> listener;

    public TypedSelectionTracker(ListModel model, Class<T> type) {
        super(model);
        this.type = type;
        this.multiSelect = false;
        this.selected = new HashSet<>();
    }

    @Override
    public void onAttach(BaseViewHolder holder) {
        if(holder instanceof Selectable) {
            ((Selectable)holder).setPositionListener(this);
        }
    }

    @Override
    public void onBind(Object item, int position, BaseViewHolder holder) {
        if(holder instanceof Selectable) {
            ((Selectable)holder).setSelected(selected.contains(item));
        }
    }

    @Override
    public void onPositionChanged(int position) {
        if(position >= 0) {
            Object selectedItem = model.get(position);
            if(type.isAssignableFrom(selectedItem.getClass())) {
                T item = type.cast(selectedItem);
                if(!selected.contains(item)) {
                    selected.add(item);
                }
                else {
                    selected.remove(item);
                }
                // Re-sets the unchanged object only so the model fires a change for that row and
                // it rebinds.
                model.set(position, selectedItem);
                if(listener != null) {
                    listener.onSelectionChanged(selected);
                }
            }
        }
    }

    /**
     * Returns the tracker's own set, so later toggles show through it.
     */
    public Collection<T> getSelected() {
        return selected;
    }

    public void setListener(SelectionListener<T> listener) {
        this.listener = listener;
    }

    public interface SelectionListener<T> {
        void onSelectionChanged(Collection<T> selection);
    }
}
