package com.tallero.main;

import android.content.DialogInterface;

class CanvasNoOp2Listener implements DialogInterface.OnClickListener {
    final CanvasActivity activity;

    CanvasNoOp2Listener(CanvasActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing. The AlertDialog closes itself after any button click.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
