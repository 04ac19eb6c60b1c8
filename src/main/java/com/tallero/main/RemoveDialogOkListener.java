/*
 * When dialog 132 of CanvasActivity is confirmed, it is removed so the next display rebuilds it
 * afresh.
 */
package com.tallero.main;

import android.content.DialogInterface;

class RemoveDialogOkListener implements DialogInterface.OnClickListener {

  final CanvasActivity activity;

  RemoveDialogOkListener(CanvasActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.removeDialog(132);
  }

}
