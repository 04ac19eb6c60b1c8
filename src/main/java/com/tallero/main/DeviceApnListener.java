/*
 * Dialog button handler for the device list screen that hands the user off to another activity.
 */
package com.tallero.main;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Opens DeviceAPNActivity, passing the session's devicePhone as the "phone" extra.
 */
class DeviceApnListener implements DialogInterface.OnClickListener {
	final DeviceListActivity activity;

	DeviceApnListener(DeviceListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(activity, DeviceAPNActivity.class);
		// Read from the shared session at click time, not when the listener was built.
		intent.putExtra("phone", TalleRoApplication.getSession().devicePhone);
		activity.startActivity(intent);
	}
}
