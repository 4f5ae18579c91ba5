/*
 * Thread-safe map whose entries carry an absolute expiry in milliseconds. get hides expired
 * entries without deleting them, while each put first sweeps out every expired entry and then
 * stores the new one, so stale data is reclaimed only on writes.
 */
package com.garralin.landteam.gac.oauth2.mini.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 带存活时间的缓存,到期的条目即被移除
 * */
public class GwCacheMap<K, V> {
    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

    public V get(K key) {
        Entry<V> entry = entries.get(key);
        // Uses <=, so an entry put with 0 ms to live is never returned.
        if (entry == null || entry.expiresAt <= System.currentTimeMillis()) {
            return null;
        }
        return entry.value;
    }

    public void put(K key, V value, long millisToLive) {
        long now = System.currentTimeMillis();
        // Sweeps all entries on every put, so the cost grows with the map's size.
        entries.values().removeIf(entry -> entry.expiresAt <= now);
        // E.g. now 1000 with millisToLive 500 gives expiry 1500, and a get at 1500 returns null; a
        // huge millisToLive such as Long.MAX_VALUE overflows the sum to a negative value, so the
        // entry counts as already expired.
        entries.put(key, new Entry<>(value, now + millisToLive));
    }

    public void remove(K key) {
        entries.remove(key);
    }

    private static class Entry<V> {
        private final V value;
        private final long expiresAt;

        private Entry(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
