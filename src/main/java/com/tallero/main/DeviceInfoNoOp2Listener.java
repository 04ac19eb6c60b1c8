/*
 * Stores the device info activity, but its dialog click handler has an empty body and changes
 * nothing.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceInfoNoOp2Listener implements DialogInterface.OnClickListener {
    final DeviceInfoActivity activity;

    DeviceInfoNoOp2Listener(DeviceInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
