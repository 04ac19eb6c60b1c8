/*
 * Opens dialog 370 on the device info activity when its dialog button is clicked; the clicked
 * dialog is not handled here.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceInfoShowDialogListener implements DialogInterface.OnClickListener {
    final DeviceInfoActivity activity;

    DeviceInfoShowDialogListener(DeviceInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.showDialog(370);
    }
}
