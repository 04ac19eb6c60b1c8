/*
 * On a click in a list dialog, takes the entry at the clicked index from the SP or UP value array,
 * chosen by the spService flag. It writes that entry into the map database id field and then
 * closes the dialog.
 */
package com.tallero.main;

import android.content.DialogInterface;
import android.widget.EditText;

class MapMgmtMapIdListener implements DialogInterface.OnClickListener {
    final MapMgmtActivity activity;

    MapMgmtMapIdListener(MapMgmtActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        ((EditText) this.activity.findViewById(R.id.mapmgmt_mapdbid)).setText(this.activity.getResources().getStringArray(TalleRoApplication.getAccountStore().spService ?
 R.array.settingsmap_sp_mapdbid_values : R.array.settingsmap_up_mapdbid_values)[i]);
        dialogInterface.dismiss();
    }
}
