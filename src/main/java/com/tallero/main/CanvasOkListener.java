package com.tallero.main;

import android.content.DialogInterface;

class CanvasOkListener implements DialogInterface.OnClickListener {
    final CanvasActivity activity;

    CanvasOkListener(CanvasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Drops the shown message from the session's queue, then resumes the map. Cancelling the
        // dialog does the same.
        TalleRoApplication.getSession().dispatchNext();
        activity.resumeMap();
    }
}
