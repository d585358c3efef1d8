/*
 * Tracks expanded (selected) and collapsed (deselected) items and edits the list model around
 * them. Selecting inserts children and extra items right after the item. Deselecting removes the
 * run of rows after it whose class is one of the selectable types. Each such call moves the item
 * between the two sets and re-reports it through model.update, and onBind then passes the
 * collapsed state to DeselectionListener holders. Set membership changes even when the item is
 * absent from the model.
 */
package co.welnevo.nelson.callback.selection;

import co.welnevo.nelson.callback.DeselectionListener;
import co.welnevo.nelson.list.ListModel;
import co.welnevo.nelson.viewholder.BaseViewHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectionTracker extends AbstractItemHandler {

    /**
     * Classes whose instances count as child rows; subclasses match too, through isAssignableFrom.
     */
    private final Class<?> [] selectableTypes;
    /**
     * Each public mutator adds the item to one set and removes it from the other, so no item sits
     * in both, while an item in neither is neither.
     */
    private final Set<Object> selected;
    private final Set<Object> deselected;

    public SelectionTracker(ListModel model, Class<?>... types) {
        super(model);
        this.selectableTypes = types;
        this.selected = new HashSet<>();
        this.deselected = new HashSet<>();
    }

    @Override
    public void onBind(Object item, int position, BaseViewHolder holder) {
        if(holder instanceof DeselectionListener) {
            ((DeselectionListener)holder).setDeselected(isDeselected(item));
        }
    }

    public void deselect(Object item) {
        int index = model.indexOf(item);
        if(index != -1) {
            index++;
            // Removal stops at the first non-matching row. With the item at 3, children at 4 and 5
            // and a header at 6, row 4 is removed twice, because removeAt shifts the header down
            // to 4 and ends the loop.
            while(index < model.size()) {
                if(isSelectableType(model.get(index))) {
                    model.removeAt(index);
                }
                else {
                    break;
                }
            }
        }
        selected.remove(item);
        deselected.add(item);
        model.update(item);
    }

    public void selectWithChildren(Object item, List<?> children) {
        int index = model.indexOf(item);
        if(index != -1) {
            model.insertAll(index+1, children);
        }
        selected.add(item);
        deselected.remove(item);
        model.update(item);
    }

    public void selectWithChildrenAndItems(Object item, List<?> children, Object... items) {
        int index = model.indexOf(item);
        if(index != -1) {
            index++;
            model.insertAll(index, children);
            // Extra items follow the children: with the item at 2 and 3 children, the children
            // fill 3 to 5 and the items start at 6.
            index += children.size();
            for (Object o : items) {
                model.insert(index++, o);
            }
        }
        selected.add(item);
        deselected.remove(item);
        model.update(item);
    }

    public void selectWithItems(Object item, Object... items) {
        int index = model.indexOf(item);
        if(index != -1) {
            index++;
            for (Object o : items) {
                model.insert(index++, o);
            }
        }
        selected.add(item);
        deselected.remove(item);
        model.update(item);
    }

    public boolean isSelected(Object item) {
        return selected.contains(item);
    }

    public boolean isDeselected(Object item) {
        return deselected.contains(item);
    }

    /**
     * Changes only the sets, with no model edit or change report.
     */
    public void markSelected(Object item) {
        selected.add(item);
        deselected.remove(item);
    }

    private boolean isSelectableType(Object item) {
        boolean isSelectable = false;
        for (Class<?> aClass : selectableTypes) {
            if(aClass.isAssignableFrom(item.getClass())) {
                isSelectable = true;
                break;
            }
        }
        return isSelectable;
    }

}
