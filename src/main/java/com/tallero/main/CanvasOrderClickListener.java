/*
 * For any button click, advances the session with dispatchNext, ignoring its result, then starts
 * AccountOrderActivity from the owning CanvasActivity.
 */
package com.tallero.main;

import android.content.DialogInterface;
import android.content.Intent;

class CanvasOrderClickListener implements DialogInterface.OnClickListener {
   final CanvasActivity activity;

   CanvasOrderClickListener(CanvasActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      TalleRoApplication.getSession().dispatchNext();
      activity.startActivity(new Intent(activity, AccountOrderActivity.class));
   }
}
