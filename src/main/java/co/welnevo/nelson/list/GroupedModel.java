/*
 * List model grouped by key, where each key gets its items and an empty-group placeholder.
 */
package co.welnevo.nelson.list;

import java.util.Collection;

public interface GroupedModel extends ListModel {

    interface GroupKeyProvider {
        Object getGroupKey(Object object);
    }

    void setGroupItems(Object key, Collection<?> objects);

    void setGroupPlaceholder(Object key, Object placeholder);
}
