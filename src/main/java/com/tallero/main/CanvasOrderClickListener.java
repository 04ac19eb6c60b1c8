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
      // dispatchNext runs first; the canvas activity is the context that starts the order screen.
      TalleRoApplication.getSession().dispatchNext();
      CanvasActivity canvasActivity = this.activity;
      canvasActivity.startActivity(new Intent(canvasActivity, AccountOrderActivity.class));
   }
}
