/*
 * Callback pair for a network operation: progress counts while it runs, then its result.
 */
package app.billing;

/**
 * Gets progress counts for a network operation and its NetResult.
 */
public interface NetStatusListener {
    void onProgress(int eventType, int total, int current);
    void onResult(NetResult result);
}
