/*
 * Passes the checked position of an AlertDialog's list to the device info activity with true. With
 * no item checked, the -1 that ListView reports as INVALID_POSITION goes through as is.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DeviceInfoPickTrueListener implements DialogInterface.OnClickListener {
    final DeviceInfoActivity activity;

    DeviceInfoPickTrueListener(DeviceInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        int checkedItemPosition = ((AlertDialog)dialogInterface).getListView().getCheckedItemPosition();
        activity.sendSelectedValue(checkedItemPosition, true);
    }
}
