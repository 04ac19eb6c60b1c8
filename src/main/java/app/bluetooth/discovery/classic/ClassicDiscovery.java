/*
 * Runs classic inquiry discovery, which has no timer of its own. start reports the bonded devices
 * first when includeBonded is set. It then registers one DiscoveryReceiver for the found and
 * finished broadcasts, starts discovery and reports status 0. finishScan cancels any running
 * discovery, unregisters the receiver and reports the given code. Unlike the BLE scanner, it has
 * no scanning guard, so every call repeats these steps and reports again.
 */
package app.bluetooth.discovery.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import app.bluetooth.discovery.DiscoveredDevice;
import app.bluetooth.discovery.DiscoveryListener;
import app.bluetooth.discovery.DiscoveryStrategy;

public class ClassicDiscovery extends DiscoveryStrategy {
    private final Context context;

    private final BroadcastReceiver foundReceiver = new DiscoveryReceiver(this);

    public ClassicDiscovery(Context context, Handler handler, DiscoveryListener listener, boolean showBonded) {
        super(0, BluetoothAdapter.getDefaultAdapter(), handler, listener, showBonded);
        this.context = context;
    }

    final void finishScan(int resultCode) {
        scanning = false;
        if (adapter.isDiscovering())
            adapter.cancelDiscovery();
        unregisterReceivers();
        listener.onScanStatus(scanType, resultCode);
    }

    private void reportBondedDevices() {
        // Bonded devices are reported with rssi -1, the same value the no-argument constructor
        // uses.
        for (BluetoothDevice bd : adapter.getBondedDevices())
            listener.onDeviceFound(DiscoveredDevice.fromDevice(
                    BluetoothDevice.DEVICE_TYPE_CLASSIC, bd, -1));
    }

    private void registerReceivers() {
        IntentFilter filter;
        filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered twice, once per filter. The single unregisterReceiver
        // call removes both registrations.
        context.registerReceiver(foundReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(foundReceiver, filter);
    }

    private void unregisterReceivers() {
        // Catches the exception thrown when the receiver is not registered, for example when stop
        // runs before start or runs twice.
        try {
            context.unregisterReceiver(foundReceiver);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void start() {
        scanning = true;
        // If discovery is already running, the bonded devices and the receiver are skipped, but
        // status 0 is still reported.
        if (!adapter.isDiscovering()) {
            if (includeBonded)
                reportBondedDevices();
            registerReceivers();
            adapter.startDiscovery();
        }
        listener.onScanStatus(scanType, 0);
    }

    @Override
    public void stop() {
        finishScan(1);
    }
}
