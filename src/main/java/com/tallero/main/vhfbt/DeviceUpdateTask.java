/*
 * Runnable that carries one discovered device into the scan screen's adapter; the change notice
 * follows the add or update, so the list redraws with the new entry.
 */
package com.tallero.main.vhfbt;

import app.bluetooth.discovery.DiscoveredDevice;

/**
 * Adds a found device to the list, or updates its entry, on the UI thread.
 */
class DeviceUpdateTask implements Runnable {
    final VHFBTDeviceScanActivity activity;
    final DiscoveredDevice device;

    DeviceUpdateTask(VHFBTDeviceScanActivity activity, DiscoveredDevice device) {
        this.activity = activity;
        this.device = device;
    }

    public void run() {
        activity.deviceAdapter.addOrUpdateDevice(device);
        activity.deviceAdapter.notifyDataSetChanged();
    }
}
