/*
 * Turns message codes from background work into dialogs on the device list screen.
 */
package com.tallero.main;

import android.os.Handler;
import android.os.Message;

class DeviceListHandler extends Handler {
	final DeviceListActivity activity;

	DeviceListHandler(DeviceListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			// 170 and 171 are used directly as dialog ids; any unmatched code shows the generic
			// failure dialog.
			case 171:
			case 170:
				activity.showDialog(msg.what);
				break;

			case 23487:
				activity.showDialog(R.string.operation_failed_timeout);
				break;

			default:
				activity.showDialog(R.string.operation_failed_generic);
				break;
		}
	}
}
