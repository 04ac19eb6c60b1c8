/*
 * Import button handler that sends a get-device request built from the trimmed input text, then
 * has the device list wait for the reply under the "im" key.
 */
package com.tallero.main;

import android.content.DialogInterface;
import android.widget.EditText;

import app.billing.DeviceRequests;

class DeviceImportListener implements DialogInterface.OnClickListener {
	final DeviceListActivity activity;
	final EditText input;

	DeviceImportListener(DeviceListActivity activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cleared before sending so that any earlier "im" entry in the session is gone when the
		// new request goes out.
		TalleRoApplication.getSession().removeProperty("im");
		TalleRoApplication.sendRequest(DeviceRequests.createGetDevice(input.getText().toString().trim()));
		activity.loadDevice("im");

	}
}
