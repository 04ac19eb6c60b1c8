package com.tallero.main;

import android.content.DialogInterface;

class MapMgmtNoOpListener implements DialogInterface.OnClickListener {
    final MapMgmtActivity activity;

    MapMgmtNoOpListener(MapMgmtActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing. The dialog closes on its own after the click.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
