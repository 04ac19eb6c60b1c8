/*
 * Handles the OK button of a device-command input dialog. It reads the dialog's text field (view
 * id 20002) and rewrites phone input through the account's internationalNumber. Numeric input is
 * re-parsed with DataUtils.parseIntOr and turned back into a string. It then passes the command to
 * the canvas with the last flag true, where the SMS-button listener passes false.
 */
package com.tallero.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import app.track.TrackedDevice;
import app.util.DataUtils;

class CanvasInputListener implements DialogInterface.OnClickListener {
	final CanvasActivity canvas;
	final TrackedDevice target;
	final int id;

	CanvasInputListener(CanvasActivity activity, TrackedDevice target, int id) {
		this.canvas = activity;
		this.target = target;
		this.id = id;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String inputValue = "";
		AlertDialog inputDialog = (AlertDialog) dialog;
		EditText inputField = (EditText) inputDialog
				.findViewById(20002);
		if (inputField != null) {
			inputValue = inputField.getText().toString();
			if (inputField.getInputType() == InputType.TYPE_CLASS_PHONE) {
				// phone number input
				inputValue = TalleRoApplication.getAccountStore().account.internationalNumber(inputValue);
			} else if (inputField.getInputType() == InputType.TYPE_CLASS_NUMBER) {
				inputValue = String.valueOf(DataUtils.parseIntOr(inputValue, 10, 0));
			}
		}

		// With no text field the value stays the empty string, so the command is still sent, only
		// without input.
		this.canvas.sendDeviceCommand(target, id, inputValue, true);
	}
}
