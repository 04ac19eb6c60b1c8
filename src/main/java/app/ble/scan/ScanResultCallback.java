/*
 * Turns each BLE scan hit into a DiscoveredDevice tagged as LE, with its RSSI, and passes it to
 * the owning BleScanner's listener.
 */
package app.ble.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import app.bluetooth.discovery.DiscoveredDevice;

import java.util.List;

class ScanResultCallback extends ScanCallback {
    ScanResultCallback(BleScanner scanner) {
        owner = scanner;
    }

    /**
     * Batches only arrive when a report delay is set. BleScanner uses 0, so hits normally come
     * through onScanResult.
     */
    @Override
    public void onBatchScanResults(List<ScanResult> list) {
        for (ScanResult result : list) {
            owner.listener.onDeviceFound(DiscoveredDevice.fromDevice(BluetoothDevice.DEVICE_TYPE_LE, result.getDevice(), result.getRssi()));
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult scanResult) {
        owner.listener.onDeviceFound(DiscoveredDevice.fromDevice(BluetoothDevice.DEVICE_TYPE_LE, scanResult.getDevice(), scanResult.getRssi()));
    }

    final BleScanner owner;
}
