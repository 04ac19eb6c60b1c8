/*
 * One background thread does all writes to a GATT characteristic in order, cutting each payload
 * into chunkSize slices with retries, and sends a keep-alive request when idle. The queue, the
 * stop flag and the waits share the queue monitor. wait() releases that monitor, so enqueue() and
 * stop() can get in between writes. start() runs the loop, and stop() ends it at its next check.
 */
package app.ble.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import app.license.BaseConnection;
import app.license.LinkListener;

import java.util.Vector;

@SuppressLint("NewApi")
public class GattWriter implements Runnable {
    private static final String THREAD_NAME = "b";

    private final LinkListener logger;
    private final String address;
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final int chunkSize;
    private final Vector<ChunkedPayload> queue = new Vector<>(5);

    private boolean stopped = false;
    private volatile boolean keepAlivePaused = false;
    /**
     * No keep-alive is sent before this time. It is 0 when the thread starts, so an idle queue
     * sends one at once.
     */
    private long keepAliveDeadline;
    // Last formatted keep-alive payload — re-used each time a 10s slot expires.
    private volatile byte [] payload;

    public GattWriter(LinkListener logger, String address, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int chunkSize, String keepAlive) {
        this.logger = logger;
        this.address = address;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.chunkSize = chunkSize;
        // Builds the first keep-alive so that payload is set before run() can use it.
        preparePayload(keepAlive);
    }

    public void stop() {
        synchronized(queue) {
            stopped = true;
            // Wakes a waiting run() so it sees stopped without sitting out its timeout.
            queue.notify();
        }
    }

    public void preparePayload(String keepAlive) {
        payload = BaseConnection.buildDeviceRequest(keepAlive, address);
    }

    public void enqueue(String tag, boolean hex, byte [] data) {
        synchronized(queue) {
            queue.add(new ChunkedPayload(tag, hex, data, chunkSize));
            queue.notify();
        }
    }

    public void start() {
        new Thread(this, THREAD_NAME).start();
    }

    public void pauseKeepAlive() { keepAlivePaused = true; }

    public void resumeKeepAlive() {
        keepAlivePaused = false;
        // Resuming also pushes the next keep-alive 60s out instead of sending one at once.
        keepAliveDeadline = System.currentTimeMillis() + 60000L;
    }

    @Override
    public void run() {
        keepAliveDeadline = 0L;

        while(!stopped) {
            synchronized(queue) {
                // Pick the next payload to write. If the queue is empty AND we have a
                // reason to do so, fabricate a keep-alive payload via the enqueue() path
                // (so the chunking machinery and per-chunk dump stay uniform). Otherwise
                // wait up to 5s for new work and re-loop.
                ChunkedPayload pending = null;

                if(queue.isEmpty()) {
                    // On an idle, unpaused pass after the deadline, the keep-alive is queued and
                    // the deadline moves 10s ahead.
                    if(keepAlivePaused || (keepAliveDeadline >= System.currentTimeMillis())) {
                        try {
                            queue.wait(5000);
                        } catch(InterruptedException ignored) {}
                    } else {
                        keepAliveDeadline = System.currentTimeMillis() + 10000;
                        enqueue("KA LE", false, payload);
                    }
                } else {
                    pending = queue.elementAt(0);
                    queue.removeElementAt(0);
                }

                // Drain the popped payload chunk by chunk.
                int retry = 0;
                int backoff = 10;

                // A payload gets at most 50 failed writes in a row. After that the loop ends and
                // the popped payload, already logged as SENDERR, is dropped.
                while(!stopped && pending != null && (retry < 50)) {
                    byte [] slice = pending.currentChunk();
                    characteristic.setValue(slice);

                    if(gatt.writeCharacteristic(characteristic)) {
                        if(!pending.headerSent) {
                            logger.onInfo(3, pending.tag, pending.describe(retry));
                            pending.markHeaderSent();
                        }
                        logger.onInfo(3, pending.tag, ChunkedPayload.describeData(retry, slice));

                        // A false result means the last slice was written. For example, 45 bytes
                        // with chunkSize 20 finish after slices 0, 1 and 2, and slice 2 holds 5
                        // bytes.
                        if(!pending.advance()) {
                            pending = null;
                        }
                        retry = 0;
                    } else {
                        if(++retry >= 50) {
                            logger.onInfo(3, "SENDERR", pending.describe(retry));
                        }
                        // The retry count clamped to 10..20 ms: retry 3 gives 10, 15 gives 15 and
                        // 30 gives 20. A later success does not reset it.
                        backoff = Math.max(Math.min(retry, 20), 10);
                        try {
                            queue.wait(backoff);
                        } catch(InterruptedException ignored) {}
                    }

                    try {
                        // Each slice, written or not, is followed by this pause, so a failed write
                        // waits twice.
                        queue.wait(backoff);
                    } catch(InterruptedException ignored) {}
                }
            }
        }
    }
}
