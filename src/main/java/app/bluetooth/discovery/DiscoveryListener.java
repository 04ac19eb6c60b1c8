/*
 * Receives each found device, which may be null, and scan status codes.
 */
package app.bluetooth.discovery;

public interface DiscoveryListener {
    void onDeviceFound(DiscoveredDevice device);
    void onScanStatus(int discoveryType, int code);
}
