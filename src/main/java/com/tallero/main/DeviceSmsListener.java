package com.tallero.main;

import android.content.DialogInterface;
import android.widget.EditText;

class DeviceSmsListener implements DialogInterface.OnClickListener {
	final DeviceListActivity activity;
	final EditText input;

	DeviceSmsListener(DeviceListActivity activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The raw text is normalized without trimming. The phone is returned before the "s2f"
		// action runs.
		String phone = TalleRoApplication.getUser().phoneFormat.normalize(input.getText().toString());
        DeviceListActivity.returnSelectedPhone(activity, phone);
		DeviceListActivity.runAction(activity, "s2f");
	}
}
