/*
 * Dialog button listener for DeviceListActivity whose click handler does nothing, so the press
 * only closes the dialog.
 */
package com.tallero.main;

import android.content.DialogInterface;

class NoOpDeviceListClickListener implements DialogInterface.OnClickListener {

  final DeviceListActivity activity;

  NoOpDeviceListClickListener(DeviceListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Do nothing.
  }

}
