/*
 * Handles a dialog's continue button. It first runs the application's license setup, then shows
 * dialog 151 if the shared frozen flag is still set, or otherwise starts the Bluetooth step with
 * the arguments true and 4.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasContinueListener implements DialogInterface.OnClickListener {
    final CanvasActivity activity;

    CanvasContinueListener(CanvasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        TalleRoApplication.initLicense();
        if (this.activity.appState.frozen) {
            this.activity.showDialog(151);
        } else {
            this.activity.startBluetoothStep(true, 4);
        }
    }
}
