/*
 * Canvas dialog button handler with an empty click body, so pressing it triggers no extra work.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasEmptyListener implements DialogInterface.OnClickListener {
	final CanvasActivity activity;

	CanvasEmptyListener(CanvasActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
