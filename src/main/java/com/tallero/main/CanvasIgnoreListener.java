/*
 * Keeps a reference to the canvas activity, but clicking its dialog button runs no code of its
 * own.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasIgnoreListener implements DialogInterface.OnClickListener {
    final CanvasActivity activity;

    CanvasIgnoreListener(CanvasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
