/*
 * Dialog button handler for the canvas screen that closes the dialog it belongs to when clicked.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasDismissListener implements DialogInterface.OnClickListener {
	final CanvasActivity activity;

	CanvasDismissListener(CanvasActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
