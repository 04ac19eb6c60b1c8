/*
 * Dialog button listener that calls startDelete on its MapMgmtActivity for any button it is set
 * on, whichever was pressed.
 */
package com.tallero.main;

import android.content.DialogInterface;

/**
 * Button listener implementation for dialogs.
 */
class MapMgmtDialogListener implements DialogInterface.OnClickListener {
  final MapMgmtActivity activity;

  MapMgmtDialogListener(MapMgmtActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.startDelete();
  }
}
