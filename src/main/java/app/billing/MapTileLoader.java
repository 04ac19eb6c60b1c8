/*
 * Runs a background thread that loads map tiles from an overlay stream, the caches or the network,
 * and hands each finished tile to a TileReadyListener. Tiles come in through queueTile. Network
 * replies arrive in onResponse, are marked stale and re-queued at the front, so the same thread
 * stores them in the cache before delivering them. Both queues are guarded by the pendingQueue
 * monitor. Call configure and setConsumer first, then openCaches, which builds the caches and
 * starts the thread.
 */
package app.billing;

import app.map.view.Tile;
import app.map.view.TileReadyListener;
import app.track.ApiRequest;
import app.util.DataUtils;

import java.io.InputStream;
import java.util.Vector;

public class MapTileLoader implements app.map.view.TileListener, ResponseListener, Runnable {
    /**
     * Also serves as the lock and the wait/notify monitor for both queues.
     */
    private final Vector pendingQueue;
    /**
     * Holds tiles queued with p == -1. These are taken before any pending tile and are never
     * cleared when the priority changes.
     */
    private final Vector priorityQueue;
    private final HttpWorker dispatcher;
    private final ApiRequest urlBuilder;
    private final String baseUrl;
    private CacheStore primaryCache;
    private CacheStore fallbackCache;
    private boolean stopped;
    private TileReadyListener consumer;
    private String key;
    private boolean useMemory;
    private int maxEntries;
    private int mapId;
    private boolean allowNetwork;
    /**
     * The current batch value: queueing with a different non -1 value drops every tile still
     * pending from the old batch.
     */
    private int priority;
    private final StreamOpener streamOpener;

    public MapTileLoader(String baseUrl, ApiRequest urlBuilder, HttpWorker dispatcher, StreamOpener streamOpener) {
        this.stopped = false;
        this.pendingQueue = new Vector(20);
        this.priorityQueue = new Vector(20);
        this.key = "";
        this.useMemory = false;
        this.maxEntries = 0;
        this.mapId = 0;
        this.allowNetwork = false;
        this.priority = 0;
        this.urlBuilder = urlBuilder;
        this.dispatcher = dispatcher;
        this.streamOpener = streamOpener;
        if (baseUrl == null) {
            baseUrl = "";
        }
        this.baseUrl = new String(baseUrl);
    }

    private void onIdle(int timeoutSecs) {
    }

    private void requestTile(Tile tile) {
        // onResponse casts result.payload back to a Tile, so the tile has to travel with this
        // request.
        BillingRequest req = new BillingRequest(this, 20, tile.getRequestTag(), tile.partialCacheKey(true), 0, tile);
        // The tile writes its query into the request. GETMAP is added only for the default source
        // (this app's server). The request is queued either way.
        if (tile.buildRequest(req)) {
            req.addRawPart(this.urlBuilder.buildSyCommand("GETMAP", this.mapId));
        }
        this.dispatcher.enqueue(req);
    }

    /**
     * Provider bit 1 allows the overlay and cache lookups, and bit 2 allows a network request.
     * With flags 3, the caches are tried first and the network only if they miss; with flags 2,
     * the request is sent straight away. A sent request returns early, so the consumer hears about
     * that tile only after its reply comes back stale.
     */
    private void processRequest(Tile tile) {
        boolean loaded = false;
        if (tile.isStale()) {
            if (tile.hasData()) {
                // A stale tile is written to the primary cache before decodeStoredData runs. A
                // stale tile without data goes to the consumer unchanged.
                this.primaryCache.store(tile);
                tile.decodeStoredData();
            }
        } else {
            int flags = tile.getProvider();
            if ((flags & 1) == 1) {
                if (tile.hasOverlay()) {
                    // The overlay stream is looked up by cacheKey(false). When it fails to decode,
                    // the caches are tried next.
                    InputStream stream = this.streamOpener.openStream(tile.cacheKey(false));
                    loaded = tile.decodeStream(stream);
                }
                if (!loaded) {
                    loaded = this.primaryCache.load(tile);
                }
                if ((!loaded) && (this.fallbackCache != null)) {
                    loaded = this.fallbackCache.load(tile);
                }
            }
            if ((!loaded) && ((flags & 2) == 2) && (this.allowNetwork)) {
                requestTile(tile);
                return;
            }
        }
        this.consumer.onTileReady(tile);
    }

    /**
     * Only caches that already exist are reconfigured. Before openCaches the fields are null, and
     * the factory takes key and maxEntries directly.
     */
    public void refreshCaches() {
        if (this.primaryCache != null) {
            this.primaryCache.reconfigure(this.key, this.maxEntries);
        }
        if (this.fallbackCache != null) {
            this.fallbackCache.reconfigure(this.key, this.maxEntries);
        }
    }

    /**
     * Calls made after stopping are ignored. For example, with priority 0, queueTile(5, t) clears
     * pendingQueue, stores 5 and queues t. The notify wakes the loader thread if it is waiting.
     */
    @Override
    public void queueTile(int p, Tile tile) {
        synchronized (this.pendingQueue) {
            if (!this.stopped) {
                Vector queue;
                if (p == -1) {
                    queue = this.priorityQueue;
                } else {
                    if (p != this.priority) {
                        this.pendingQueue.removeAllElements();
                        this.priority = p;
                    }
                    queue = this.pendingQueue;
                }
                queue.addElement(tile);
                this.pendingQueue.notify();
            }
        }
    }

    /**
     * Only the consumer is stored; the listener argument is not kept.
     */
    public void setConsumer(TileReadyListener consumer, NetStatusListener listener) {
        this.consumer = consumer;
    }

    /**
     * The fourth field of the ";"-separated info becomes the tile's extra data, so "a;b;c;d" gives
     * "d", and fewer than four fields give null. With no body, the tile is re-queued without data
     * and reaches the consumer as it is.
     */
    @Override
    public void onResponse(HttpResult result) {
        Tile tile = (Tile) result.payload;
        tile.markStale();
        if (result.body != null) {
            String data = null;
            if (result.info != null) {
                Vector parts = DataUtils.splitToVector(result.info, ";");
                if (parts.size() > 3) {
                    data = (String) parts.elementAt(3);
                }
            }
            tile.setData(result.body, data);
        }
        queueTile(-1, tile);
    }

    /**
     * The model argument is not stored.
     */
    public void configure(String key, boolean useMemory, int maxEntries, int mapId, String model, boolean allowNetwork) {
        this.key = new String(key);
        this.useMemory = useMemory;
        this.maxEntries = maxEntries;
        this.mapId = mapId;
        this.allowNetwork = allowNetwork;
        refreshCaches();
    }

    /**
     * Builds one MemoryCacheStore when storage is usable. Otherwise it builds a FileCacheStore
     * with useMemory as its fallback flag, plus a MemoryCacheStore fallback when storage is
     * available. Each call starts another loader thread.
     */
    public void openCaches() {
        if (CacheStore.isStorageUsable(this.baseUrl)) {
            this.primaryCache = CacheStore.createCache(0, this.baseUrl, this.key, this.maxEntries, true);
            this.fallbackCache = null;
        } else {
            this.primaryCache = CacheStore.createCache(1, this.baseUrl, this.key, this.maxEntries, this.useMemory);
            this.fallbackCache = CacheStore.isStorageAvailable() ? new MemoryCacheStore(this.key, this.maxEntries) : null;
        }
        new Thread(this, "MAP").start();
    }

    @Override
    public void run() {
        int nextWait = 0;
        boolean idlePending = false;
        // The indexes are built before the first tile is taken, because MemoryCacheStore.load and
        // trim use the index.
        this.primaryCache.loadIndex();
        if (this.fallbackCache != null) {
            this.fallbackCache.loadIndex();
        }
        while (!this.stopped) {
            Tile tile = null;
            synchronized (this.pendingQueue) {
                if (priorityQueue.size() > 0) {
                    tile = (Tile) priorityQueue.elementAt(0);
                    priorityQueue.removeElementAt(0);
                } else if (pendingQueue.size() > 0) {
                    tile = (Tile) pendingQueue.elementAt(0);
                    pendingQueue.removeElementAt(0);
                } else {
                    // The cache is trimmed only when both queues are empty. A nextWait of 0 blocks
                    // until queueTile notifies.
                    primaryCache.trim();
                    try {
                        pendingQueue.wait(nextWait);
                    } catch (InterruptedException _ex) {
                    }
                }
            }
            if (tile != null) {
                // Tiles with priority 1 or 9 act as markers and are never loaded. A priority-1
                // tile shortens the idle wait to 50 ms, and a priority-9 tile cancels that. Any
                // other tile is processed, and continue skips the idle check.
                switch (tile.priority) {
                    case 1:
                        idlePending = true;
                        nextWait = 50;
                        break;
                    case 9:
                        // reset the idle state
                        idlePending = false;
                        nextWait = 0;
                        break;
                    default:
                        processRequest(tile);
                        continue;
                }
            } else if (idlePending) {
                idlePending = false;
                nextWait = 0;
                onIdle(2);
            }
        }
    }
}
