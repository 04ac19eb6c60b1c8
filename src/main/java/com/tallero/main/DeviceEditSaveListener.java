/*
 * Dialog button handler for the device edit screen that hands the click to the activity's
 * saveDevice, keeping no state beyond the activity reference.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceEditSaveListener implements DialogInterface.OnClickListener {

    final DeviceEditActivity activity;

    DeviceEditSaveListener(DeviceEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Saves the device. Which button was pressed is not checked.
        activity.saveDevice();
    }
}
