/*
 * Cancel button handler for the map management delete dialog; onClick is empty, so declining
 * changes nothing and the activity is never called.
 */
package com.tallero.main;

import android.content.DialogInterface;

class MapMgmtDeleteCancelListener implements DialogInterface.OnClickListener {
    final MapMgmtActivity activity;

    MapMgmtDeleteCancelListener(MapMgmtActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing; the AlertDialog button still dismisses the dialog by default.
     */
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
