/*
 * Callbacks a connection uses to report info, state, progress and packets, and to obtain the
 * FirmwareImage for a requested FileInfo.
 */
package app.license;

public interface LinkListener {
    void onInfo(int code, String name, String value);
    void onAdapterOff();
    void onStateChanged(int state);
    void onProgress(int value, int total);
    void onConnected();
    void onConnecting();
    void onStopped();
    void onStatus(int code);
    FirmwareImage openFile(FileInfo fi);
    void onPacket(Packet packet);
}
