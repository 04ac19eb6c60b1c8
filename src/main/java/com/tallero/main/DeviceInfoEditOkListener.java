/*
 * Takes the text from an edit dialog's field, normalizes it by input type, and passes it to the
 * device info activity's sendMessage with true.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import app.util.DataUtils;

class DeviceInfoEditOkListener implements DialogInterface.OnClickListener {
    final DeviceInfoActivity activity;

    DeviceInfoEditOkListener(DeviceInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The field has view id 20002, and the dialog is cast to AlertDialog to find it.
        EditText din20002 = (EditText)((AlertDialog)dialogInterface).findViewById(20002);
        String s;
        if (din20002 != null) {
            s = din20002.getText().toString();
            // Phone fields go through the account's internationalNumber; only an exact
            // TYPE_CLASS_PHONE or TYPE_CLASS_NUMBER match changes the text.
            if (din20002.getInputType() == InputType.TYPE_CLASS_PHONE) {
                s = TalleRoApplication.getAccountStore().account.internationalNumber(s);
            }
            else if (din20002.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                // A number field is re-rendered from the int parsed in radix 10 with fallback 0,
                // so the text sent is that int in decimal.
                int value = DataUtils.parseIntOr(s, 10, 0);
                s = String.valueOf(value);
            }
        }
        else {
            // Without the field the message is still sent, carrying an empty string.
            s = "";
        }
        activity.sendMessage(s, true);
    }
}
