/*
 * Confirming the dialog ends SettingsActivity with RESULT_OK and an Intent extra "startVHFBT" set
 * to 1, which the calling activity reads from its result.
 */
package com.tallero.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class VhfbtStartResultListener implements DialogInterface.OnClickListener {

  final SettingsActivity activity;

  VhfbtStartResultListener(SettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Intent result = new Intent();
    result.putExtra("startVHFBT", 1);
    activity.setResult(Activity.RESULT_OK, result);
    activity.finish();
  }

}
