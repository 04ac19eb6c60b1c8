/*
 * Export button handler on the device list that makes two activity calls in fixed order,
 * shareDevices before loadDevice, and ignores which button fired.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceListExportListener implements DialogInterface.OnClickListener{
	final DeviceListActivity activity;

	DeviceListExportListener(DeviceListActivity a){
		this.activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog,int which){
		// Exports the selection with no recipient, then waits for the "ex" result.
		this.activity.shareDevices(null);
		this.activity.loadDevice("ex");

	}
}
