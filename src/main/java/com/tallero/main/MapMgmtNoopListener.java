package com.tallero.main;

import android.content.DialogInterface;

/** Dialog button listener that does nothing. */
class MapMgmtNoopListener implements DialogInterface.OnClickListener{
	final MapMgmtActivity activity;
	
	MapMgmtNoopListener(MapMgmtActivity parent) {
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
