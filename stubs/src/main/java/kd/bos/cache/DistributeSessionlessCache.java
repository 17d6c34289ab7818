// Stand-in for the host platform's distributed cache (kd.bos.cache.DistributeSessionlessCache):
// an in-process map with per-key expiry (seconds), counters and lists.
package kd.bos.cache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Long> expiry = new HashMap<>();

    private void purge(String key) {
        Long at = expiry.get(key);
        if (at != null && at <= System.currentTimeMillis()) {
            values.remove(key);
            expiry.remove(key);
        }
    }

    private void put(String key, Object value) {
        values.put(key, value);
        expiry.remove(key);
    }

    /** Stores the value for timeoutSeconds (no expiry when not positive). */
    public synchronized void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
        expireAfter(key, timeoutSeconds);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        purge(key);
        Object v = values.get(key);
        return (T) (v instanceof LinkedList ? null : v);
    }

    public synchronized void remove(String key) {
        values.remove(key);
        expiry.remove(key);
    }

    public synchronized void expireAfter(String key, int timeoutSeconds) {
        if (timeoutSeconds > 0 && values.containsKey(key)) {
            expiry.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }
    }

    /** Adds one to the counter under key (a missing key counts from 0) and returns the new value. */
    public synchronized long inc(String key) {
        purge(key);
        Object v = values.get(key);
        long n = (v == null ? 0L : Long.parseLong(v.toString())) + 1L;
        values.put(key, String.valueOf(n));
        return n;
    }

    /** Pushes the values onto the head of the list under key; returns the list's length. */
    @SuppressWarnings("unchecked")
    public synchronized long lpush(String key, String... items) {
        purge(key);
        Object v = values.get(key);
        LinkedList<String> list = v instanceof LinkedList ? (LinkedList<String>) v : new LinkedList<>();
        values.put(key, list);
        for (String item : items) {
            list.addFirst(item);
        }
        return list.size();
    }

    /** Takes the value at the tail of the list under key, or null. */
    @SuppressWarnings("unchecked")
    public synchronized String rpop(String key) {
        purge(key);
        Object v = values.get(key);
        if (!(v instanceof LinkedList) || ((LinkedList<String>) v).isEmpty()) {
            return null;
        }
        return ((LinkedList<String>) v).removeLast();
    }
}
