/*
 * On click, launches the contact pick intent so the result returns to the device list activity
 * under request code 10050, then removes dialog 102 so a later showDialog builds it again.
 */
package com.tallero.main;

import android.content.DialogInterface;
import android.content.Intent;

/** Starts the pick activity and removes the dialog. */
class DeviceListStartListener implements DialogInterface.OnClickListener {
    final DeviceListActivity a;

    DeviceListStartListener(DeviceListActivity a) {
        this.a = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = ContactInfo.createPickIntent();
        a.startActivityForResult(intent, 10050);

        a.removeDialog(102);
    }
}
