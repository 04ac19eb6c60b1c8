package com.tallero.main;

import android.content.DialogInterface;

class DeviceListErrorListener implements DialogInterface.OnClickListener{
	final DeviceListActivity activity;

	DeviceListErrorListener(DeviceListActivity a){
		this.activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog,int which){
		// The selection is cleared before the status shows, so no contact remains selected after
		// the error.
		this.activity.setSelectedContact(null);
		this.activity.showStatus("ex");
	}
}
