/*
 * Dialog button listener that, whichever button is pressed, asks the device list activity to show
 * dialog 102.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceListShowDialogListener implements DialogInterface.OnClickListener {
	final DeviceListActivity activity;
	
	DeviceListShowDialogListener(DeviceListActivity a) {
		activity = a;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showDialog(102);
	}
}
