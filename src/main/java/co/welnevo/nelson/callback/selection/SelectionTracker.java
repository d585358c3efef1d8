package co.welnevo.nelson.callback.selection;

import co.welnevo.nelson.callback.DeselectionListener;
import co.welnevo.nelson.list.ListModel;
import co.welnevo.nelson.viewholder.BaseViewHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps selected and deselected items apart; selectableTypes decides which rows after an item
 * count as its expanded children.
 */
public class SelectionTracker extends AbstractItemHandler {

    private final Class<?> [] selectableTypes;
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
        int indexOf = model.indexOf(item);
        if(indexOf != -1) {
            indexOf++;
            // The index is not advanced after a removal because later rows shift down into it. The
            // loop stops at the first row of another type.
            while(indexOf < model.size()) {
                if(isSelectableType(model.get(indexOf))) {
                    model.removeAt(indexOf);
                }
                else {
                    break;
                }
            }
        }
        // State changes even when the item is not in the model.
        selected.remove(item);
        deselected.add(item);
        model.update(item);
    }

    /**
     * Children go directly after the item. If the item is absent, nothing is inserted, but it is
     * still marked selected.
     */
    public void selectWithChildren(Object item, List<?> children) {
        int indexOf = model.indexOf(item);
        if(indexOf != -1) {
            model.insertAll(indexOf+1, children);
        }
        selected.add(item);
        deselected.remove(item);
        model.update(item);
    }

    public void selectWithChildrenAndItems(Object item, List<?> children, Object... items) {
        int indexOf = model.indexOf(item);
        if(indexOf != -1) {
            indexOf++;
            model.insertAll(indexOf, children);
            // Extra items follow the children. With the item at 3 and 2 children, the children sit
            // at 4 and 5 and the items start at 6.
            indexOf += children.size();
            for (Object o : items) {
                model.insert(indexOf++, o);
            }
        }
        selected.add(item);
        deselected.remove(item);
        model.update(item);
    }

    public void selectWithItems(Object item, Object... items) {
        int indexOf = model.indexOf(item);
        if(indexOf != -1) {
            indexOf++;
            for (Object o : items) {
                model.insert(indexOf++, o);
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
     * Changes state only; the model is neither modified nor notified.
     */
    public void markSelected(Object item) {
        selected.add(item);
        deselected.remove(item);
    }

    private boolean isSelectableType(Object item) {
        boolean isSelectable = false;
        for (Class<?> aClass : selectableTypes) {
            // Subclasses of a registered type also match.
            if(aClass.isAssignableFrom(item.getClass())) {
                isSelectable = true;
                break;
            }
        }
        return isSelectable;
    }

}
