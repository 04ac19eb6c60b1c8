/*
 * No-op settings dialog button handler; closing is left to the AlertDialog's default dismissal
 * after any button press.
 */
package com.tallero.main;

import android.content.DialogInterface;

class SettingsDismissListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;

    SettingsDismissListener(SettingsActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
