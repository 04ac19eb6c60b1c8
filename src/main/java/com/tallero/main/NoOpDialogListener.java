/*
 * Dialog button listener whose click does nothing; it only holds its owning device list activity.
 */
package com.tallero.main;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
	final DeviceListActivity owner;
	NoOpDialogListener (DeviceListActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
