/*
 * Dismisses the dialog whose button was pressed, leaving the held device info activity and its
 * state unchanged.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceInfoDismissListener2 implements DialogInterface.OnClickListener {
    final DeviceInfoActivity activity;

    DeviceInfoDismissListener2(DeviceInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
