package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Firebase's DataSnapshot: an unchanging copy of the data at a location, or of
 * the children a query selects, in the query's order.
 */
public class DataSnapshot {

    /**
     * The real DataSnapshot also offers getRef and getPriority, which this stub does not.
     */
    private final DatabaseReference ref;
    final Object node;
    final List<String> order;

    /**
     * @param node  the stored value (see LocalDatabase.toNode)
     * @param order the children's keys in query order, or null for key order
     */
    DataSnapshot(DatabaseReference ref, Object node, List<String> order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    public boolean exists() {
        return node != null;
    }

    /** Map&lt;String,Object&gt;, List&lt;Object&gt;, Long, Double, Boolean, String or null. */
    public Object getValue() {
        return LocalDatabase.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return LocalDatabase.toClass(node, valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), LocalDatabase.nodeAt(node, LocalDatabase.parsePath(path)), null);
    }

    public boolean hasChild(String path) {
        return LocalDatabase.nodeAt(node, LocalDatabase.parsePath(path)) != null;
    }

    public long getChildrenCount() {
        return LocalDatabase.children(node).size();
    }

    public String getKey() {
        return ref.getKey();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (String key : order != null ? order : LocalDatabase.children(node).keySet()) {
            List<String> childPath = new ArrayList<>(ref.path);
            childPath.add(key);
            children.add(new DataSnapshot(new DatabaseReference(childPath), LocalDatabase.children(node).get(key), null));
        }
        return children;
    }
}
