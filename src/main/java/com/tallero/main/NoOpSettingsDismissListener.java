/*
 * Dialog button listener for SettingsActivity that ignores the press and leaves closing the dialog
 * to the platform.
 */
package com.tallero.main;

import android.content.DialogInterface;

class NoOpSettingsDismissListener implements DialogInterface.OnClickListener {

  final SettingsActivity activity;

  NoOpSettingsDismissListener(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Do nothing.
  }

}
