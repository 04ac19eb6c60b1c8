package com.tallero.main;

class DeviceListRefreshRunnable implements Runnable 
{
	final DeviceListActivity.ActionModeCallback owner;
	
	DeviceListRefreshRunnable(DeviceListActivity.ActionModeCallback owner)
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
