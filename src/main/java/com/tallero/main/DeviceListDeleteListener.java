/*
 * Confirmation button handler on the device list that delegates deletion to the activity's
 * deleteSelectedDevices, leaving the choice of devices to the activity.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceListDeleteListener implements DialogInterface.OnClickListener {

  final DeviceListActivity activity;

  DeviceListDeleteListener(DeviceListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Every button wired to this handler deletes the selected devices, because which is never checked.
    activity.deleteSelectedDevices();

  }

}
