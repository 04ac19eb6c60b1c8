/*
 * Dialog click callback for the second device edit screen; its onClick takes no action and changes
 * no activity state.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceEdit2CancelListener implements DialogInterface.OnClickListener {

    final DeviceEdit2Activity activity;

    DeviceEdit2CancelListener(DeviceEdit2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
