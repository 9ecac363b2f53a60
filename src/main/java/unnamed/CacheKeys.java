/*
 * Returns a constant key and keeps no state.
 */
package unnamed;

/**
 * Keys of the records in ObjectCache.
 */
public class CacheKeys {

    public static String algorithmKey() {
        return "magic_mirror_algorithm";
    }
}
