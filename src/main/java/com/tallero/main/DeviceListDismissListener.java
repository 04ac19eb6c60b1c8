/*
 * Dialog button handler for the device list screen that dismisses its own dialog when the button
 * is pressed.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceListDismissListener implements DialogInterface.OnClickListener {
	final DeviceListActivity activity;

	DeviceListDismissListener(DeviceListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
