/*
 * Stand-in for the platform's per-app cache.
 */
package kd.hr.hbp.common.cache;

public interface IHRAppCache {
    <T> T get(String key, Class<T> type);

    /** Puts a value for the given seconds; a null value removes the key. */
    void put(String key, Object value, int timeoutSeconds);
}
