/*
 * Base for a Bluetooth device link: create returns an RfcommClient for classic devices or a
 * BleTransport for LE ones, and each subclass implements connect, send and the file and message
 * callbacks. Static helpers map device types to a mode number and build the text device request.
 */
package app.license;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import app.ble.gatt.BleTransport;
import app.bluetooth.socket.RfcommClient;
import app.util.DataUtils;

public abstract class BaseConnection {
    final public int mode;
    final public Context context;
    final public BluetoothAdapter adapter;
    final public SavedDevice settings;
    final public LinkListener listener;
    public String address;

    public static byte[] key = "*L#".getBytes();

    public ChannelInfo info = null;

    /**
     * Grows the wait with the attempt count: 0 to 2 give 5000, 3 to 5 give 10000, and 6 or more
     * give 30000.
     */
    protected int timeoutFor(int count) {
        return count < 3? 5000: count < 6? 10000: 30000;
    }

    // Static methods
    public static int mapMode(int protocol, int def) {
        // Classic maps to 1 and LE to 2; any other type returns def.
        switch (protocol) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC: return 1;
            case BluetoothDevice.DEVICE_TYPE_LE: return 2;
        }
        return def;
    }

    /**
     * Returns null when settings.type is neither classic nor LE, so callers must check the result.
     */
    static public BaseConnection create(Context context, SavedDevice settings, LinkListener listener, String address) {
        switch (settings.type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:   return new RfcommClient(context, settings, listener, address);
            case BluetoothDevice.DEVICE_TYPE_LE:        return new BleTransport(context, settings, listener, address);
        }
        return null;
    }

    @SuppressLint("NewApi")
    public static int modeFor(BluetoothDevice device, int def) {
        // Below Lollipop the device type is not queried and def is returned as is.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP? mapMode(device.getType(), def): def;
    }

    public static String buildTag(String s1, String s2) {
        // Example: if DataUtils.hashString("42" + x) % 89999 is 123, buildTag("42", x) gives
        // "04210123".
        return "0" + s1 + String.valueOf(10000 + DataUtils.hashString(s1 + s2) % 89999);
    }

    public static String randomTag(String s1) {
        return buildTag(String.valueOf(DataUtils.randomOffset(1000, 8999)), s1);
    }

    public static byte[] buildDeviceRequest(String address, String id) {
        // Produces text like "&di=<address>,255,,,,<tag>#", with "0" in place of a null address;
        // getBytes uses the platform default charset.
        String s = String.format("&di=%s,%d,,,,%s#",
                address != null? address: "0", 0xff, randomTag(id));
        return s.getBytes();
    }

    public BaseConnection(Context context, int mode,
                          BluetoothAdapter adapter,
                          SavedDevice settings,
                          LinkListener listener,
                          String address)
    {
        this.context = context;
        this.adapter = adapter;
        this.settings = settings;
        this.listener = listener;
        this.address = address != null? new String(address): null;
        this.mode = mode;
    }

    public void log(String tag, String message) {
        if (message == null) message = "";
        // Messages over 100 characters are cut to 100 plus "..."; null is sent as empty text,
        // always with info code 3.
        if (message.length() > 100) {
            message = message.substring(0, 100) + "...";
        }
        listener.onInfo(3, tag, message);
    }

    // Overridable methods
    public abstract void connect();

    public abstract void send(String cmd);

    public abstract void onFile(FirmwareImage ri);

    public void onReset() {}

    public abstract void onMessage(ReceiverCommand command);

    // Methods
    public boolean isSecure() {
        return mode == 2;
    }

    public boolean isAdapterEnabled() {
        return adapter != null && adapter.isEnabled();
    }
}
