package app.license;

/**
 * A connection reports its state, progress and received packets through these callbacks.
 */
public interface LinkListener {
    void onInfo(int code, String name, String value);
    void onReady();
    void onStateChanged(int state);
    void onProgress(int value, int total);
    void onFinished();
    void onDisconnected();
    void onConnected();
    void onStatus(int code);
    FirmwareImage openFile(FileInfo fi);
    void onPacket(Packet packet);
}
