/*
 * Button handler on the device info screen that answers any click by asking the activity to show
 * its managed dialog 316; no other state is touched.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceInfoRxFirmwareDialogListener implements DialogInterface.OnClickListener {
    final DeviceInfoActivity activity;

    DeviceInfoRxFirmwareDialogListener(DeviceInfoActivity deviceInfoActivity) {
        this.activity = deviceInfoActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // Any button reopens the activity's dialog 316, whatever its index.
        this.activity.showDialog(316);
    }
}
