/*
 * Button handler for a dialog on the scan screen; onClick is empty and the stored activity is
 * never read.
 */
package com.tallero.main.vhfbt;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final VHFBTDeviceScanActivity activity;

    DialogDismissListener(VHFBTDeviceScanActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing; the OK button already dismisses the dialog.
     */
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
