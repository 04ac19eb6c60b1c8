/*
 * Confirming the dialog resets the application session through TalleRoApplication, then shows a
 * short toast over SettingsActivity saying the reset is complete.
 */
package com.tallero.main;

import android.content.DialogInterface;
import android.widget.Toast;

class VhfbtResetDialogListener implements DialogInterface.OnClickListener {

  final SettingsActivity activity;

  VhfbtResetDialogListener(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    TalleRoApplication.resetSession();
    Toast.makeText(activity, R.string.dialog_vhfbt_resetcomplete, Toast.LENGTH_SHORT).show();
  }

}
