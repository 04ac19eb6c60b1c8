/*
 * Runnable that shows a long toast with the Bluetooth-disabled text, with the service as the
 * toast's context; it holds no other state.
 */
package com.tallero.main.vhfbt;

import android.widget.Toast;

import com.tallero.main.R;

/**
 * Tells the user that the receiver cannot be reached because Bluetooth is off.
 */
class BluetoothDisabledNotifier implements Runnable {
    final VHFBTService service;

    BluetoothDisabledNotifier(VHFBTService service) {
        this.service = service;
    }

    public void run() {
        Toast.makeText(service, R.string.vhfbt_service_bluetoothdisabled, Toast.LENGTH_LONG).show();
    }
}
