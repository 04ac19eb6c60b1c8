/*
 * Keeps a classic RFCOMM link to a saved device alive on its own thread. connect starts that
 * thread. Its run loop opens an RfcommConnection and hands the thread to readLoop until the link
 * ends. It then sleeps and tries again, until onReset sets cancelled. Commands, firmware and
 * keep-alive text from other threads go to the current connection, and they are dropped when no
 * connection is open.
 */
package app.bluetooth.socket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.license.BaseConnection;
import app.license.FirmwareImage;
import app.license.LinkListener;
import app.license.ReceiverCommand;
import app.license.SavedDevice;

public class RfcommClient extends BaseConnection implements Runnable {
    private static final String threadName = "b";

    private volatile boolean cancelled = false;
    private RfcommConnection connection;

    public RfcommClient(Context ctx, SavedDevice device, LinkListener callback,
                        String keepAlive) {
        super(ctx, BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothAdapter.getDefaultAdapter(), device, callback, keepAlive);
    }

    @Override
    public void onReset() {
        cancelled = true;
        // The field is read once into a local variable so the null check and the call use the same
        // object while run may clear the field.
        RfcommConnection connection = this.connection;
        if (connection != null)
            connection.cancel();
        super.onReset();
    }

    @Override
    public void connect() {
        new Thread(this, threadName).start();
    }

    @Override
    public void onMessage(ReceiverCommand m) {
        RfcommConnection connection = this.connection;
        if (connection != null)
            connection.queueCommand(m);
    }

    @Override
    public void onFile(FirmwareImage firmware) {
        RfcommConnection connection = this.connection;
        if (connection != null)
            connection.setFirmware(firmware);
    }


    @Override
    public void send(String keepAlive) {
        RfcommConnection connection = this.connection;
        if (connection != null)
            connection.setKeepAlive(keepAlive);
    }

    @Override
    public void run() {
        int delay = 10000;
        while (!cancelled) {
            if (isAdapterEnabled()) {
                listener.onConnecting();
                // connect returns null on failure. Delay then keeps its last value, which is 10000
                // ms on the first attempt.
                connection = RfcommConnection.connect(adapter, settings.address, listener, address);
                if (connection != null) {
                    listener.onConnected();
                    // readLoop returns true only after cancel, so a dropped link keeps this loop
                    // retrying while a reset ends it.
                    if (!cancelled)
                        cancelled = connection.readLoop();
                    connection = null;
                    delay = timeoutFor(0);
                }
            } else {
                listener.onAdapterOff();
                delay = 10000;
            }
            // After a reset the wait is skipped. An interrupt only cuts the wait short, and the
            // loop then checks cancelled again.
            if (!cancelled)
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ignore) {
                }
        }
        listener.onStopped();
    }
}
