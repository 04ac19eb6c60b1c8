/*
 * On a click, reads the checked item of the AlertDialog's choice list, so the dialog must be an
 * AlertDialog. Position 1 sets the activity's clearRoutes to true, and any other position,
 * including none checked, sets it to false. Dialog 395 is then shown.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DeviceInfoChoiceClickListener implements DialogInterface.OnClickListener {
   final DeviceInfoActivity activity;

   DeviceInfoChoiceClickListener(DeviceInfoActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      boolean secondChecked;
      if(((AlertDialog)dialog).getListView().getCheckedItemPosition() == 1) {
         secondChecked = true;
      } else {
         secondChecked = false;
      }

      this.activity.clearRoutes = secondChecked;
      this.activity.showDialog(395);
   }
}
