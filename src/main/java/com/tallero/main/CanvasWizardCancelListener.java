/*
 * Button handler for the map activity's dialog 151 that removes it through removeDialog whichever
 * button is pressed; the which argument is ignored.
 */
package com.tallero.main;

import android.content.DialogInterface;

class CanvasWizardCancelListener implements DialogInterface.OnClickListener
{
	final CanvasActivity activity;
	
	CanvasWizardCancelListener(CanvasActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Discarded so the wizard's dialog is built anew (and leaves the frozen state) next time.
		activity.removeDialog(151);
	}	
}
