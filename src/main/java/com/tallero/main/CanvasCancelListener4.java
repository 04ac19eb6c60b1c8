package com.tallero.main;

import android.content.DialogInterface;

class CanvasCancelListener4 implements DialogInterface.OnCancelListener {
    final CanvasActivity activity;

    CanvasCancelListener4(CanvasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or outside tap acts like OK: the session stops and the map resumes.
        TalleRoApplication.getSession().stop();
        activity.resumeMap();
        return;
    }
}
