/*
 * Receives the key of a removed cache entry and whether the removal was an eviction.
 */
package unnamed;

/**
 * 缓存数据被移除的监听
 */
public interface EntryRemovedListener {

    void entryRemoved(boolean evicted, String key);
}
