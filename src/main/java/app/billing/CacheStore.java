/*
 * Defines the operations every tile cache offers (store, load, index loading, reconfiguring and
 * trimming) and a factory that picks the concrete store. The factory and the two availability
 * checks decide together whether a MemoryCacheStore or a FileCacheStore is built.
 */
package app.billing;

import app.map.view.Tile;

abstract class CacheStore {
    public abstract boolean store(Tile tile);

    public abstract boolean load(Tile tile);

    public abstract void loadIndex();

    public abstract void reconfigure(String key, int size);

    public abstract boolean trim();

    /**
     * Type 0 gives a MemoryCacheStore only when storage is available and baseUrl is empty;
     * otherwise it returns null. Any other type gives a FileCacheStore, and only that store uses
     * the fallback flag.
     */
    public static CacheStore createCache(int type, String baseUrl, String key, int size, boolean fallback) {
        if (type == 0) {
            return isStorageUsable(baseUrl) ? new MemoryCacheStore(key, size) : null;
        }
        return new FileCacheStore(baseUrl, key, size, fallback);
    }

    public static boolean isStorageAvailable() {
        return MemoryCacheStore.isAvailable();
    }

    /**
     * baseUrl must not be null; MapTileLoader turns a null base URL into "" before calling this.
     */
    public static boolean isStorageUsable(String baseUrl) {
        return CacheStore.isStorageAvailable() && baseUrl.length() == 0;
    }
}
