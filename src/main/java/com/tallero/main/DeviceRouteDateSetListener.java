/*
 * Copies the date chosen in the route activity's date picker into its dateField.
 */
package com.tallero.main;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class DeviceRouteDateSetListener implements DatePickerDialog.OnDateSetListener 
{
	final DeviceRouteActivity activity;
	
	DeviceRouteDateSetListener(DeviceRouteActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	{
		// DatePickerDialog reports a zero-based month, with January as 0, and setDate receives it
		// in that form.
		activity.dateField.setDate(year, monthOfYear, dayOfMonth);
	}
}
