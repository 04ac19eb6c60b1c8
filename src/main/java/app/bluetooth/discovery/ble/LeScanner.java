/*
 * Forwards every LE scan result to the owner's listener as a DiscoveredDevice tagged
 * DEVICE_TYPE_LE, ignoring the scan record. Results whose names are filtered out arrive as null.
 */
package app.bluetooth.discovery.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.bluetooth.discovery.DiscoveredDevice;

class LeScanner implements BluetoothAdapter.LeScanCallback {
    final BleDiscovery owner;

    LeScanner(BleDiscovery owner) {
        this.owner = owner;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        owner.listener.onDeviceFound(DiscoveredDevice.fromDevice(BluetoothDevice.DEVICE_TYPE_LE, device, rssi));
    }
}
