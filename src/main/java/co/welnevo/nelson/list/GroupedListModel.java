package co.welnevo.nelson.list;

import co.welnevo.nelson.adapter.ListChangeCallback;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows run group by group: the key row, then its children, or the placeholder when it has none.
 * Only the group setters and removal change content.
 */
public class GroupedListModel implements GroupedModel {

    private ListChangeCallback listener;
    private final Map<Object, GroupNode> groups;

    public GroupedListModel() {
        // Insertion order fixes the row position of each group.
        groups = new LinkedHashMap<>();
    }

    public void ensureGroup(Object group) {
        getOrCreateGroup(group);
    }

    @Override
    public void setGroupItems(Object group, Collection<?> items) {
        GroupNode node = getOrCreateGroup(group);
        List<Object> children = node.children;
        // Old and new sizes are read before the children are replaced, so the notifications can
        // compare them.
        int oldSize = children.size();
        int newSize = items.size();
        // Computed after getOrCreateGroup. For an unknown group, groupIndex would be -1 and this
        // would be 0.
        int firstRowIndex = groupIndex(group) + 1;
        children.clear();
        children.addAll(items);

        // set group items for a group that had no items; clear placeholder
        if(oldSize == 0) {
            // if there are items, we should refresh and clear placeholder
            if(items.size() > 0) {
                // With the key at row 5 going from 0 to 3 children, this reports the placeholder's
                // row 6 when there is one, then start 6 with count 3.
                if(node.placeholder != null) {
                    listener.onRemoved(firstRowIndex);
                }
                listener.onRangeInserted(firstRowIndex, newSize);
            }
        }
        // set group items that is larger than previously set; insert items from old size to new size
        else if(newSize > oldSize) {
            // With the key at row 5 going from 2 to 5 children, this reports the first 2 rows from
            // 6, then start 8 with count 3.
            listener.onRangeChanged(firstRowIndex, oldSize);
            listener.onRangeInserted(firstRowIndex + oldSize, newSize - oldSize);
        }
        // set group items that is smaller than previously set; remove items from old size to new size
        else if(newSize < oldSize) {
            // With the key at row 5 going from 5 to 2 children, this reports the first 2 rows from
            // 6, then start 8 with count 3. Going to none, a placeholder keeps the first row.
            int rows = node.getSize();
            listener.onRangeChanged(firstRowIndex, rows);
            listener.onRangeRemoved(firstRowIndex + rows, oldSize - rows);
        }
        else if(newSize == oldSize) {
            // Same size: only the existing rows from firstRowIndex are reported.
            listener.onRangeChanged(firstRowIndex, oldSize);
        }
    }

    @Override
    public void setGroupPlaceholder(Object group, Object value) {
        GroupNode node = getOrCreateGroup(group);
        // Whether a placeholder existed before decides which listener call is made. The
        // placeholder row sits right after the key.
        Object previous = node.placeholder;
        node.placeholder = value;
        int firstRowIndex = groupIndex(group) + 1;
        // With children the placeholder takes no row, so that row only changes.
        if(previous != null || !node.children.isEmpty()) {
            listener.onChanged(firstRowIndex);
        }
        else {
            listener.onInserted(firstRowIndex);
        }
    }

    /**
     * Positions derive from groups, so content enters only through setGroupItems and
     * setGroupPlaceholder.
     */
    @Override
    public void add(Object object) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public void insert(int index, Object object) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public void addArray(Object[] array) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public void addAll(Collection<?> objects) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public void insertAll(int index, Collection<?> objects) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public Object get(int position) {
        return getItemAt(position);
    }

    @Override
    public int indexOf(Object object) {
        // Walks rows in layout order, comparing with equals.
        int index = 0;
        for(Map.Entry<Object, GroupNode> entry : groups.entrySet()) {
            GroupNode node = entry.getValue();
            if(entry.getKey().equals(object)) {
                return index;
            }
            ++index;
            int size = node.children.size();
            // The placeholder counts only while the group has no children, matching getSize.
            if(size == 0 && object.equals(node.placeholder)) {
                return index;
            }
            for(int i = 0; i < size; ++i) {
                if(node.children.get(i).equals(object)) {
                    return index + i;
                }
            }
            // The index already includes the key row; getSize adds the children or the single
            // placeholder row.
            index += node.getSize();
        }

        return -1;
    }

    @Override
    public int size() {
        // One row per key plus its getSize. A group with 3 children and one with only a
        // placeholder give 4 + 2 = 6.
        int size = 0;
        for(Map.Entry<Object, GroupNode> entry : groups.entrySet()) {
            size++;
            size += entry.getValue().getSize();
        }
        return size;
    }

    @Override
    public void update(Object object) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public void remove(Object object) {
        int index = indexOf(object);
        if(index != -1) {
            removeAt(index);
        }
    }

    @Override
    public void removeAt(int index) {
        // i is the position relative to the current group's key row.
        Iterator<Map.Entry<Object, GroupNode>> iterator = groups.entrySet().iterator();
        int i = index;
        while(iterator.hasNext()) {
            Map.Entry<Object, GroupNode> entry = iterator.next();
            GroupNode group = entry.getValue();
            List<Object> children = group.children;
            if(children == null) {
                continue;
            }
            else if(group.getSize() < i) {
                i -= (group.getSize() + 1);
            }
            else if(i == 0){
                // The map is modified during iteration, but the loop breaks straight after, so the
                // iterator is never advanced again.
                groups.remove(entry.getKey());
                listener.onRangeRemoved(index, group.getSize()+1);
                break;
            }
            else {
                // The child is at i - 1 because row 0 of the group is its key.
                children.remove( i - 1);
                // The last child gives its row to the placeholder, if there is one.
                if(group.placeholder != null && children.isEmpty()) {
                    listener.onChanged(index);
                }
                else {
                    listener.onRemoved(index);
                }
                break;
            }
        }

    }

    @Override
    public void set(int index, Object object) {
        // Content is left as is; rows derive from the groups, so this only notifies for the
        // position.
        listener.onChanged(index);
    }

    @Override
    public void clear() {
        groups.clear();
        listener.clear();
    }

    @Override
    public void setListener(ListChangeCallback listener) {
        this.listener = listener;
    }

    private Object getItemAt(int index) {
        for(Map.Entry<Object, GroupNode> entry : groups.entrySet()) {
            GroupNode node = entry.getValue();
            List<Object> children = node.children;
            int size = children.size();
            // Index 1 is the row after the key, where an empty group shows its placeholder.
            if(size == 0 && node.placeholder != null && index == 1) {
                return node.placeholder;
            }
            else if(size >= index) {
                // Index 0 is the key, and 1 to size are the children.
                return index == 0 ? entry.getKey() : children.get(index-1);
            }
            else {
                // Skips this group's key and its rows.
                index -= (node.getSize() + 1);
            }
        }
        // Positions past the end give null rather than an exception.
        return null;
    }

    /**
     * Gets the index of the header at the beginning of a section, or -1 if the group is unknown.
     */
    private int groupIndex(Object group) {
        int index = 0;
        for(Map.Entry<Object, GroupNode> entry : groups.entrySet()) {
            if(entry.getKey().equals(group)) {
                return index;
            }
            GroupNode node = entry.getValue();
            // Each earlier group takes its key row plus getSize rows.
            index += (node.getSize() + 1);
        }

        return -1;
    }

    private GroupNode getOrCreateGroup(Object group) {
        GroupNode node = groups.get(group);
        if(node == null) {
            // A new group goes at the end, so its key row is the size read before adding it.
            int index = size();
            node = new GroupNode();
            groups.put(group, node);
            listener.onInserted(index);
        }
        return node;
    }
}
