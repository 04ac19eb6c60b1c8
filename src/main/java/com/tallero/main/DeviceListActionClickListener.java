package com.tallero.main;

import android.content.DialogInterface;

class DeviceListActionClickListener implements DialogInterface.OnClickListener {

  final DeviceListActivity activity;

  DeviceListActionClickListener(DeviceListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Every button wired to this handler refreshes the list, because which is never checked.
    activity.refreshDevices();

  }

}
