/*
 * Keeps up to six recently used phone numbers, newest first, in private shared preferences
 * together with a filter type. The list is stored as one comma-separated string and turned into
 * drawer items on demand. Each item carries a code from 20500 to 20505 that getPhone maps back to
 * a phone. itemsStale decides when buildItems rebuilds and ready decides when save writes.
 */
package com.tallero.main;

import android.content.Context;
import android.content.SharedPreferences;
import app.drawer.DrawerItem;
import app.gps.MarkerIcons;
import app.track.DeviceStore;
import app.track.TrackedDevice;

import java.util.ArrayList;
import java.util.Vector;

public class RecentPhoneStore {
	public int filterType = 0;
	private Context context;
	private Vector<String> recentPhones = new Vector<String> (6);
	private ArrayList<DrawerItem> items = new ArrayList<DrawerItem>(6);
	/**
	 * itemsStale=true means buildItems must rebuild, and ready=true means there are no unsaved changes.
	 */
	private boolean itemsStale = true;
	private boolean ready = true;
	
	public RecentPhoneStore(Context c) {
		context = c;
    	SharedPreferences sp = c.getSharedPreferences("rcu", Context.MODE_PRIVATE);
    	filterType = sp.getInt("ft", 0);
		// A stored string such as "a,b," splits into a and b because split drops the trailing
		// empty piece; entries after the sixth are ignored.
		deserialize(sp.getString("ru", null));
		itemsStale = true;
	}

	private void deserialize(String ru) {
		recentPhones.clear();
		if (ru == null) return;
		String[] aru = ru.split(",");
		for (int i = 0, c = aru.length; i < c && i < 6; ++i) {
			recentPhones.add(aru[i]);
		}
	}
	
	/**
	 * Codes 20500..20505 map to positions 0..5, codeForIndex is the inverse, and any other value
	 * gives -1.
	 */
	private int indexForCode(int code) {
		switch (code) {
			case 20500:
				return 0;
			case 20501:
				return 1;
			case 20502:
				return 2;
			case 20503:
				return 3;
			case 20504:
				return 4;
			case 20505:
				return 5;
		}
		return -1;
	}
	
	private int codeForIndex(int index) {
		switch (index) {
			case 0:
				return 20500;
			case 1:
				return 20501;
			case 2:
				return 20502;
			case 3:
				return 20503;
			case 4:
				return 20504;
			case 5:
				return 20505;
		}
		return -1;
	}
	
	/**
	 * Every entry is followed by a comma, including the last one, for example "a,b,".
	 */
	public String serialize() {
		int c = recentPhones.size();
		if (c == 0) return "";
		StringBuffer buff = new StringBuffer(c * 20);
		for (int i = 0; i < c; ++i) {
			buff.append(recentPhones.elementAt(i)).append(",");
		}
		return buff.toString();
	}
	
	public String getPhone(int code) {
		int id = indexForCode(code);
		if (id < 0 || id >= recentPhones.size()) return null;
		return recentPhones.elementAt(id);
	}
	
	/**
	 * Phones with no device in store are removed from the history and marked for saving. Since a
	 * and b advance together, each item's code index equals its phone's index in recentPhones
	 * after the removals, which getPhone relies on. Stops after max items.
	 */
	public ArrayList<DrawerItem> buildItems(DeviceStore store, int max) {
		if (!itemsStale) return items; // return cached
		itemsStale = false;
		items = new ArrayList<DrawerItem>(max);
		if (recentPhones.size() == 0) {			
			return items;
		}
		else {
			int a = 0, b = 0;
			while (a < recentPhones.size() && b < max) {
				TrackedDevice device = store.findDevice(recentPhones.elementAt(a));
				if (device == null) {
					// device no longer known, remove from history
					recentPhones.removeElementAt(a);
					ready = false;
				}
				else {
					items.add(new DrawerItem(codeForIndex(b), "  " + device.name, MarkerIcons.getIcon(device.code, 3)));
					++a;
					++b;
				}
			}
			return items;
		}
	}
	
	/**
	 * Inserts at the front, removes the first older copy, then trims to six; [a,b,c] plus b gives
	 * [b,a,b,c] and then [b,a,c].
	 */
	public void addRecent(String phone) {
		if (phone == null) return;
		recentPhones.insertElementAt(phone, 0);
		itemsStale = true;

		for (int i = 1, c = recentPhones.size(); i < c; ++i) {
			if (recentPhones.elementAt(i).compareTo(phone) == 0) {
				recentPhones.remove(i);
				break;
			}
		}
		
		if (recentPhones.size() > 6) {
			recentPhones.removeElementAt(recentPhones.size() - 1);
		}
		
		ready = false;
	}
	
	public void save () {
		// Marks the items stale even when nothing is written, so the next buildItems rebuilds.
		itemsStale = true;
		if (ready) return; // nothing changed
		
    	SharedPreferences config = context.getSharedPreferences("rcu", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putInt("ft", filterType);
		editor.putString("ru", serialize());
		editor.apply();
	}

	public void setFilterType(int filterType) {
		this.filterType = filterType;
		ready = false;
	}
	
	
}
