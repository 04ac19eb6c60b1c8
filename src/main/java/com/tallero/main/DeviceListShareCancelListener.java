/*
 * Cancel button handler for the device list's share dialog with an empty onClick; the stored
 * activity reference is never used.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceListShareCancelListener implements DialogInterface.OnClickListener {
	final DeviceListActivity activity;
	DeviceListShareCancelListener(DeviceListActivity a) {
		this.activity = a;
	}
	/**
	 * Nothing to do, since the AlertDialog button already dismisses the dialog.
	 */
	@Override public void onClick(DialogInterface dialog, int which) {
	}
}
