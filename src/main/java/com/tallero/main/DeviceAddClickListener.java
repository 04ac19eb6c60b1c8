/*
 * Turns the chosen entry of the add-device dialog into a value from canvas_deviceadd_values. A
 * value of -100 runs canvas menu action 20702; any other value opens DeviceListActivity for a
 * result. Dialog 132 is discarded afterwards on both branches.
 */
package com.tallero.main;

import android.content.DialogInterface;
import android.content.Intent;

class DeviceAddClickListener implements DialogInterface.OnClickListener 
{
	final CanvasActivity activity;
	
	DeviceAddClickListener(CanvasActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The resource array must hold one value per dialog entry, in the same order, because
		// which picks by position.
		int value = activity.getResources().getIntArray(R.array.canvas_deviceadd_values)[which];
		
		if ( value == -100 )
		{
			activity.handleMenuAction(20702);
		}
		else
		{
			Intent intent = new Intent(activity, DeviceListActivity.class);
	        
	        // For example, a value of 5 travels as extra "daw" = 5, and the result returns to the
	        // canvas activity under request code 10000.
	        intent.putExtra("daw", value);
	        activity.startActivityForResult(intent, 10000);
		}
		
		// Runs after either branch, so dialog 132 is rebuilt the next time it is shown.
		activity.removeDialog(132);
	}
}
