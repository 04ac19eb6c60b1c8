/*
 * Dialog click listener for the device info screen whose handler runs no code and leaves all state
 * unchanged.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceInfoNoOpListener implements DialogInterface.OnClickListener {
    final DeviceInfoActivity activity;

    DeviceInfoNoOpListener(DeviceInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
