package app.bluetooth.discovery;

public interface DiscoveryListener {
    void onDeviceFound(DiscoveredDevice device);
    void onError(int discoveryType, int code);
}
