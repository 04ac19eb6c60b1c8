package com.tallero.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

class MapNameInputListener implements DialogInterface.OnClickListener {
	final CanvasActivity owner;
	MapNameInputListener (CanvasActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 20002 is the view id of the text field inside the dialog. A blank name is ignored and
		// the Bluetooth step does not start. Either way the dialog is built anew next time.
		String mapname = ((EditText)((AlertDialog)dialog).findViewById(20002)).getText().toString().trim();
		if (mapname.length() > 0) {
			TalleRoApplication.getSession().pendingName = mapname;
			owner.startBluetoothStep(true, 4);
		}
		owner.removeDialog(151);
	}
}
