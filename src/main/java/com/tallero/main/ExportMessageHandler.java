package com.tallero.main;

import android.os.Handler;
import android.os.Message;

import app.billing.NetResult;
import app.util.DataUtils;

/**
 * Handler for export progress and completion messages sent to ExportActivity.
 */
class ExportMessageHandler extends Handler {
   final ExportActivity activity;

   ExportMessageHandler(ExportActivity activity) {
      this.activity = activity;
   }

   @Override
   public void handleMessage(Message message) {
      // A positive what is the remaining wait in ms; zero or below means the export ended and its
      // result is in the session under "ex".
      if(message.what > 0) {
         this.activity.progressDialog.setMessage(DataUtils.formatDuration(message.what, ""));
      } else {
         this.activity.result = (NetResult)TalleRoApplication.getSession().getProperty("ex");
         this.activity.progressDialog.dismiss();
         this.activity.showDialog(170);
      }

   }
}
