/*
 * Closes the clicked dialog through its DialogInterface; the device info activity is stored but
 * not touched by the click.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceInfoDialogDismissListener implements DialogInterface.OnClickListener {
    final DeviceInfoActivity activity;

    DeviceInfoDialogDismissListener(DeviceInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
