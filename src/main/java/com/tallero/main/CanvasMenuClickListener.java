/*
 * Reacts to a click on a canvas view by showing dialog 134, but only while the shared connection
 * state equals 104; any other state ignores the click.
 */
package com.tallero.main;

import android.view.View;

class CanvasMenuClickListener implements View.OnClickListener {
    final CanvasActivity activity;

    CanvasMenuClickListener(CanvasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.appState.connState == 104) {
            activity.showDialog(134);
        }
    }
}
