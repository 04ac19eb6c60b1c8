/*
 * Caches tile bytes through NullStorage, keeping a Hashtable index of stored names so that lookups
 * are skipped when the index has no entry. Writes add names to the index and count failures. trim
 * uses that failure count and the maxEntries limit to decide how many names to evict. loadIndex
 * must run before load, store or trim, because only it creates the index.
 */
package app.billing;

import app.gps.NullStorage;
import app.map.view.Tile;

import java.util.Hashtable;

public class MemoryCacheStore extends CacheStore {
    /**
     * A value of zero or less turns off the size check in trim; repeated store failures lower it.
     */
    private int maxEntries = -1;
    private Hashtable index;
    /**
     * Counts store failures since the last success; each successful store resets it to 0.
     */
    private int failCount = 0;
    private final NullStorage storage;

    public MemoryCacheStore(String key, int maxEntries) {
        this.maxEntries = maxEntries;
        this.storage = new NullStorage();
    }

    /**
     * Walks the stored names in listing order, counting each "T0_" name toward count and removing
     * it from the index if its data exists. Only index entries are removed here.
     */
    private void evictEntries(int count) {
        String[] entries = this.storage.listNames();
        int length = (entries != null) ? entries.length : 0;
        int removed = 0;

        for (int i = 0; i < length; i++) {
            if (entries[i].startsWith("T0_")) {
                if (this.storage.exists(null, entries[i])) {
                    this.index.remove(entries[i]);
                }
                removed++;
                if (removed >= count) break;
            }

        }
    }

    public static boolean isAvailable() {
        return NullStorage.isAvailable();
    }

    private void rebuildIndex() {
        String[] entries = this.storage.listNames();
        // A null listing gives an empty index.
        int initialCapacity = (entries != null) ? entries.length : 0;
        this.index = new Hashtable(initialCapacity);

        for (int i = 0; i < initialCapacity; i++) {
            if (entries[i].startsWith("T0_")) {
                this.index.put(entries[i], "");
            }
        }
    }

    @Override
    public void reconfigure(String key, int maxEntries) {
        this.maxEntries = maxEntries;
    }

    @Override
    public boolean load(Tile tile) {
        boolean success = false;
        // An empty index means a miss, without reading storage.
        if (this.index.size() > 0) {
            String key = tile.partialCacheKey(false);
            if (this.index.get(key) != null) {
                byte[] data = this.storage.readData(null, key, false);
                if (data != null) {
                    success = tile.decodeBytes(data);
                }
            }
        }
        return success;
    }

    /**
     * After four store failures, failCount is reset, the limit drops by 5 (120 becomes 115, and
     * anything below 55 becomes 50) and 10 names are evicted. The method returns true only in that
     * case. Otherwise, 5 names are evicted when the index has grown past the limit.
     */
    @Override
    public boolean trim() {
        boolean cleared = false;
        int count = this.index.size();

        if (this.failCount > 3) {
            this.failCount = 0;
            this.maxEntries = Math.max(this.maxEntries - 5, 50);
            this.evictEntries(10);
            cleared = true;
        } else if (this.maxEntries > 0 && count > this.maxEntries) {
            this.evictEntries(5);
        }

        return cleared;
    }

    @Override
    public boolean store(Tile tile) {
        String key = tile.partialCacheKey(false);
        byte[] data = tile.getData();
        boolean success = this.storage.writeData(null, key, data);
        if (success) {
            this.index.put(key, "");
            this.failCount = 0;
        } else {
            this.failCount++;
        }
        return success;
    }

    @Override
    public void loadIndex() {
        this.rebuildIndex();
    }
}
