/*
 * Runnable that opens the system prompt for enabling Bluetooth by starting an
 * ACTION_REQUEST_ENABLE activity from the service; no result returns, since startActivity is used
 * rather than startActivityForResult.
 */
package com.tallero.main.vhfbt;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

/**
 * Asks the user to turn Bluetooth back on after a reconnect failed with GATT status 133.
 */
class BluetoothEnableRequest implements Runnable {
    final VHFBTService service;

    BluetoothEnableRequest(VHFBTService service) {
        this.service = service;
    }

    public void run() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Started from a service, so it needs a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }
}
