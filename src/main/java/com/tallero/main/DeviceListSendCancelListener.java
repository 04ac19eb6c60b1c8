/*
 * Cancel button handler for the device list's send dialog; it stores the activity but has an empty
 * onClick, so clicks change no state.
 */
package com.tallero.main;

import android.content.DialogInterface;

/** Cancels dialog. */
class DeviceListSendCancelListener implements DialogInterface.OnClickListener {
	final DeviceListActivity activity;
	DeviceListSendCancelListener(DeviceListActivity a) {
		activity = a;
	}
	/**
	 * Nothing to do here, since AlertDialog buttons already dismiss the dialog.
	 */
	@Override public void onClick(DialogInterface dialog, int which) {
	}
}
