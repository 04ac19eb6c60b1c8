/*
 * Leaves the canvas screen from a dialog button. It dismisses the application's startup state
 * first and then finishes the activity.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasExitListener implements DialogInterface.OnClickListener {
    final CanvasActivity activity;

    CanvasExitListener(CanvasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TalleRoApplication.dismissStartup();
        activity.finish();
    }
}
