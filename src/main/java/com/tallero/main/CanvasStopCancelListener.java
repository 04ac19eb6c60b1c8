/*
 * When the dialog is cancelled, advances the session with dispatchNext, ignoring its result, and
 * resumes the CanvasActivity map.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasStopCancelListener implements DialogInterface.OnCancelListener {
   final CanvasActivity activity;

   CanvasStopCancelListener(CanvasActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      TalleRoApplication.getSession().dispatchNext();
      this.activity.resumeMap();
   }
}
