package app.billing;

/**
 * Gets progress counts for a network operation and its NetResult.
 */
public interface TileListener {
    void onProgress(int totalSegments, int host, int segmentLength);
    void onResult(NetResult result);
}
