/*
 * OK handler for the initialization-done dialogs: sets RESULT_OK on the country screen and
 * finishes it, returning a success result to the caller.
 */
package com.tallero.main.vhfbt;

import android.app.Activity;
import android.content.DialogInterface;

class VHFBTCountryConfirmListener implements DialogInterface.OnClickListener {
    final VHFBTCountryActivity activity;

    VHFBTCountryConfirmListener(VHFBTCountryActivity vHFBTCountryActivity) {
        this.activity = vHFBTCountryActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }
}
