/*
 * Click handler that keeps its DeviceInfoActivity but takes no action of its own on a click.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceInfoCancelListener implements DialogInterface.OnClickListener {
   final DeviceInfoActivity activity;

   DeviceInfoCancelListener(DeviceInfoActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
   }
}
