/*
 * For any button click, advances the session with dispatchNext, cancels the app notification only
 * if that returns true, then resumes the CanvasActivity map.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasExitClickListener implements DialogInterface.OnClickListener {
   final CanvasActivity activity;

   CanvasExitClickListener(CanvasActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      if(TalleRoApplication.getSession().dispatchNext()) {
         TalleRoApplication.cancelNotification();
      }

      this.activity.resumeMap();
   }
}
