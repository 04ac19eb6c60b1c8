/*
 * Wraps a Bluetooth device seen during a scan as a SavedDevice that also carries its name and
 * signal strength. Only devices whose name starts with AVIUS or DUAL_SPP, in any letter case, or
 * that report no name, are kept.
 */
package app.bluetooth.discovery;

import android.bluetooth.BluetoothDevice;

import app.license.BaseConnection;
import app.license.SavedDevice;

public class DiscoveredDevice extends SavedDevice {
    public final String name;
    public final int rssi;

    public DiscoveredDevice() {
        super(0, null, 0);
        name = null;
        rssi = -1;
    }

    private DiscoveredDevice(int type, String address, String name, int rssi) {
        super(type, address, 0);
        this.name = name;
        this.rssi = rssi;
    }

    public static DiscoveredDevice fromDevice(int deviceType, BluetoothDevice device, int rssi) {
        String deviceAddress = device.getAddress();
        String deviceName = device.getName();

        // A null name passes this check, so unnamed devices are kept. Any other rejected name
        // makes fromDevice return null, and the scanners pass that null to the listener as is.
        if (DiscoveredDevice.isSupportedName(deviceName)) {
            int type = BaseConnection.modeFor(device, deviceType);
            return new DiscoveredDevice(type, deviceAddress, deviceName, rssi);
        }
        return null;
    }

    public static boolean isSupportedName(String name) {
        if (name == null)
            return true;
        else
            return name.toUpperCase().startsWith("AVIUS") ||
                    name.toUpperCase().startsWith("DUAL_SPP");
    }
}
