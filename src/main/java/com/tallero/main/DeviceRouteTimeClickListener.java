package com.tallero.main;

import android.view.View;

class DeviceRouteTimeClickListener implements View.OnClickListener 
{
	final DeviceRouteActivity activity;
	
	DeviceRouteTimeClickListener(DeviceRouteActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) 
	{
		// Opens dialog 3 of the route activity; the date picker uses 1.
		activity.showDialog(3);
	}
}
