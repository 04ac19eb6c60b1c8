/*
 * Send button handler on the drawing list that sends the selected drawing as a landmark named in
 * the dialog's EditText, whose text is read only when clicked.
 */
package com.tallero.main;

import android.content.DialogInterface;
import android.widget.EditText;

class DrawingListSendLandmarkListener implements DialogInterface.OnClickListener {

    final DrawingListActivity activity;
    final EditText text;

    DrawingListSendLandmarkListener(DrawingListActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The landmark's name is read from the text field at click time. It is sent with -1 and the
        // drawing id, then the selection is cleared so it cannot be sent twice.
        if (activity.selectedDrawing != null) {
            TalleRoApplication.sendDeviceFeature(-1, activity.selectedDrawing.title, text.getText().toString());
            activity.showProgress(R.string.dialog_processing);
            activity.selectedDrawing = null;
        }
    }
}
