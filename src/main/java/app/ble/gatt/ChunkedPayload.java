package app.ble.gatt;

import app.util.DataUtils;

/**
 * One queued BLE write payload, sliced into chunkSize pieces.
 * Drained by GattWriter; once advance() returns false, the entry is done.
 *
 * headerSent tracks whether the summary line was already logged so it is not
 * repeated for later chunks — only the per-chunk hex dump is logged then.
 */
public class ChunkedPayload {
    private final byte [] data;
    private final int length;
    public final boolean hex;
    public final String tag;
    private int index = 0;
    private final int chunkSize;
    public boolean headerSent = false;

    public ChunkedPayload(String tag, boolean hex, byte [] data, int chunkSize) {
        this.tag = tag;
        this.hex = hex;
        this.data = data;
        this.length = data.length;
        this.chunkSize = chunkSize;
    }

    /** Hex preview of one written chunk. */
    public static String describeData(int retry, byte [] bytes) {
        // The dump is capped at the first 100 bytes of the chunk.
        return "retry=" + String.valueOf(retry) + "," + DataUtils.toHex(bytes, 0, Math.min(bytes.length, 100));
    }

    /** @return the chunk at number, or null when number lies past the end of the data. */
    private byte [] chunkAt(int number) {
        // Example: chunkSize 20 and length 45 give chunks at 0, 20 and 40 with counts 20, 20 and
        // 5. Chunk 3 starts at 60 and yields null. count may be negative here, but the position
        // check returns before it is used.
        final int position = number * chunkSize;
        final int count = Math.min(length - position, chunkSize);

        if(position >= length) {
            return null;
        }
        byte [] chunk = new byte[count];

        System.arraycopy(data, position, chunk, 0, count);
        return chunk;
    }

    /** @return true when @number is the final chunk for this payload. */
    private boolean isLastChunk(int number) {
        // With length 45 and chunkSize 20, chunk 2 is last because 3*20=60 >= 45. An empty payload
        // has chunk 0 as last, yet currentChunk() returns null for it.
        return (number + 1) * chunkSize >= length;
    }

    /** Hex or text preview of the whole payload. */
    public String describe(int retry) {
        String dump;

        if(hex) {
            dump = DataUtils.toHex(data, 0, Math.min(data.length, 100));
        } else {
            dump = new String(data, 0, Math.min(data.length, 100));
        }
        return "retry=" + String.valueOf(retry) + "," + dump;
    }

    /** Slice currently being written. Null when the payload is fully consumed. */
    public byte [] currentChunk() { return chunkAt(index); }

    /**
     * Move to the next slice.
     * @return false when the previous slice was the last one (entry should be removed
     *         from the queue), true otherwise.
     */
    public boolean advance() {
        // index stays on the final chunk, so currentChunk() keeps returning it after advance() has
        // returned false.
        if(isLastChunk(index)) {
            return false;
        }
        index++;
        return true;
    }

    public void markHeaderSent() { headerSent = true; }
}
