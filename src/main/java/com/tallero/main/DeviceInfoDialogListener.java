/*
 * Dialog button listener for DeviceInfoActivity: a press on any button it is set on makes the
 * activity show dialog 380.
 */
package com.tallero.main;

import android.content.DialogInterface;

/**
 * Button listener implementation for dialogs.
 */
class DeviceInfoDialogListener implements DialogInterface.OnClickListener {
  final DeviceInfoActivity activity;

  DeviceInfoDialogListener(DeviceInfoActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.showDialog(380);
  }
}
