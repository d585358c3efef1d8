/*
 * Row list the handlers read and edit. Implementations report each change to the callback given
 * through setListener, with get and indexOf sharing the same row positions.
 */
package co.welnevo.nelson.list;

import co.welnevo.nelson.adapter.ListChangeCallback;

import java.util.Collection;

public interface ListModel {

    void add(Object object);

    void insert(int index, Object object);

    void addArray(Object [] array);

    void addAll(Collection<?> objects);

    void insertAll(int index, Collection<?> objects);

    Object get(int position);

    int indexOf(Object object);

    int size();

    void update(Object object);

    void remove(Object object);

    void removeAt(int index);

    void set(int index, Object object);

    void clear();

    void setListener(ListChangeCallback listener);

}
