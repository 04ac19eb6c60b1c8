/*
 * Reads the text field of an edit dialog, normalizes the text by the field's input type, and hands
 * it to the device info activity's sendMessage with false.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import app.util.DataUtils;

class DeviceInfoEditCancelListener implements DialogInterface.OnClickListener {
    final DeviceInfoActivity activity;

    DeviceInfoEditCancelListener(DeviceInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Looks up the EditText with view id 20002; the cast means the dialog must be an
        // AlertDialog.
        EditText din20002 = (EditText)((AlertDialog)dialogInterface).findViewById(20002);
        String s;
        if (din20002 != null) {
            s = din20002.getText().toString();
            // The input type must match exactly: a type carrying extra flags matches neither
            // branch, and the raw text is sent unchanged.
            if (din20002.getInputType() == InputType.TYPE_CLASS_PHONE) {
                s = TalleRoApplication.getAccountStore().account.internationalNumber(s);
            }
            else if (din20002.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                // The sent text is the decimal form of the int that parseIntOr returns for radix
                // 10 and fallback 0.
                int value = DataUtils.parseIntOr(s, 10, 0);
                s = String.valueOf(value);
            }
        }
        else {
            // A dialog without that field still calls sendMessage, with an empty string.
            s = "";
        }
        activity.sendMessage(s, false);
    }
}
