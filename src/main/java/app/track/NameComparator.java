/*
 * Orders devices by display name regardless of case, where an empty name shows as the phone; ties
 * are settled by comparing phones with case counting.
 */
package app.track;

import java.util.Comparator;

/**
 * Sorts devices by their shown name, ignoring case; equal names fall back to the phone.
 */
public class NameComparator implements Comparator<TrackedDevice>
{
	private final DeviceStore store;

	public NameComparator(DeviceStore store)
	{
		this.store = store;
	}

	@Override
	public int compare(TrackedDevice a, TrackedDevice b)
	{
		int result = a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
		return result != 0 ? result : a.phone.compareTo(b.phone);
	}
}
