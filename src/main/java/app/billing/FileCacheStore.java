/*
 * Stores map tiles as files through ExternalCache, writing a small header before each tile's
 * bytes. load skips that header before decoding, and store writes it. When the fallback flag is
 * set, a failed read retries with the raw key layout that MemoryCacheStore also uses. The class
 * also lists files by tier prefix and deletes files by age and name, using the filter classes of
 * this package.
 */
package app.billing;

import app.gps.ExternalCache;
import app.map.view.Tile;
import app.util.AppLog;
import app.util.DataUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

public class FileCacheStore extends CacheStore {
    /**
     * When true, load retries through readFallback after readCached fails.
     */
    private final boolean fallback;
    private final ExternalCache storage;
    private String keyPrefix;

    public FileCacheStore(String baseUrl, String key, int maxEntries, boolean fallback) {
        this.keyPrefix = new String(key);
        this.storage = new ExternalCache(baseUrl);
        this.fallback = fallback;
    }

    /**
     * Wraps a name in underscores once, so "abc" and "_abc_" both become "_abc_". Null stays null,
     * which turns off the name test in ExpiryFilter.
     */
    private String wrapName(String entryName) {
        if (entryName == null) return null;
        if ((entryName.startsWith("_")) && (entryName.endsWith("_")))
            return entryName;
        return "_" + entryName + "_";
    }

    /**
     * Reads bytes stored under the tile's partialCacheKey(false) with no owner key and no header,
     * and hands them whole to decodeBytes. Missing data returns false.
     */
    private boolean readFallback(Tile tile) {
        String cacheKey = tile.partialCacheKey(false);
        byte[] data = this.storage.readData(null, cacheKey, false);
        return data != null ? tile.decodeBytes(data) : false;
    }

    /**
     * The header read here must keep the same field order and types as writeCached: byte, UTF,
     * long, int, long, int.
     */
    private boolean readCached(Tile tile) {
        String cacheKey = tile.partialCacheKey(true);
        byte[] payload = this.storage.readData(tile.getKey(), cacheKey, false);
        boolean loaded = false;
        if (payload != null) {
            DataInputStream sin = null;
            try {
                ByteArrayInputStream bin = new ByteArrayInputStream(payload);
                sin = new DataInputStream(bin);

                // skip the header: version, key prefix, timestamp, reserved, checksum, length
                sin.readByte();
                // The header values are read only to move past them and are not compared with
                // anything.
                sin.readUTF();
                sin.readLong();
                sin.readInt();
                sin.readLong();
                sin.readInt();
                loaded = tile.decodeStream(sin);
            } catch (Exception error) {
                AppLog.debug("ERROR", error.toString());
            } finally {
                if (sin != null) {
                    DataUtils.closeQuietly(sin);
                }
            }
        }
        return loaded;
    }

    private boolean loadSpecial(Tile tile) {
        return false;
    }

    /**
     * Builds only the header in memory and passes it to writeParts with the payload as a separate
     * part, so the tile bytes are not copied into the header stream.
     */
    private boolean writeCached(Tile tile) {
        String cacheKey = tile.partialCacheKey(true);
        byte[] payload = tile.getData();
        ByteArrayOutputStream memStream = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(memStream);
        boolean persisted = false;

        try {
            dout.writeByte(0);
            long timestamp = System.currentTimeMillis();
            // The serial is the time modulo 65521; for example, a timestamp of 131043 gives 1,
            // because 2 × 65521 = 131042.
            long serial = (long)(timestamp % 65521);
            long checksum = DataUtils.hashString(String.valueOf((int) serial) + cacheKey + this.keyPrefix);
            dout.writeUTF(this.keyPrefix);
            dout.writeLong(timestamp);
            dout.writeInt(0);
            dout.writeLong(checksum);
            // A null payload makes this line throw; the catch below swallows it, so store returns
            // false.
            dout.writeInt(payload.length);
            byte[] preamble = memStream.toByteArray();
            persisted = this.storage.writeParts(tile.getKey(), cacheKey, preamble, payload);
        } catch (Exception ee) {
            // silently swallow
        } finally {
            DataUtils.closeQuietly(dout);
        }

        return persisted;
    }

    /**
     * Deletes entries in dir that pass an ExpiryFilter built from cutoffTime and the wrapped name,
     * and returns the count reported by deleteMatching.
     */
    public int deleteFiles(File dir, long cutoffTime, String name) {
        String entryName = this.wrapName(name);
        // With no cutoff and no name, no filter is passed at all, rather than a filter that
        // accepts everything.
        ExpiryFilter filter = (cutoffTime <= 0L && entryName == null) ? null : new ExpiryFilter(this, cutoffTime, entryName);
        return this.storage.deleteMatching(dir, filter, false);
    }

    @Override
    public void reconfigure(String key, int size) {
        this.keyPrefix = new String(key);
    }

    @Override
    public boolean load(Tile tile) {
        // Flipped tiles go to loadSpecial, which always returns false, so they are never served
        // from this store.
        if (tile.isFlipped()) {
            return this.loadSpecial(tile);
        } else {
            boolean result = this.readCached(tile);
            if (!result && this.fallback) {
                result = this.readFallback(tile);
            }
            return result;
        }
    }

    /**
     * The result only tells whether the file existed; the value returned by delete() is not
     * checked.
     */
    public boolean deleteFile(File file) {
        if (file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }

    @Override
    public boolean trim() {
        return false;
    }

    @Override
    public boolean store(Tile tile) {
        if (tile.isFlipped()) {
            return this.storeSpecial(tile);
        } else {
            return this.writeCached(tile);
        }
    }

    /**
     * Lists entries whose names start with "T1_" plus the prefix plus "_" in the storage's default
     * directory.
     */
    public File[] listTier1Files(String prefix) {
        Tier1Filter filter = new Tier1Filter(this, prefix);
        return this.storage.listFilesIn(null, filter);
    }

    @Override
    public void loadIndex() {
    }

    public boolean storeSpecial(Tile tile) {
        return false;
    }

    public File[] listTier0Files() {
        Tier0Filter filter = new Tier0Filter(this);
        return this.storage.listFilesIn(null, filter);
    }
}
