package co.welnevo.nelson.contacts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakRefRegistry {

    public static final String TAG = WeakRefRegistry.class.getSimpleName();

    /**
     * Weak keys stay only while something else references them, and entries go once the key is
     * collected.
     */
    private WeakHashMap<Object, Boolean> observers = new WeakHashMap<>();
    private WeakHashMap<Object, Boolean> watchers = new WeakHashMap<>();
    private WeakHashMap<Object, Boolean> subscribers = new WeakHashMap<>();
    private WeakHashMap<Object, Boolean> references = new WeakHashMap<>();

    private Map<String, Object> values = new HashMap<>();

    private Set<String> enabledKeys = new HashSet<>();
    private Set<String> disabledKeys = new HashSet<>();

    private boolean dirty = false;
    private boolean closed = false;

    /**
     * Instances can only be created inside this class.
     */
    private WeakRefRegistry() {
    }
}
