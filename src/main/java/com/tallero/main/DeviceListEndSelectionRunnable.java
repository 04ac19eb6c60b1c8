/*
 * Runnable held by the device list's action mode callback; it reaches the activity through that
 * callback to end the adapter's selection mode.
 */
package com.tallero.main;

class DeviceListEndSelectionRunnable implements Runnable 
{
	final DeviceListActivity.ActionModeCallback owner;
	
	DeviceListEndSelectionRunnable(DeviceListActivity.ActionModeCallback owner)
	{
		this.owner = owner;
	}

	@Override
	public void run() 
	{
		// Only clears the adapter's selection, nothing else.
		owner.activity.adapter.endSelectionMode();

	}
}
