package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the Firebase Realtime Database backend (not part of the Firebase API): the one
 * in-memory JSON tree of this process. Every DatabaseReference, whatever URL it came from, the
 * REST endpoint (RestServer) and server-side code running in the same process share it.
 * <p>
 * Entry point for server-side code such as the task-queue workers, paths like
 * "queue/v1/0/tasks" (slashes separate keys, no host, no ".json"):
 * <pre>
 * LocalDatabase db = LocalDatabase.getInstance();
 * Object v = db.get(path);           // copy: Map&lt;String,Object&gt;, List&lt;Object&gt;, Long, Double, Boolean, String or null
 * db.set(path, value);               // what setValue takes (maps, lists, boxed values, beans,
 *                                    // ServerValue.TIMESTAMP); null deletes, empty parents vanish
 * db.update(path, map);              // multi-path update like PATCH: keys may hold "a/b"
 * db.remove(path);
 * db.transact(path, transform);      // atomic read-modify-write
 * String key = db.pushKey();         // time-ordered key, as push() makes
 * db.observeChildAdded(path, obs);   // present children first, then each new one
 * db.stopObserving(obs);
 * </pre>
 * Every change, from any thread, reaches the app's listeners on the main looper and the
 * observers. The stored tree is immutable: each write replaces the maps along its path.
 */
public final class LocalDatabase {

    /** Told of each child that appears under a path; see observeChildAdded. */
    public interface ChildAddedObserver {
        /** value is a copy as get() returns it. */
        void onChildAdded(String key, Object value);
    }

    /** The change made by transact. */
    public interface Transform {
        /** Gets a copy of the current value (null if none); returns the new one (null deletes). */
        Object apply(Object current);
    }

    /**
     * One listener registration: a location and where its events go. A client registration
     * belongs to the app that made it and ends when the application is replaced (a new
     * Robolectric test), as a device's listeners end with their process.
     */
    abstract static class Watch {
        final List<String> path;
        final Object listener;
        /** The client's app, or null for a server-side observer. */
        final FirebaseApp app;
        volatile boolean active = true;

        Watch(List<String> path, Object listener, FirebaseApp app) {
            this.path = path;
            this.listener = listener;
            this.app = app;
        }

        /** Called under the database lock with the node now at path. */
        abstract void update(Object node);
    }

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** The database's key order: 32-bit integer keys first by value, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null || ib != null) {
                return ia != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static LocalDatabase instance;
    private static Handler mainHandler;

    private Object root;
    private final List<Watch> watches = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastRandom = new int[12];
    private long lastPushTime;
    private ExecutorService observerThread;

    public static synchronized LocalDatabase getInstance() {
        if (instance == null) {
            instance = new LocalDatabase();
        }
        return instance;
    }

    public Object get(String path) {
        return toPlain(read(parsePath(path)));
    }

    public void set(String path, Object value) {
        set(parsePath(path), value);
    }

    public void remove(String path) {
        set(parsePath(path), null);
    }

    /** Sets each key of values (a child path) below path, all at once. */
    public void update(String path, Map<String, Object> values) {
        update(parsePath(path), values);
    }

    /** Runs transform under the database lock (keep it short) and writes its result. */
    public synchronized Object transact(String path, Transform transform) {
        List<String> p = parsePath(path);
        Object node = toNode(transform.apply(toPlain(read(p))), System.currentTimeMillis());
        apply(Collections.singletonList(p), Collections.singletonList(node));
        return toPlain(node);
    }

    /**
     * A new key that sorts after every key made before it in this process: 8 characters of
     * milliseconds, then 12 random ones, counted up when the millisecond repeats.
     */
    public synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now != lastPushTime) {
            for (int i = 0; i < 12; i++) {
                lastRandom[i] = random.nextInt(64);
            }
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i--] = 0;
            }
            if (i >= 0) {
                lastRandom[i]++;
            }
        }
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(key);
    }

    /**
     * Calls observer, on one background thread in order, with each child present under path now
     * and each one added later (a key removed and added again counts again).
     */
    public void observeChildAdded(String path, final ChildAddedObserver observer) {
        addWatch(new Watch(parsePath(path), observer, null) {
            private final Set<String> known = new HashSet<>();

            @Override
            void update(Object node) {
                Map<String, Object> children = children(node);
                known.retainAll(children.keySet());
                for (final Map.Entry<String, Object> child : children.entrySet()) {
                    if (known.add(child.getKey())) {
                        final Object value = toPlain(child.getValue());
                        observerThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (active) {
                                    observer.onChildAdded(child.getKey(), value);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    public synchronized void stopObserving(ChildAddedObserver observer) {
        removeWatches(null, observer);
    }

    // ---- used by the client classes of this package ----

    synchronized Object read(List<String> path) {
        return nodeAt(root, path);
    }

    void set(List<String> path, Object value) {
        Object node = toNode(value, System.currentTimeMillis());
        synchronized (this) {
            apply(Collections.singletonList(path), Collections.singletonList(node));
        }
    }

    void update(List<String> path, Map<String, Object> values) {
        long now = System.currentTimeMillis();
        List<List<String>> paths = new ArrayList<>();
        List<Object> nodes = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            List<String> p = new ArrayList<>(path);
            p.addAll(parsePath(e.getKey()));
            paths.add(p);
            nodes.add(toNode(e.getValue(), now));
        }
        synchronized (this) {
            apply(paths, nodes);
        }
    }

    /** Writes node only if the location still holds expected (the very object read before). */
    synchronized boolean compareAndSet(List<String> path, Object expected, Object node) {
        if (nodeAt(root, path) != expected) {
            return false;
        }
        apply(Collections.singletonList(path), Collections.singletonList(node));
        return true;
    }

    synchronized void addWatch(Watch watch) {
        watches.add(watch);
        watch.update(nodeAt(root, watch.path));
    }

    /** Stops the registrations of listener (at path, or anywhere when path is null). */
    synchronized void removeWatches(List<String> path, Object listener) {
        for (Watch w : new ArrayList<>(watches)) {
            if (w.listener == listener && (path == null || w.path.equals(path))) {
                w.active = false;
                watches.remove(w);
            }
        }
    }

    /** Drops a registration whose listener stays active (a single-event one that has fired). */
    synchronized void dropWatch(Watch watch) {
        watches.remove(watch);
    }

    /** Runs r on the main looper, where the client delivers every callback. */
    static synchronized void post(Runnable r) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }

    private void apply(List<List<String>> paths, List<Object> nodes) {
        for (int i = 0; i < paths.size(); i++) {
            root = with(root, paths.get(i), 0, nodes.get(i));
        }
        FirebaseApp currentApp = null;
        for (Watch w : new ArrayList<>(watches)) {
            if (w.app != null) {
                currentApp = currentApp != null ? currentApp : FirebaseApp.getInstance();
                if (w.app != currentApp) {
                    w.active = false;
                    watches.remove(w);
                    continue;
                }
            }
            for (List<String> p : paths) {
                if (isPrefix(p, w.path) || isPrefix(w.path, p)) {
                    w.update(nodeAt(root, w.path));
                    break;
                }
            }
        }
    }

    private synchronized ExecutorService observerThread() {
        if (observerThread == null) {
            observerThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "firebase-database-observers");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return observerThread;
    }

    // ---- tree helpers ----

    static List<String> parsePath(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            node = children(node).get(key);
        }
        return node;
    }

    private static Object with(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = node instanceof TreeMap
                ? new TreeMap<>(children(node)) : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(index);
        Object child = with(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** The key's value if it is written as a 32-bit integer, else null. */
    static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (Integer) (int) value : null;
    }

    // ---- value conversion, as the client maps values ----

    /**
     * A value as stored: null, String, Long, Double (never whole), Boolean or a non-empty TreeMap.
     * Lists become maps keyed "0", "1"...; other objects are read by their public fields and
     * getters; ServerValue.TIMESTAMP becomes now.
     */
    static Object toNode(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            Map<?, ?> source = (Map<?, ?>) value;
            // The server timestamp takes this process's clock, the same now for every path of one
            // write, instead of the backend's server time.
            if (source.size() == 1 && "timestamp".equals(source.get(".sv"))) {
                return now;
            }
            for (Map.Entry<?, ?> e : source.entrySet()) {
                // Keys of any type become strings through String.valueOf, whereas the real client
                // refuses maps whose keys are not strings.
                putChild(map, String.valueOf(e.getKey()), toNode(e.getValue(), now));
            }
        } else if (value instanceof List) {
            int index = 0;
            for (Object item : (List<?>) value) {
                putChild(map, String.valueOf(index++), toNode(item, now));
            }
        } else {
            // A class with no public fields or getters maps to an empty map and so to null, which
            // deletes the location. The real client throws instead, saying it found no properties
            // to serialize.
            return toNode(beanToMap(value), now);
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(Map<String, Object> map, String key, Object node) {
        if (node != null) {
            map.put(key, node);
        }
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Class<?> type = bean.getClass();
        if (type.isArray() || type.getName().startsWith("java.") || type.getName().startsWith("android.")) {
            throw new DatabaseException("Serializing " + type.getName() + " is not supported");
        }
        Map<String, Object> map = new HashMap<>();
        try {
            // Annotations such as @Exclude and @PropertyName are not consulted, unlike the real
            // client's class mapper.
            for (Field f : type.getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    map.put(f.getName(), f.get(bean));
                }
            }
            for (Method m : type.getMethods()) {
                String name = m.getName();
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                        || m.getDeclaringClass() == Object.class) {
                    continue;
                }
                String property = null;
                if (name.startsWith("get") && name.length() > 3) {
                    property = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    property = name.substring(2);
                }
                if (property != null) {
                    map.put(Character.toLowerCase(property.charAt(0)) + property.substring(1), m.invoke(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to read " + type.getName() + ": " + e);
        }
        return map;
    }

    /**
     * A stored value as getValue() gives it: maps as Map&lt;String,Object&gt;, a map whose keys
     * are all integers from 0 up with fewer than half missing as a List, numbers as Long or Double.
     */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = children(node);
        int max = -1;
        for (String key : map.keySet()) {
            Integer index = intKey(key);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Arrays.asList(new Object[max + 1]));
            for (Map.Entry<String, Object> e : map.entrySet()) {
                list.set(Integer.parseInt(e.getKey()), toPlain(e.getValue()));
            }
            return list;
        }
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            plain.put(e.getKey(), toPlain(e.getValue()));
        }
        return plain;
    }

    /** A stored value as getValue(type) gives it: boxed values, String, Map, List or a bean. */
    @SuppressWarnings("unchecked")
    static <T> T toClass(Object node, Class<T> type) {
        if (node == null) {
            return null;
        }
        Object result;
        String name = type.getName();
        if (type == Object.class || Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) {
            result = toPlain(node);
        } else if (type == String.class) {
            result = node instanceof String ? node : null;
        } else if (type == Boolean.class || name.equals("boolean")) {
            result = node instanceof Boolean ? node : null;
        } else if (node instanceof Number) {
            Number n = (Number) node;
            // Numbers are narrowed silently, so a Long outside the int range wraps under intValue.
            // The real mapper throws for values out of the 32-bit integer range.
            result = type == Long.class || name.equals("long") ? (Object) n.longValue()
                    : type == Integer.class || name.equals("int") ? (Object) n.intValue()
                    : type == Double.class || name.equals("double") ? (Object) n.doubleValue()
                    : type == Float.class || name.equals("float") ? (Object) n.floatValue() : null;
        } else if (node instanceof Map && !type.isPrimitive() && !name.startsWith("java.")) {
            result = mapToBean(children(node), type);
        } else {
            result = null;
        }
        if (result == null) {
            throw new DatabaseException("Failed to convert value of type "
                    + node.getClass().getName() + " to " + name);
        }
        return (T) result;
    }

    private static Object mapToBean(Map<String, Object> map, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                String key = e.getKey();
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                boolean done = false;
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
                        m.invoke(bean, toClass(e.getValue(), m.getParameterTypes()[0]));
                        done = true;
                        break;
                    }
                }
                // Keys with neither a matching setter nor a public field are skipped without
                // notice, whereas the real mapper logs a warning for them.
                if (!done) {
                    for (Field f : type.getFields()) {
                        if (f.getName().equals(key) && !Modifier.isStatic(f.getModifiers())) {
                            f.set(bean, toClass(e.getValue(), f.getType()));
                        }
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to build " + type.getName() + ": " + e);
        }
    }
}
