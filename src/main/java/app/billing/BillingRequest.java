/*
 * Immutable request description built on QueryBuilder. It keeps the caller's listener, type,
 * flags, options and payload, derives a cache key, and picks two timeouts from the type.
 */
package app.billing;

import app.util.QueryBuilder;

public class BillingRequest extends QueryBuilder {
    public final int options;
    public final int extraFlags;
    public final Object payload;
    public final int requestType;
    public final ResponseListener source;
    public final String cacheKey;
    public final int hardTimeout;
    public final int softTimeout;

    public BillingRequest(ResponseListener source,
                          int requestType,
                          int extraFlags,
                          String cachedKey,
                          int options,
                          Object payload) {

        // The key is the type followed by the given key; for example, type 20 with "NA" gives
        // "20NA". RequestQueue.removeByKey matches on it.
        this.cacheKey = String.valueOf(requestType) + cachedKey;
        this.requestType = requestType;
        this.extraFlags = extraFlags;
        this.source = source;
        this.options = options;
        this.payload = payload;

        // Types 10 and 30 use 10000 for both timeouts. Type 20 uses 20000 soft and 40000 hard. Any
        // other type gets 20000 soft and 10000 hard.
        switch (requestType) {
            case 10:
                softTimeout = 10000;
                hardTimeout = 10000;
                break;

            case 20:
                softTimeout = 20000;
                hardTimeout = 40000;
                break;

            case 30:
                softTimeout = 10000;
                hardTimeout = 10000;
                break;

            default:
                softTimeout = 20000;
                hardTimeout = 10000;
        }
    }

    public BillingRequest(ResponseListener source, int requestType, boolean allCached, int options) {
        // allCached true makes the key the current time in milliseconds, so it seldom matches
        // another request. False uses "NA", which all requests of the same type share.
        this(source, requestType, 0, allCached ? String.valueOf(System.currentTimeMillis()) : "NA", options, null);
    }

    public int getUrlIndex() {
        // A baseUrl set through QueryBuilder takes precedence and yields -1; otherwise type 20
        // picks index 1 and every other type picks 0.
        if (baseUrl != null) {
            return -1;
        }

        return requestType == 20 ? 1 : 0;
    }

    public boolean isDeferred() {
        // True exactly when bit 0x400 (1024) of options is set.
        return (options & 0x400) == 1024;
    }
}
