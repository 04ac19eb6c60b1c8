/*
 * Owns one insecure RFCOMM socket to a device's SPP service and runs its read and write loop on
 * the thread that calls readLoop. connect opens the socket and returns null on any failure.
 * readLoop polls the input, and while state is 0 it sends queued commands or a keep-alive frame.
 * It splits incoming text into '#'-separated frames that start with '*' and passes them to the
 * listener, except type 255 frames, which drive a firmware upload. Other threads use queueCommand,
 * setFirmware, setKeepAlive and cancel, and readLoop closes the socket when it ends.
 */
package app.bluetooth.socket;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.license.BaseConnection;
import app.license.FileInfo;
import app.license.FirmwareImage;
import app.license.FrameData;
import app.license.LinkListener;
import app.license.ReceiverCommand;
import app.license.Packet;
import app.util.DataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

public class RfcommConnection {
    private final String address;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final BluetoothSocket socket;
    /**
     * Replaced by setKeepAlive from another thread. It is volatile so the next keep-alive sends
     * the new frame.
     */
    private volatile byte[] keepAliveFrame;
    private final LinkListener callback;
    private volatile boolean stopped = false;
    private volatile Thread reader;
    private FirmwareImage firmware = null;
    /**
     * Set by setFirmware. readLoop clears it and sends the start frame in a pass with no input
     * waiting.
     */
    private volatile boolean firmwareChanged = false;
    /**
     * Vector is synchronized, so other threads may add commands while readLoop takes from index 0.
     * Commands go out oldest first, one per loop pass.
     */
    private Vector<ReceiverCommand> commandQueue = new Vector<>(5);

    private RfcommConnection(String address, BluetoothSocket socket, InputStream in, OutputStream out, LinkListener cb, String keepAlive) {
        this.address = address;
        this.socket = socket;
        this.inputStream = in;
        this.outputStream = out;
        this.callback = cb;
        keepAliveFrame = BaseConnection.buildDeviceRequest(keepAlive, address);
    }

    /**
     * The standard Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @SuppressLint("NewApi")
    public static RfcommConnection connect(BluetoothAdapter adapter, String address, LinkListener cb, String keepAlive) {
        BluetoothSocket socket = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // An inquiry that is still running slows or disrupts connection setup, so it is
            // cancelled first.
            adapter.cancelDiscovery();
            socket = adapter.getRemoteDevice(address).createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            in = socket.getInputStream();
            out = socket.getOutputStream();
            return new RfcommConnection(address, socket, in, out, cb, keepAlive);
        } catch (Exception e) {
            // The error is logged under INITERR, then whatever was already opened is closed before
            // null is returned.
            cb.onInfo(Log.DEBUG, "INITERR", e.getMessage());
            closeQuietly(socket, in, out);
        }
        return null;
    }

    private void logMessage(String tag, String text) {
        if (text == null)
            text = "";
        // A null text is logged as empty, and longer texts are cut to 128 characters followed by
        // an ellipsis.
        callback.onInfo(Log.DEBUG, tag, text.length() > 128 ? text.substring(0, 128) + "..." : text);
    }

    private static void closeQuietly(BluetoothSocket socket, InputStream in, OutputStream out) {
        if (out != null)
            try {
                out.close();
            } catch (IOException ignore) {
            }
        if (in != null)
            try {
                in.close();
            } catch (IOException ignore) {
            }
        if (socket != null)
            try {
                socket.close();
            } catch (IOException ignore) {
            }
    }

    private void writeFrame(String opCode, byte[] frame, boolean asHex) throws IOException {
        outputStream.write(frame);
        // At most length-1 bytes, capped at 30, are logged, so the last byte never appears. For
        // example, a 50-byte frame logs 30 bytes and a 10-byte frame logs 9.
        callback.onInfo(Log.DEBUG, opCode, asHex ? DataUtils.toHex(frame, 0, Math.min(frame.length - 1, 30)) : new String(frame, 0, Math.min(frame.length - 1, 30)));
    }

    public void cancel() {
        // Only this flag makes readLoop return true. The interrupt only ends its current sleep
        // early.
        stopped = true;
        Thread reader = this.reader;
        if (reader != null)
            reader.interrupt();
    }

    public void queueCommand(ReceiverCommand command) {
        commandQueue.add(command);
    }

    public void setFirmware(FirmwareImage firmware) {
        // The image is written before the volatile flag, so readLoop sees the new image once it
        // sees the flag.
        this.firmware = firmware;
        this.firmwareChanged = true;
    }

    public void setKeepAlive(String keepAlive) {
        this.keepAliveFrame = BaseConnection.buildDeviceRequest(keepAlive, address);
    }

    public boolean readLoop() {
        // Recorded so that cancel can interrupt this thread's sleeps.
        reader = Thread.currentThread();
        callback.onInfo(Log.DEBUG, "CONN", "CLASSIC");
        long KEEP_ALIVE_TIME = 10000;
        // The first keep-alive goes out 10 s after the loop starts, unless a command is queued
        // sooner.
        long keepAliveDeadline = System.currentTimeMillis() + KEEP_ALIVE_TIME;
        byte[] buffer = new byte[512];
        String pending = "";
        String exceptionMessage = null;
        // Commands and keep-alives are sent only while state is 0. It becomes 1 after a firmware
        // start frame. It goes back to 0 on an isAck frame, on a missing image, or when hasMore is
        // true.
        int state = 0;
        try {
            while (!stopped) {
                // Each send, whether a command or a keep-alive, moves the keep-alive deadline 10 s
                // forward.
                if (state == 0 && (keepAliveDeadline < System.currentTimeMillis() || !commandQueue.isEmpty())) {
                    keepAliveDeadline = KEEP_ALIVE_TIME + System.currentTimeMillis();
                    if (!commandQueue.isEmpty()) {
                        writeFrame("CMD", commandQueue.elementAt(0).toBytes(), false);
                        commandQueue.removeElementAt(0);
                    } else
                        writeFrame("KA CL", keepAliveFrame, false);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignore) {
                    }
                }

                if (stopped)
                    break;

                // An idle poll sleeps 1.9 s. The sleep drops to 100 ms after data arrives, and to
                // 1 s after a firmware packet is sent.
                int delay = 1900;
                if (inputStream.available() > 0) {
                    delay = 100;
                    // available() guards the read so the loop does not block here and can keep
                    // sending keep-alives.
                    int readLen = inputStream.read(buffer, 0, buffer.length);

                    // Decoded with the platform default charset, with the unfinished tail of the
                    // previous read put in front.
                    String decoded = pending + new String(buffer, 0, readLen);
                    // A frame cut off at the end of this read waits for its tail in the next one.
                    pending = decoded.substring(decoded.lastIndexOf('#') + 1);
                    // For example, pending "" and read "*A#*B#*C" give pending "*C" and frames
                    // "*A" and "*B". With no '#' at all, lastIndexOf returns -1 and all the text
                    // stays pending.
                    String[] frames = decoded.substring(0, decoded.length() - pending.length()).split("#");
                    for (String frame : frames) {
                        // Pieces that do not start with '*' are skipped, including the empty
                        // pieces that "##" produces.
                        if (!frame.startsWith("*"))
                            continue;
                        Packet packet = new Packet(frame.substring(1));
                        // type 255 carries firmware update frames
                        if (packet.type != 255) {
                            callback.onPacket(packet);
                            continue;
                        } else {
                            FrameData fwFrame = new FrameData(packet);
                            // On an isAck frame, FWERR is logged and progress -1 with code 999 is
                            // reported. The block below still runs if an image is held.
                            if (fwFrame.isAck()) {
                                logMessage("FWERR", frame);
                                state = 0;
                                callback.onProgress(-1, 999);
                            } else if (firmware == null) {
                                firmware = callback.openFile(new FileInfo(fwFrame.getStatus(), fwFrame.getType(), null));
                            }

                            if (firmware != null) {
                                callback.onStateChanged(firmware.progressOf(fwFrame));
                                // The reply is the image's packet for this frame. The device then
                                // gets 20 s before the next keep-alive.
                                writeFrame("FWDA", firmware.packetFor(fwFrame), true);
                                keepAliveDeadline = System.currentTimeMillis() + 20000;
                                // While more data remains, progress is reported with code 200 and
                                // state goes back to 0.
                                if (firmware.hasMore(fwFrame)) {
                                    callback.onProgress(firmware.progressOf(fwFrame), 200);
                                    state = 0;
                                }
                                delay = 1000;
                            } else {
                                state = 0;
                                // A type 255 frame with no image available reports progress -1
                                // with code 404.
                                callback.onProgress(-1, 404);
                            }
                        }
                    }
                } else if (firmwareChanged) {
                    // New firmware is acted on only in a pass where no input is waiting.
                    firmwareChanged = false;
                    if (firmware != null) {
                        // Setting state to 1 holds back commands and keep-alives until the device
                        // answers the start frame.
                        writeFrame("FWSTART", firmware.buildStartFrame(), true);
                        state = 1;
                        keepAliveDeadline = System.currentTimeMillis() + 20000;
                    } else {
                        callback.onProgress(-1, 404);
                    }
                }

                if (!stopped)
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ignore) {
                    }
            }
        } catch (Exception e) {
            // Any exception, such as a socket closed by a dropped link, ends the loop, and its
            // message is logged under DCONN.
            exceptionMessage = e.getMessage();
        }
        closeQuietly(socket, inputStream, outputStream);
        callback.onInfo(Log.DEBUG, "DCONN", exceptionMessage);
        // This is false after a failure, so RfcommClient reconnects. It is true only after cancel.
        return stopped;
    }
}
