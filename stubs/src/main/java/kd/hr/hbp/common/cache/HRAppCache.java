/*
 * Stand-in for the platform's per-app cache: one in-memory map per app, entries expire after
 * their timeout.
 */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HRAppCache {
    private static final Map<String, IHRAppCache> CACHES = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static IHRAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new MapCache());
    }

    private static final class MapCache implements IHRAppCache {
        private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            Object[] entry = entries.get(key);
            if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
                entries.remove(key);
                return null;
            }
            return type.cast(entry[0]);
        }

        @Override
        public void put(String key, Object value, int timeoutSeconds) {
            if (value == null) {
                entries.remove(key);
            } else {
                entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
            }
        }
    }
}
