package com.tallero.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import app.track.TrackedDevice;
import app.util.DataUtils;

/**
 * Confirm-button handler that sends the dialog's input text (view id 20002) to the target device
 * under command id.
 */
class CanvasInputConfirmListener implements DialogInterface.OnClickListener {
	final CanvasActivity canvas;
	final TrackedDevice target;
	final int id;

	CanvasInputConfirmListener(CanvasActivity activity, TrackedDevice target, int id) {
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

			// Phone numbers are reformatted by the account. A numeric value is re-serialised from
			// the parsed int, so it is always digits.
			if (inputField.getInputType() == InputType.TYPE_CLASS_PHONE) {
				// phone number input
				inputValue = TalleRoApplication.getAccountStore().account.internationalNumber(inputValue);
			} else if (inputField.getInputType() == InputType.TYPE_CLASS_NUMBER) {
				inputValue = String.valueOf(DataUtils.parseIntOr(inputValue, 10, 0));
			}
		}

		// An empty string is sent when the dialog has no input field. As the SMS button it sends by
		// SMS (false), where the OK button (CanvasInputListener) prefers the server.
		this.canvas.sendDeviceCommand(target, id, inputValue, false);
	}
}
