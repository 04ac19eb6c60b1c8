/*
 * Cancel handler for the map's message dialog: whatever cancels it, the session's message queue
 * advances and the map activity then resumes, in that order.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasInfoCancelListener implements DialogInterface.OnCancelListener {
    final CanvasActivity activity;

    CanvasInfoCancelListener(CanvasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or outside tap acts like OK: the shown message is dropped from the queue
        // and the map resumes.
        TalleRoApplication.getSession().dispatchNext();
        activity.resumeMap();
        return;
    }
}
