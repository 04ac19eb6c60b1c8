/*
 * Dialog button handler that, when pressed, starts VHFBTCountryActivity from the canvas activity
 * with an explicit intent and no extras.
 */
package com.tallero.main;

import android.content.DialogInterface;
import android.content.Intent;

import com.tallero.main.vhfbt.VHFBTCountryActivity;

class CanvasVhfCountryListener implements DialogInterface.OnClickListener {
	final CanvasActivity activity;

	CanvasVhfCountryListener(CanvasActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(activity, VHFBTCountryActivity.class));
	}
}
