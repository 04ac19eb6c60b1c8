/*
 * Sends a device setting picked from a single-choice dialog. The checked list position indexes an
 * integer array resource, and that integer, as text, goes to the activity's sendDeviceCommand with
 * the last flag set to false.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.track.TrackedDevice;

class CanvasChoiceDisabledListener implements DialogInterface.OnClickListener {
	final CanvasActivity activity;
	final int choicesResId;
	final TrackedDevice target;
	final int settingId;

	CanvasChoiceDisabledListener(CanvasActivity activity, int choicesResId, TrackedDevice target, int settingId) {
		this.activity = activity;
		this.choicesResId = choicesResId;
		this.target = target;
		this.settingId = settingId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Example: if the second row is checked, index is 1 and the choice sent is values[1] as a
		// string.
		int index = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
		int[] values = activity.getResources().getIntArray(choicesResId);
		String choice = String.valueOf(values[index]);
		// The false flag is the only difference from CanvasChoiceEnabledListener.
		activity.sendDeviceCommand(target, settingId, choice, false);
	}
}
