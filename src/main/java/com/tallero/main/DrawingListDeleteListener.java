/*
 * Deletes the drawing selected in the drawing list when the dialog button is clicked, then shows a
 * processing progress dialog.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DrawingListDeleteListener implements DialogInterface.OnClickListener {

    final DrawingListActivity activity;

    DrawingListDeleteListener(DrawingListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With nothing selected a click does nothing, and clearing the selection afterwards stops
        // a repeat click from deleting again.
        if (activity.selectedDrawing != null) {
            TalleRoApplication.deleteDrawing(activity.selectedDrawing.title);
            activity.showProgress(R.string.dialog_processing);
            activity.selectedDrawing = null;
        }
    }
}
