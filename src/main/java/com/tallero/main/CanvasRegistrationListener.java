/*
 * On any dialog button click, opens the registration screen from the canvas activity for a result
 * under request code 10012.
 */
package com.tallero.main;

import android.content.DialogInterface;
import android.content.Intent;

class CanvasRegistrationListener implements DialogInterface.OnClickListener {
    final CanvasActivity activity;

    CanvasRegistrationListener(CanvasActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.startActivityForResult(new Intent(this.activity, RegistrationActivity.class), 10012);
    }
}
