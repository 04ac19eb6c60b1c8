package com.tallero.main;

import android.content.DialogInterface;

/** Cancels dialog. */
class DeviceListCancelListener2 implements DialogInterface.OnClickListener {
	final DeviceListActivity activity;
	DeviceListCancelListener2(DeviceListActivity a) {
		activity = a;
	}
	/**
	 * Nothing to do here, since AlertDialog buttons already dismiss the dialog.
	 */
	@Override public void onClick(DialogInterface dialog, int which) {
	}
}
