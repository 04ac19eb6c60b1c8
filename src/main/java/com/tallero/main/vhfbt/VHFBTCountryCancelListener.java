/*
 * OK handler for the not-connected dialog that does nothing, so the click only closes the dialog
 * and the screen stays open.
 */
package com.tallero.main.vhfbt;

import android.content.DialogInterface;

class VHFBTCountryCancelListener implements DialogInterface.OnClickListener {
    final VHFBTCountryActivity activity;

    VHFBTCountryCancelListener(VHFBTCountryActivity vHFBTCountryActivity) {
        this.activity = vHFBTCountryActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
