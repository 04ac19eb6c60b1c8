/*
 * Wraps a device list for one srid with the index of the selected device, found by exact phone
 * match, and -1 when the phone is null or absent.
 */
package app.track;

import java.util.ArrayList;

public class DeviceList
{
	public final int srid;
	public final ArrayList<TrackedDevice> devices;

	public int selectedIndex;

	private int indexOf(String needle)
	{
		if (needle == null)
			return -1;
		int max = this.devices.size();
		for (int i = 0; i < max; ++i)
		{
			if (needle.compareTo(((TrackedDevice) this.devices.get(i)).phone) == 0)
				return i;
		}
		return -1;
	}

	public DeviceList(int srid, ArrayList<TrackedDevice> devices, String selected)
	{
		this.srid = srid;
		this.devices = devices;
		this.selectedIndex = this.indexOf(selected);
	}

	/**
	 * Shares the source's list object, so a change to the list through either instance shows in
	 * both.
	 */
	public DeviceList(DeviceList other)
	{
		this.srid = other.srid;
		this.devices = other.devices;
		this.selectedIndex = other.selectedIndex;
	}
}
