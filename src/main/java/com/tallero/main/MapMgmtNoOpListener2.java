package com.tallero.main;

import android.content.DialogInterface;

class MapMgmtNoOpListener2 implements DialogInterface.OnClickListener {
    final MapMgmtActivity activity;

    MapMgmtNoOpListener2(MapMgmtActivity activity2) {
        this.activity = activity2;
    }

    /**
     * Does nothing; the AlertDialog button still dismisses the dialog by default.
     */
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
