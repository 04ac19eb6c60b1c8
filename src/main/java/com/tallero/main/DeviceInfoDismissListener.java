/*
 * Dialog click listener that dismisses the dialog for any button; it keeps the owning activity but
 * uses only the dialog.
 */
package com.tallero.main;

import android.content.DialogInterface;

/** Dismisses the dialog. */
class DeviceInfoDismissListener implements DialogInterface.OnClickListener{
	@SuppressWarnings("unused")
	final DeviceInfoActivity activity;
	
	DeviceInfoDismissListener(DeviceInfoActivity parent) {
		activity = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
