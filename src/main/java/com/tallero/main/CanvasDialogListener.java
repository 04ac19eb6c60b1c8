/*
 * Dialog button listener holding its CanvasActivity; onClick does nothing, so a press only closes
 * the dialog.
 */
package com.tallero.main;

import android.content.DialogInterface;

/**
 * Button listener implementation for dialogs.
 */
class CanvasDialogListener implements DialogInterface.OnClickListener {
  final CanvasActivity activity;
  
  CanvasDialogListener(CanvasActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
