/*
 * Sends the position checked in an AlertDialog list to the device info activity with false. If
 * nothing is checked, ListView returns -1 (INVALID_POSITION), and that value is passed on
 * unchanged.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DeviceInfoPickFalseListener implements DialogInterface.OnClickListener {
    final DeviceInfoActivity activity;

    DeviceInfoPickFalseListener(DeviceInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        int checkedItemPosition = ((AlertDialog)dialogInterface).getListView().getCheckedItemPosition();
        activity.sendSelectedValue(checkedItemPosition, false);
    }
}
