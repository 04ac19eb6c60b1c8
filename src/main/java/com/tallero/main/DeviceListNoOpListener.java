/*
 * No-op dialog button handler for the device list screen; clicking it runs nothing.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceListNoOpListener implements DialogInterface.OnClickListener {
	final DeviceListActivity activity;

	DeviceListNoOpListener(DeviceListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
