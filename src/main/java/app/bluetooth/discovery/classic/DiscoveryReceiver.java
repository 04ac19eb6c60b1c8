/*
 * Android broadcast receiver that passes classic Bluetooth discovery results, and the end of
 * discovery, back to its ClassicDiscovery owner.
 */
package app.bluetooth.discovery.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bluetooth.discovery.DiscoveredDevice;

/**
 * Registered by ClassicDiscovery for ACTION_FOUND and ACTION_DISCOVERY_FINISHED. Each found device
 * goes to the listener as a classic DiscoveredDevice with its RSSI; the end of discovery finishes
 * the scan with code 2, as the timeout does in the BLE scanners.
 */
class DiscoveryReceiver extends BroadcastReceiver {
    final ClassicDiscovery owner;

    DiscoveryReceiver(ClassicDiscovery owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // getParcelableExtra returns null when the extra is absent; the device is passed on as
            // it comes.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // An intent without the RSSI extra gives Short.MIN_VALUE, which is then passed on as
            // the device's RSSI.
            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
            owner.listener.onDeviceFound(DiscoveredDevice.fromDevice(BluetoothDevice.DEVICE_TYPE_CLASSIC, device, rssi));
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            owner.finishScan(2);
        }
    }
}
