/*
 * Closes the device edit screen when the dialog button it serves is clicked, without setting any
 * activity result first.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceEditFinishListener implements DialogInterface.OnClickListener {

    final DeviceEditActivity activity;

    DeviceEditFinishListener(DeviceEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
