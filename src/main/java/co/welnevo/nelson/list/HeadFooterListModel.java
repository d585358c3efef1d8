/*
 * Lays rows out as head at 0, the items at 1 to n, the footer at n+1, then the trailing objects.
 * Head and footer are the identifiers given at construction and are counted in size even when both
 * lists are empty. GroupKeyProvider routes objects in add: a key equal to head goes to items and
 * one equal to footer goes to trailing. Without a provider, objects go to items. Each insertion is
 * reported at the row computed from the current list sizes. The grouped setters throw.
 */
package co.welnevo.nelson.list;

import co.welnevo.nelson.adapter.ListChangeCallback;
import co.welnevo.nelson.model.data.Identifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Deprecated
public class HeadFooterListModel implements GroupedModel {

    private ListChangeCallback listener;
    private Object head;
    private Object footer;
    /**
     * May be null, in which case add places every object in items.
     */
    private final GroupKeyProvider keyProvider;
    private final List<Object> items;
    /**
     * Rows after the footer, at offset items.size() + 2.
     */
    private final List<Object> trailing;

    public HeadFooterListModel(Identifier headId, Identifier footerId, GroupKeyProvider keyProvider) {
        this.keyProvider = keyProvider;
        this.items = new ArrayList<>();
        this.trailing = new ArrayList<>();
        this.head = headId;
        this.footer = footerId;
    }

    @Override
    public void add(Object object) {
        Object key = keyProvider != null ? keyProvider.getGroupKey(object) : null;
        if(key != null) {
            addToSection(key, object);
        }
        else {
            items.add(object);
            // The row is the new item's index plus one for the head, so the third item is reported
            // at row 3.
            listener.onInserted(items.size());
        }
    }

    @Override
    public void insert(int index, Object object) {
        // The index is ignored and objects append to their section. Keys other than head go to
        // trailing, and null keys are dropped. Without a provider, objects go to head, as in add.
        Object key = keyProvider != null ? keyProvider.getGroupKey(object) : head;
        if(key != null) {
            if(key.equals(head)) {
                items.add(object);
                int renderIndex = items.size();
                listener.onInserted(renderIndex);
            }
            else {
                trailing.add(object);
                // With 2 items and trailing grown to 3, this reports 2 + 3 + 1 = 6: head 0, items
                // 1 and 2, footer 3, trailing 4 to 6.
                int renderIndex = items.size() + trailing.size() + 1;
                listener.onInserted(renderIndex);
            }
        }
    }

    @Override
    public void addArray(Object[] array) {
        for (Object o : array) {
            add(o);
        }
    }

    @Override
    public void addAll(Collection<?> objects) {
        for (Object o : objects) {
            add(o);
        }
    }

    @Override
    public void insertAll(int index, Collection<?> objects) {
        for (Object o : objects) {
            // The index is passed along but insert ignores it.
            insert(index++, o);
        }
    }

    @Override
    public Object get(int position) {
        // Any position past the footer maps into trailing: with 2 items, position 4 reads trailing
        // index 0.
        if(position == 0) {
            return head;
        }
        else if(position > 0 && position <= items.size()) {
            return items.get(position - 1);
        }
        else if(position == items.size() + 1) {
            return footer;
        }
        return trailing.get(position - items.size() - 2);
    }

    @Override
    public int indexOf(Object object) {
        int index = -1;
        // The object must be non-null, since equals is called on it.
        if(object.equals(head)) {
            index = 0;
        }
        else if(object.equals(footer)) {
            index = items.size() + 1;
        }
        else {
            index = items.indexOf(object);
            if(index != -1) {
                index += 1;
            }
            else {
                index = trailing.indexOf(object);
                if(index != -1) {
                    index += items.size() + 2;
                }
            }
        }
        return index;
    }

    @Override
    public int size() {
        return 2 + items.size() + trailing.size();
    }

    @Override
    public void update(Object object) {
        // Items are searched before trailing, so an object held in both updates only its items
        // copy.
        int loc = items.indexOf(object);
        if(loc != -1) {
            items.set(loc, object);
            listener.onChanged(loc+1);
        }
        else {
            loc = trailing.indexOf(object);
            if(loc != -1) {
                trailing.set(loc, object);
                listener.onChanged(loc+2+items.size());
            }
        }
    }

    @Override
    public void remove(Object object) {
        int loc = items.indexOf(object);
        if(loc != -1) {
            items.remove(loc);
            listener.onRemoved(loc+1);
        }
        else {
            loc = trailing.indexOf(object);
            if(loc != -1) {
                trailing.remove(loc);
                listener.onRemoved(loc+2+items.size());
            }
        }
    }

    @Override
    public void removeAt(int position) {
        // Position 0 and the footer position fall outside both ranges, so head and footer are
        // never removed.
        if(position > 0 && position < items.size() + 1) {
            items.remove(position - 1);
            listener.onRemoved(position);
        }
        else if(position >= items.size() + 2) {
            trailing.remove(position - items.size() - 2);
            listener.onRemoved(position);
        }
    }

    @Override
    public void set(int index, Object object) {

    }

    @Override
    public void clear() {
        items.clear();
        trailing.clear();
        listener.clear();
    }

    @Override
    public void setListener(ListChangeCallback listener) {
        this.listener = listener;
    }

    /**
     * Keys matching neither head nor footer are dropped without a report.
     */
    public void addToSection(Object key, Object object) {
        if(key.equals(head)) {
            items.add(object);
            listener.onInserted(items.size());
        }
        else if(key.equals(footer)) {
            trailing.add(object);
            listener.onInserted(items.size()+1+trailing.size());
        }
    }

    @Override
    public void setGroupItems(Object key, Collection<?> objects) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public void setGroupPlaceholder(Object key, Object placeholder) {
        throw new UnsupportedOperationException("Not supported!");
    }
}
