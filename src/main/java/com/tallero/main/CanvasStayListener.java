/*
 * Holds a reference to the map activity for a dialog button whose handler has an empty body, so
 * the activity is never read.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasStayListener implements DialogInterface.OnClickListener {
    final CanvasActivity activity;

    CanvasStayListener(CanvasActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing. The AlertDialog closes itself after any button click.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
