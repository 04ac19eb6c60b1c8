/*
 * When dialog 132 of CanvasActivity is cancelled, it is removed so the next display rebuilds it
 * through onCreateDialog.
 */
package com.tallero.main;

import android.content.DialogInterface;

class RemoveDialogCancelListener implements DialogInterface.OnCancelListener {

  final CanvasActivity activity;

  RemoveDialogCancelListener(CanvasActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    activity.removeDialog(132);
  }

}
