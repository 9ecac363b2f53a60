/*
 * Maps string keys to values, each with a deadline in epoch milliseconds. Expiry is checked
 * lazily, so a stale entry stays in the map until get finds it or remove drops it. One shared
 * instance comes from getInstance.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache whose entries expire after the seconds given to put.
 */
public class ObjectCache {

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public static ObjectCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Object get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // The comparison is strict, so an entry is still served in the millisecond it expires:
        // put(k, v, 60) at 1000 ms sets 61000.
        if (entry.expiresAt < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    public void put(String key, Object value, long seconds) {
        entries.put(key, new Entry(value, System.currentTimeMillis() + seconds * 1000L));
    }

    public void remove(String key) {
        entries.remove(key);
    }

    private static class Entry {
        final Object value;
        final long expiresAt;

        Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    static class InstanceHolder {
        public static final ObjectCache INSTANCE = new ObjectCache();

        private InstanceHolder() {

        }
    }
}
