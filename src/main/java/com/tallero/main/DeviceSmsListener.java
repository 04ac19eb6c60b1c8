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
		// The raw text is normalized without trimming. The selection is sent to the phone before
		// the "s2f" result is awaited.
		String phone = TalleRoApplication.getAccountStore().account.internationalNumber(input.getText().toString());
        activity.shareDevices(phone);
		activity.loadDevice("s2f");

	}
}
