/*
 * Sends a device setting picked from a single-choice dialog. The checked list position indexes an
 * integer array resource, and that integer, as text, goes to the activity's sendDeviceCommand with
 * the last flag set to true.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.track.TrackedDevice;

class CanvasChoiceEnabledListener implements DialogInterface.OnClickListener {
	final CanvasActivity activity;
	final int choicesResId;
	final TrackedDevice target;
	final int settingId;

	CanvasChoiceEnabledListener(CanvasActivity activity, int choicesResId, TrackedDevice target, int settingId) {
		this.activity = activity;
		this.choicesResId = choicesResId;
		this.target = target;
		this.settingId = settingId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Example: if the third row is checked, index is 2 and the choice sent is values[2] as a
		// string.
		int index = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
		int[] values = activity.getResources().getIntArray(choicesResId);
		String choice = String.valueOf(values[index]);
		// The true flag is the only difference from CanvasChoiceDisabledListener.
		activity.sendDeviceCommand(target, settingId, choice, true);
	}
}
