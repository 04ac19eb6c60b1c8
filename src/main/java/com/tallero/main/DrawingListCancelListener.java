/*
 * Dialog click callback for the drawing list screen; its onClick takes no action and changes no
 * activity state.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DrawingListCancelListener implements DialogInterface.OnClickListener {

    final DrawingListActivity activity;

    DrawingListCancelListener(DrawingListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
