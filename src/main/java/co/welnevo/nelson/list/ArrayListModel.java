/*
 * Keeps rows in a plain ArrayList, so row positions equal list indexes, and reports each change to
 * the ListChangeCallback at those positions. Every mutating method calls the listener directly, so
 * setListener must come before the first change.
 */
package co.welnevo.nelson.list;

import co.welnevo.nelson.adapter.ListChangeCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ArrayListModel implements ListModel {

    private ListChangeCallback listener;
    private final List<Object> items;

    public ArrayListModel() {
        this.items = new ArrayList<>();
    }

    @Override
    public void add(Object object) {
        items.add(object);
        listener.onInserted(items.size() - 1);
    }

    @Override
    public void insert(int index, Object object) {
        items.add(index, object);
        listener.onInserted(index);
    }

    @Override
    public void addArray(Object[] array) {
        int size = items.size();
        Collections.addAll(items, array);
        // The range starts at the old size: with 4 rows and an array of 3, this reports start 4,
        // count 3.
        listener.onRangeInserted(size, array.length);
    }

    @Override
    public void addAll(Collection<?> listing) {
        int size = items.size();
        items.addAll(listing);
        listener.onRangeInserted(size, listing.size());
    }

    @Override
    public void insertAll(int index, Collection<?> objects) {
        items.addAll(index, objects);
        listener.onRangeInserted(index, objects.size());
    }

    @Override
    public Object get(int position) {
        return items.get(position);
    }

    @Override
    public int indexOf(Object object) {
        return items.indexOf(object);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void update(Object object) {
        // Finds the first element equal to the object and does nothing when there is none.
        int loc = items.indexOf(object);
        if (loc != -1) {
            // Storing the passed object lets an equal but distinct instance replace the held one.
            items.set(loc, object);
            listener.onChanged(loc);
        }
    }

    @Override
    public void remove(Object object) {
        // Only the first equal element is removed.
        int loc = items.indexOf(object);
        if (loc != -1) {
            items.remove(loc);
            listener.onRemoved(loc);
        }
    }

    @Override
    public void removeAt(int index) {
        items.remove(index);
        listener.onRemoved(index);
    }

    @Override
    public void set(int index, Object object) {
        items.set(index, object);
        listener.onChanged(index);
    }

    @Override
    public void clear() {
        items.clear();
        // A whole reset is reported instead of a removed range.
        listener.clear();
    }

    @Override
    public void setListener(ListChangeCallback listener) {
        this.listener = listener;
    }
}
