package app.ble.gatt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import app.license.BaseConnection;
import app.license.ChunkAssembler;
import app.license.FileInfo;
import app.license.FirmwareImage;
import app.license.FrameData;
import app.license.LinkListener;
import app.license.ReceiverCommand;
import app.license.Packet;
import app.license.SavedDevice;

import java.util.UUID;

/**
 * LE link to a saved device. The GATT handle, connection state and autoConnect flag are static, so
 * every instance shares one connection.
 */
@SuppressLint("NewApi")
@TargetApi(18)
public class BleTransport extends BaseConnection {
    // Wire protocol UUIDs
    static final UUID NOTIFY_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    static final UUID WRITE_UUID  = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

    // Class-level statics: a single BluetoothGatt shared by all instances.
    private static BluetoothGatt connectedGatt = null;
    /**
     * After the first connect this does not mirror the connectGatt argument: true means the single
     * gatt.connect() retry has been issued.
     */
    static boolean autoConnect = false;
    static volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    final BluetoothGattCharacteristic notifyCharacteristic =
            new BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    final BluetoothGattCharacteristic writeCharacteristic =
            new BluetoothGattCharacteristic(WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);

    GattWriter writer;
    /**
     * 20 bytes is the default ATT payload at MTU 23; onMtuChanged leaves it unchanged.
     */
    int chunkSize = 20;

    private FirmwareImage firmware = null;
    private ChunkAssembler frameParser = new ChunkAssembler();

    // Allows the status-133 notification after a failed reconnect.
    boolean allowReconnect = true;

    private final BluetoothGattCallback gattCallback = new GattCallbackHandler(this);
    private final BroadcastReceiver stateReceiver = new BluetoothStateReceiver(this);

    public BleTransport(Context context, SavedDevice settings, LinkListener listener, String address) {
        super(context, BluetoothDevice.DEVICE_TYPE_LE, ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(), settings, listener, address);
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Called from the GATT callback when the device pushes a notify chunk.
     * The chunk is fed to the assembler, which returns the frames that are now
     * complete. For each frame: dispatch to onPacket() or feed into FirmwareImage.
     */
    void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Incoming data means the link is up.
        if(connectionState != BluetoothProfile.STATE_CONNECTED) {
            BleTransport.connectionState = BluetoothProfile.STATE_CONNECTED;
            listener.onConnected();
        }

        byte [] value = characteristic.getValue();

        // Empty notifications never reach the assembler.
        if(value == null || (value.length <= 0)) {
            return;
        }
        // Bytes are decoded with the platform default charset, and frames are assembled as text.
        // null means no frame is complete yet.
        String [] frames = frameParser.feed(new String(value));

        if(frames == null) {
            return;
        }

        for(String rawFrame : frames) {
            // Frames without the leading '*' are logged as DA? and skipped.
            if(!rawFrame.startsWith("*")) {
                log("DA?", rawFrame);
                continue;
            }
            // Payload is prefixed with '*'; strip it before parsing.
            final Packet packet = new Packet(rawFrame.substring(1));

            if(packet.type != 255) {
                listener.onPacket(packet);
                continue;
            }

            // Type 255 carries firmware transfer frames.
            final FrameData frame = new FrameData(packet);

            // When isAck() is true, code 999 is reported and keep-alive resumes. The frame then
            // still goes through the firmware steps below.
            if(frame.isAck()) {
                log("FWERR", rawFrame);
                reportError(-1, 999);
            } else if(firmware == null) {
                firmware = listener.openFile(new FileInfo(frame.getStatus(), frame.getType(), null));
            }

            // With no image available, code 404 is reported and keep-alive resumes.
            if(firmware == null) {
                reportError(-1, 404);
                continue;
            }
            listener.onStateChanged(firmware.progressOf(frame));
            // Each firmware frame is answered with a packet from the image. A null packet is
            // dropped by sendToWriter.
            sendToWriter("FWDA", firmware.packetFor(frame), true);

            if(firmware.hasMore(frame)) {
                listener.onProgress(firmware.progressOf(frame), 200);
            }
        }
    }

    /**
     * Push @data into the GattWriter queue. Silently no-op if @data or writer is null.
     */
    private void sendToWriter(String tag, byte [] data, boolean hex) {
        if((data != null) && (writer != null)) {
            writer.enqueue(tag, hex, data);
        }
    }

    /** Forward a progress code to the UI and resume the keep-alive that was paused during transfer. */
    private void reportError(int percent, int code) {
        // percent -1 is passed together with an error code.
        listener.onProgress(percent, code);

        if(writer != null) {
            writer.resumeKeepAlive();
        }
    }

    /** Clears the static GATT state. */
    final void resetState() {
        // Closing releases the shared GATT client. autoConnect false makes the next connect()
        // create a fresh connectGatt.
        BleTransport.connectionState = BluetoothProfile.STATE_DISCONNECTED;

        if(connectedGatt != null) {
            connectedGatt.close();
        }
        connectedGatt = null;
        BleTransport.autoConnect = false;
    }

    @Override
    public void onReset() {
        // Unregister the BT-state broadcast receiver before the base reset runs.
        try {
            // unregisterReceiver throws when the receiver is not registered, for example on a
            // second reset. That is ignored so the rest of the reset still runs.
            context.unregisterReceiver(stateReceiver);
        } catch(Exception ignored) {}

        // The writer thread is stopped before the GATT handle it writes through is closed in
        // resetState().
        if(writer != null) {
            writer.stop();
        }
        writer = null;
        resetState();
        super.onReset();
    }

    @Override
    public void onMessage(ReceiverCommand message) {
        sendToWriter("CMD", message.toBytes(), message.isFile);
    }

    @Override
    public void onFile(FirmwareImage firmware) {
        // The image is stored even without a writer, but the start frame is only sent when a
        // writer exists. Keep-alive stays paused until reportError() or an explicit resume.
        this.firmware = firmware;
        byte [] startFrame = this.firmware.buildStartFrame();

        if(writer != null) {
            writer.pauseKeepAlive();
            sendToWriter("FWSTART", startFrame, true);
        }
    }

    /**
     * Open the GATT connection. Uses connectGatt(context, false, callback) — direct mode,
     * NOT autoConnect — so single connect attempt; retries are issued from the
     * disconnect callback. When a GATT object already exists, it is reconnected
     * once and autoConnect is set.
     */
    @Override
    public void connect() {
        // Without an enabled adapter no GATT call is made; the listener gets onAdapterOff instead.
        if(!isAdapterEnabled()) {
            listener.onAdapterOff();
            return;
        }

        if(connectedGatt == null) {
            BluetoothDevice device = adapter.getRemoteDevice(settings.address);

            if(device == null) {
                return;
            }
            BleTransport.autoConnect = false;
            connectedGatt = device.connectGatt(context, BleTransport.autoConnect, gattCallback);
        } else if(!BleTransport.autoConnect) {
            connectedGatt.connect();
            BleTransport.autoConnect = true;
        }
        connectionState = BluetoothProfile.STATE_CONNECTING;
        // The listener hears onConnecting while a connect is pending, just as after a drop.
        listener.onConnecting();
        log("INIT", "auto=" + String.valueOf(BleTransport.autoConnect));
    }

    @Override
    public void send(String keepAlive) {
        if(writer != null) {
            writer.preparePayload(keepAlive);
        }
    }
}
