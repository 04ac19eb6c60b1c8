/*
 * Copies the time chosen in the route activity's time picker into its timeField.
 */
package com.tallero.main;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class DeviceRouteTimeSetListener implements TimePickerDialog.OnTimeSetListener 
{
	final DeviceRouteActivity activity;
	
	DeviceRouteTimeSetListener(DeviceRouteActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) 
	{
		// The hour arrives in the picker's 0–23 range and the minute in 0–59, and both are
		// forwarded unchanged.
		activity.timeField.setTime(hour, minute);
	}
}
