/*
 * Single-choice handler for the settings map-id list. which is the tapped row and indexes the
 * value array of the current account mode, and that value is written into the map-id field. The
 * dialog is dismissed explicitly, as a single-choice tap leaves it open.
 */
package com.tallero.main;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.EditText;

class SettingsMapIdChoiceListener implements DialogInterface.OnClickListener {
	final SettingsActivity activity;
	SettingsMapIdChoiceListener(SettingsActivity a) {
		activity = a;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Resources res = activity.getResources();

		String[] dialogValues = res.getStringArray(
				TalleRoApplication.getAccountStore().spService ?
 R.array.settingsmap_sp_mapdbid_values : R.array.settingsmap_up_mapdbid_values);
		EditText mapDbIdEdit = (EditText) activity.findViewById(R.id.settingsmap_mapdbid);
		mapDbIdEdit.setText(dialogValues[which]);
		dialog.dismiss();
	}
}
