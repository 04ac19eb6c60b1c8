/*
 * Refreshes the canvas activity's map when its dialog button is clicked, and does nothing else.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasOpenListener implements DialogInterface.OnClickListener {
    final CanvasActivity activity;

    CanvasOpenListener(CanvasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.refreshMap();
    }
}
