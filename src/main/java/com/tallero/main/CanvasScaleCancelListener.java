/*
 * Cancel handler for the map activity's dialog 2051: cancelling removes the managed dialog through
 * removeDialog, exactly as the button handler does.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasScaleCancelListener implements DialogInterface.OnCancelListener
{
	final CanvasActivity activity;
	
	CanvasScaleCancelListener(CanvasActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		// removeDialog discards the cached dialog so it is created anew.
		activity.removeDialog(2051);
	}
}
