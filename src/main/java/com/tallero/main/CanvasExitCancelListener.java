/*
 * When the dialog is cancelled, advances the session with dispatchNext, cancels the app
 * notification only if that returns true, and resumes the CanvasActivity map.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasExitCancelListener implements DialogInterface.OnCancelListener {
   final CanvasActivity activity;

   CanvasExitCancelListener(CanvasActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      if(TalleRoApplication.getSession().dispatchNext()) {
         TalleRoApplication.cancelNotification();
      }

      this.activity.resumeMap();
   }
}
