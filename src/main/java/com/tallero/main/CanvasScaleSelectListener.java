/*
 * Applies the entry chosen in a single-choice dialog as the map canvas scale, then discards dialog
 * 2051.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasScaleSelectListener implements DialogInterface.OnClickListener
{
	final CanvasActivity activity;
	
	CanvasScaleSelectListener(CanvasActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int item) 
	{
		// The chosen position goes to setScale unchanged, so picking the third entry calls
		// setScale(2).
		activity.getMapCanvas().setScale(item);
		// Removing rather than dismissing makes the next showDialog for 2051 build a fresh dialog
		// through onCreateDialog.
		activity.removeDialog(2051);
	}
}
