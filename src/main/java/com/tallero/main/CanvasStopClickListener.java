/*
 * For any button click, advances the session with dispatchNext, ignores its result, and resumes
 * the owning CanvasActivity's map.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasStopClickListener implements DialogInterface.OnClickListener {
   final CanvasActivity activity;

   CanvasStopClickListener(CanvasActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      TalleRoApplication.getSession().dispatchNext();
      this.activity.resumeMap();
   }
}
