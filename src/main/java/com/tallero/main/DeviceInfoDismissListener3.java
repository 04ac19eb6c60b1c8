/*
 * Dialog button handler for the device info screen that only closes the dialog; the stored
 * activity is not used.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceInfoDismissListener3 implements DialogInterface.OnClickListener {
    final DeviceInfoActivity activity;

    DeviceInfoDismissListener3(DeviceInfoActivity deviceInfoActivity) {
        this.activity = deviceInfoActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
