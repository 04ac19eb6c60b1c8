/*
 * On a click, sets the shared session's groupId to null and then dismisses the dialog.
 */
package com.tallero.main;

import android.content.DialogInterface;

class ExportDialogClickListener implements DialogInterface.OnClickListener {
   final ExportActivity activity;

   ExportDialogClickListener(ExportActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      TalleRoApplication.getSession().groupId = null;
      dialog.dismiss();
   }
}
