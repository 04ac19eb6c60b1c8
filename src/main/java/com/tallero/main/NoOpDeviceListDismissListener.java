/*
 * Dialog button listener for DeviceListActivity that ignores the press and leaves closing the
 * dialog to the platform.
 */
package com.tallero.main;

import android.content.DialogInterface;

class NoOpDeviceListDismissListener implements DialogInterface.OnClickListener {

  final DeviceListActivity activity;

  NoOpDeviceListDismissListener(DeviceListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Do nothing.
  }

}
