/*
 * Button handler for dialog 2051 of the map activity; any button removes the managed dialog
 * through removeDialog, matching the cancel handler.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasScaleDismissListener implements DialogInterface.OnClickListener
{
	final CanvasActivity activity;
	
	CanvasScaleDismissListener(CanvasActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Same id as the cancel path; either way dialog 2051 is discarded.
		activity.removeDialog(2051);
	}	
}
