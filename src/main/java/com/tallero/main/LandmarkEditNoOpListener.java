/*
 * Holds the landmark edit activity, but its dialog click handler is empty and changes no state.
 */
package com.tallero.main;

import android.content.DialogInterface;

class LandmarkEditNoOpListener implements DialogInterface.OnClickListener {
    final LandmarkEditActivity activity;

    LandmarkEditNoOpListener(LandmarkEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
