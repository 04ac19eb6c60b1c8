package com.tallero.main;

import android.view.View;

class DeviceRouteDateClickListener implements View.OnClickListener 
{
	final DeviceRouteActivity activity;
	
	DeviceRouteDateClickListener(DeviceRouteActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) 
	{
		// Opens dialog 1 of the route activity; the time picker uses 3.
		activity.showDialog(1);
	}
}
