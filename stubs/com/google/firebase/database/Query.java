package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for Firebase's Query: the children of a location in key order or by a child's value,
 * within optional bounds, limited to the first or last few. Listeners get the current data at
 * once and every later change, on the main looper.
 */
public class Query {

    final List<String> path;
    /** Child path the children are ordered by; null orders by key. */
    private final String orderChild;
    /** Bounds, inclusive: a String, a Double or null for none. */
    private final Object start;
    private final Object end;
    /** 0 for no limit. */
    private final int limit;
    private final boolean fromLast;

    Query(List<String> path, String orderChild, Object start, Object end, int limit, boolean fromLast) {
        this.path = path;
        this.orderChild = orderChild;
        this.start = start;
        this.end = end;
        this.limit = limit;
        this.fromLast = fromLast;
    }

    /**
     * A second orderBy call replaces the first here, whereas Firebase throws
     * IllegalArgumentException when orderBy calls are combined.
     */
    public Query orderByChild(String path) {
        return new Query(this.path, path, start, end, limit, fromLast);
    }

    public Query orderByKey() {
        return new Query(path, null, start, end, limit, fromLast);
    }

    /**
     * Without an orderByChild or orderByKey call, bounds here compare against keys, whereas
     * Firebase orders such a query by priority; a repeated startAt or endAt replaces the earlier
     * bound here, whereas Firebase throws.
     */
    public Query startAt(double value) {
        return new Query(path, orderChild, value, end, limit, fromLast);
    }

    public Query startAt(String value) {
        return new Query(path, orderChild, value, end, limit, fromLast);
    }

    public Query endAt(double value) {
        return new Query(path, orderChild, start, value, limit, fromLast);
    }

    public Query endAt(String value) {
        return new Query(path, orderChild, start, value, limit, fromLast);
    }

    /**
     * Neither limit method checks anything here: a limit of zero or less means no limit and a
     * second limit call replaces the first, whereas Firebase throws IllegalArgumentException in
     * both cases.
     */
    public Query limitToFirst(int limit) {
        return new Query(path, orderChild, start, end, limit, false);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderChild, start, end, limit, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        LocalDatabase.getInstance().addWatch(new ValueWatch(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        LocalDatabase.getInstance().addWatch(new ValueWatch(this, listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        LocalDatabase.getInstance().addWatch(new ChildWatch(this, listener));
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        LocalDatabase.getInstance().removeWatches(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        LocalDatabase.getInstance().removeWatches(path, listener);
    }

    private boolean isDefault() {
        return orderChild == null && start == null && end == null && limit == 0;
    }

    private DatabaseReference ref() {
        return new DatabaseReference(path);
    }

    /** The value a child is ordered by: its key, or the value at orderChild. */
    private Object index(String key, Object node) {
        return orderChild == null ? key : LocalDatabase.nodeAt(node, LocalDatabase.parsePath(orderChild));
    }

    /** Orders as the database does: null, false, true, numbers, strings, then objects. */
    private int compareIndex(Object a, Object b) {
        if (orderChild == null) {
            return LocalDatabase.KEY_ORDER.compare(String.valueOf(a), String.valueOf(b));
        }
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA - rankB;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        return value instanceof Number ? 3 : value instanceof String ? 4 : 5;
    }

    /** The children this query selects from node, in its order. */
    List<Map.Entry<String, Object>> view(Object node) {
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : LocalDatabase.children(node).entrySet()) {
            Object index = index(child.getKey(), child.getValue());
            if ((start == null || compareIndex(index, start) >= 0)
                    && (end == null || compareIndex(index, end) <= 0)) {
                children.add(child);
            }
        }
        if (orderChild != null) {
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = compareIndex(index(a.getKey(), a.getValue()), index(b.getKey(), b.getValue()));
                    return c != 0 ? c : LocalDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        if (limit > 0 && children.size() > limit) {
            int size = children.size();
            children = new ArrayList<>(fromLast ? children.subList(size - limit, size) : children.subList(0, limit));
        }
        return children;
    }

    /** The snapshot a value listener on this query gets for node, the data at its location. */
    private DataSnapshot snapshot(Object node) {
        if (isDefault()) {
            return new DataSnapshot(ref(), node, null);
        }
        TreeMap<String, Object> selected = new TreeMap<>(LocalDatabase.KEY_ORDER);
        List<String> order = new ArrayList<>();
        for (Map.Entry<String, Object> child : view(node)) {
            selected.put(child.getKey(), child.getValue());
            order.add(child.getKey());
        }
        return new DataSnapshot(ref(), selected.isEmpty() ? null : selected, order);
    }

    /** A value listener's registration: fires when the selected data differs from the last. */
    private static class ValueWatch extends LocalDatabase.Watch {
        private final Query query;
        private final boolean once;
        private boolean fired;
        private DataSnapshot last;

        ValueWatch(Query query, ValueEventListener listener, boolean once) {
            super(query.path, listener, FirebaseApp.getInstance());
            this.query = query;
            this.once = once;
        }

        @Override
        void update(Object node) {
            final DataSnapshot snapshot = query.snapshot(node);
            if (fired && same(snapshot.node, last.node) && same(snapshot.order, last.order)) {
                return;
            }
            fired = true;
            last = snapshot;
            if (once) {
                LocalDatabase.getInstance().dropWatch(this);
            }
            LocalDatabase.post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        ((ValueEventListener) listener).onDataChange(snapshot);
                    }
                }
            });
        }

        private static boolean same(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    /** A child listener's registration: compares the selected children with the last ones. */
    private static class ChildWatch extends LocalDatabase.Watch {
        private final Query query;
        private Map<String, Object> last = new LinkedHashMap<>();

        ChildWatch(Query query, ChildEventListener listener) {
            super(query.path, listener, FirebaseApp.getInstance());
            this.query = query;
        }

        @Override
        void update(Object node) {
            Map<String, Object> now = new LinkedHashMap<>();
            for (Map.Entry<String, Object> child : query.view(node)) {
                now.put(child.getKey(), child.getValue());
            }
            final List<Runnable> events = new ArrayList<>();
            final ChildEventListener l = (ChildEventListener) listener;
            for (Map.Entry<String, Object> old : last.entrySet()) {
                if (!now.containsKey(old.getKey())) {
                    final DataSnapshot s = child(old.getKey(), old.getValue());
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            l.onChildRemoved(s);
                        }
                    });
                }
            }
            List<Runnable> moved = new ArrayList<>();
            List<Runnable> changed = new ArrayList<>();
            String previous = null;
            for (Map.Entry<String, Object> child : now.entrySet()) {
                final DataSnapshot s = child(child.getKey(), child.getValue());
                final String prev = previous;
                previous = child.getKey();
                Object old = last.get(child.getKey());
                if (!last.containsKey(child.getKey())) {
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            l.onChildAdded(s, prev);
                        }
                    });
                } else if (!old.equals(child.getValue())) {
                    if (query.compareIndex(query.index(child.getKey(), old),
                            query.index(child.getKey(), child.getValue())) != 0) {
                        moved.add(new Runnable() {
                            @Override
                            public void run() {
                                l.onChildMoved(s, prev);
                            }
                        });
                    }
                    changed.add(new Runnable() {
                        @Override
                        public void run() {
                            l.onChildChanged(s, prev);
                        }
                    });
                }
            }
            events.addAll(moved);
            events.addAll(changed);
            last = now;
            if (!events.isEmpty()) {
                LocalDatabase.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Runnable event : events) {
                            if (active) {
                                event.run();
                            }
                        }
                    }
                });
            }
        }

        private DataSnapshot child(String key, Object node) {
            List<String> childPath = new ArrayList<>(path);
            childPath.add(key);
            return new DataSnapshot(new DatabaseReference(childPath), node, null);
        }
    }
}
