/*
 * Send button handler on the device list that forwards the click to the activity's sendMessage
 * with no arguments, passing nothing from the dialog.
 */
package com.tallero.main;

import android.content.DialogInterface;

class DeviceListSendCommandListener implements DialogInterface.OnClickListener{
	final DeviceListActivity activity;
	
	DeviceListSendCommandListener(DeviceListActivity parent) {
		activity = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Every button on the dialog triggers sendMessage, whichever one was pressed.
		activity.sendMessage();
	}
}
