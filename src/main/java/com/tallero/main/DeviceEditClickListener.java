/*
 * Click handler that keeps its DeviceEditActivity but takes no action of its own on a click.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceEditClickListener implements DialogInterface.OnClickListener {
   final DeviceEditActivity activity;

   DeviceEditClickListener(DeviceEditActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
   }
}
