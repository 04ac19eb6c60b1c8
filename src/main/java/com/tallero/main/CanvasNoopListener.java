package com.tallero.main;

import android.content.DialogInterface;

/** Dialog button listener that does nothing. */
class CanvasNoopListener implements DialogInterface.OnClickListener{
	final CanvasActivity activity;
	
	CanvasNoopListener(CanvasActivity parent) {
		activity = parent;
	}

	/**
	 * Any button that uses this listener changes no state.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// just ignore
	}
}
