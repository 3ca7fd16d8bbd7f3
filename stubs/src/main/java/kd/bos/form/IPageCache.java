/*
 * Stand-in for the platform's page cache: texts kept per form under a key.
 */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
