/*
 * Dismisses the dialog whose button was clicked and takes no other action on the device info
 * screen.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceInfoCloseListener2 implements DialogInterface.OnClickListener {
    final DeviceInfoActivity activity;

    DeviceInfoCloseListener2(DeviceInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
