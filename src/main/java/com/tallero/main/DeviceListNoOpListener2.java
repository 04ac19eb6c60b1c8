package com.tallero.main;

import android.content.DialogInterface;

class DeviceListNoOpListener2 implements DialogInterface.OnClickListener {
	final DeviceListActivity activity;
	DeviceListNoOpListener2(DeviceListActivity a) {
		this.activity = a;
	}
	/**
	 * Nothing to do, since the AlertDialog button already dismisses the dialog.
	 */
	@Override public void onClick(DialogInterface dialog, int which) {
	}
}
