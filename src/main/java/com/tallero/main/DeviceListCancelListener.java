/*
 * Cancel button handler for device list dialogs; its click body is empty, so no action follows.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceListCancelListener implements DialogInterface.OnClickListener {
	final DeviceListActivity activity;

	DeviceListCancelListener(DeviceListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
