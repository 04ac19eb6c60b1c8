/*
 * Clears the shared frozen flag in the canvas activity's app state when its dialog button is
 * clicked, so later checks such as the continue listener's see false.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasClearPendingListener implements DialogInterface.OnClickListener {
    final CanvasActivity activity;

    CanvasClearPendingListener(CanvasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.appState.frozen = false;
        return;
    }
}
