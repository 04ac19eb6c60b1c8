package com.tallero.main;

import android.content.DialogInterface;
import android.widget.Toast;

/** Resets the odometer once the dialog is confirmed. */
class ResetOdoListener implements DialogInterface.OnClickListener{
	final CanvasActivity activity;
	
	ResetOdoListener(CanvasActivity parent) {
		activity = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Zeroes the stored odometer first, so the refreshed subtitle, which shows it, already has
		// the new value.
		TalleRoApplication.getSession().ownTrack.setPendingCount(0);
		activity.targetPanel.updateActionBarSubtitle();
		Toast.makeText(activity, 
    			R.string.canvas_dialog_resetodo_confirm,
    			Toast.LENGTH_LONG).show();
	}
}
