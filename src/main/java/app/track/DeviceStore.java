/*
 * Keeps tracked devices keyed by phone, persists them as the "Devices" record through
 * StorageBackend, and tallies per-type counts as devices are added or read. Every change to the
 * device set or to the current id runs rebuildSummary, which marks the store dirty and rebuilds
 * two cached parameter strings; save writes only while dirty. getRequestParams picks one of those
 * strings depending on whether the time set by setExpiry is still in the future. The device table
 * stays null until load or readDevices creates it, so load is expected before the other calls.
 */
package app.track;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.gps.StorageBackend;
import app.util.DataUtils;
import app.util.QueryBuilder;

public class DeviceStore {
	public Hashtable<String, TrackedDevice> devices;
	private Stats stats = new Stats();
	public String currentId = null;
	public boolean dirty = false;
	private String readParams = null;
	private String writeParams = null;
	/**
	 * Millisecond time before which getRequestParams uses the read parameters; every rebuild
	 * resets it to -1, so write mode applies until setExpiry sets a later time.
	 */
	private long expiry = -1;
	/**
	 * Set by markStale; makes the next getRequestParams rebuild the cached strings before using
	 * them.
	 */
	private boolean stale = false;

	private void writeDevices(DataOutputStream out) throws IOException {
		out.writeInt(this.devices.size());
		Enumeration<TrackedDevice> e = this.devices.elements();

		while (e.hasMoreElements())
			((TrackedDevice) e.nextElement()).write(out);
	}

	private void trackStats(TrackedDevice tr) {
		this.stats.record(tr);
	}

	/**
	 * readParams holds only the current device's parameters at index 0; writeParams extends the
	 * same buffer with every other device, numbered from 1. The index advances only when
	 * appendParams reports that it wrote something, so indices stay contiguous: with others A, B
	 * and C where B writes nothing, A gets 1 and C gets 2. With no current device, or when it
	 * writes nothing, both strings stay null.
	 */
	private void rebuildSummary() {
		this.writeParams = null;
		this.readParams = null;
		this.expiry = -1;
		this.dirty = true;
		this.stale = false;		
		
		TrackedDevice curDev = this.currentDevice();
		if (curDev == null)
			return;

		StringBuffer sb = new StringBuffer(devices.size() * 50);
		int param = 1;

		if (!curDev.appendParams(sb, 0))
			return;

		this.readParams = sb.toString();
		Enumeration<TrackedDevice> e = this.devices.elements();

		while (e.hasMoreElements()) {
			TrackedDevice dev = (TrackedDevice)e.nextElement();
			
			if (!dev.equals(curDev) && dev.appendParams(sb, param))
				++param;
		}

		this.writeParams = sb.toString();
	}

	public int size() {
		return this.devices.size();
	}

	public DeviceList listNearby(int srid, String ref) {
		ArrayList<TrackedDevice> deviceList = new ArrayList<TrackedDevice>(this.devices.size());
		Enumeration<TrackedDevice> e = this.devices.elements();

		while (e.hasMoreElements()) {
			TrackedDevice dev = (TrackedDevice)e.nextElement();

			if (dev.matches(srid, ref))
				deviceList.add(dev);
		}

		// Sorted by name first, so the selection index is looked up by currentId in the sorted
		// list.
		Collections.sort(deviceList, new NameComparator(this));
		return new DeviceList(srid, deviceList, this.currentId);
	}

	public void updateSrid(int srid) {
		Enumeration<TrackedDevice> dev = this.devices.elements();

		while (dev.hasMoreElements())
			((TrackedDevice) dev.nextElement()).refresh(srid);
	}

	public void setExpiry(long ex) {
		this.expiry = ex;
	}

	public void addDevice(TrackedDevice record) {
		this.devices.put(record.phone, record);
		this.trackStats(record);
		this.rebuildSummary();
	}

	/**
	 * Replaces the table only when the stored count is positive; a zero count leaves the existing
	 * table as it is, which may still be null.
	 */
	protected void readDevices(DataInputStream in, int fileVer, int srid) throws IOException {
		TrackedDevice tempRecord;
		int deviceCount = in.readInt();
		
		if (deviceCount > 0) {
			this.devices = new Hashtable<String, TrackedDevice>(deviceCount);

			for (int i = 0; i < deviceCount; ++i) {
				tempRecord = new TrackedDevice(in, srid);
				this.devices.put(tempRecord.phone, tempRecord);
				this.trackStats(tempRecord);
			}
		}
	}

	public void removeDevice(String phone) {
		this.devices.remove(phone);
		this.rebuildSummary();
	}

	public void removeDevices(List<String> list) {
		if (list == null)
			return;

		Iterator<String> iter = list.iterator();

		while (iter.hasNext())
			this.devices.remove((String) iter.next());

		this.rebuildSummary();
	}

	public void putStats(JSONObject json) throws JSONException {
        this.stats.toJson(json);
	}

	/**
	 * Adds an empty gfi marker, then writes each device with its position as the key prefix,
	 * counting up from 0; returns true if at least one device was written.
	 */
	public boolean sendAll(QueryBuilder out, String instance) {
		out.addParam("gfi", "");
		Enumeration<TrackedDevice> e = devices.elements();
		int cur = 0;

		while (e.hasMoreElements()) {
			TrackedDevice device = (TrackedDevice)e.nextElement();
			device.saveTo(true, out, String.valueOf(cur));
			++cur;
		}

		return cur > 0;
	}

	public boolean sendSelected(QueryBuilder out, List<String> list) {
		if (list == null)
			return false;

		out.addParam("gfi", "");
		Iterator<String> iter = list.iterator();
		int count = 0;

		while (iter.hasNext()) {
			String nextItem = (String)iter.next();
			TrackedDevice listItem = this.devices.get(nextItem);
			
			if (listItem != null)
				listItem.saveTo(true, out, String.valueOf(count++));
		}

		return count > 0;
	}

	public boolean load(String instance, int srid) {
		byte[] content = StorageBackend.create(instance).readData(null, "Devices", false);
		boolean result = false;

		if (content != null) {
			ByteArrayInputStream dataStream = new ByteArrayInputStream(content);
			DataInputStream in = new DataInputStream(dataStream);

			try {
				// Versions above 1 carry a string that is read and discarded, followed by the
				// current id, which is stored as empty when there is none.
				int fileVer = in.readByte();

				if (fileVer > 1) {
					in.readUTF();
					this.currentId = DataUtils.emptyToNull(in.readUTF());
				}

				this.readDevices(in, fileVer, srid);
				result = true;
			} catch (IOException ex) {} finally {
				DataUtils.closeQuietly(in);
			}
		}

		// Make sure we have at least an empty list to avoid NPEs
		if (this.devices == null)
			this.devices = new Hashtable<String, TrackedDevice>(2);

		this.rebuildSummary();
		// rebuildSummary marks the store dirty, so this clears the flag: freshly loaded data needs
		// no save.
		this.dirty = false;
		return result;
	}

	public TrackedDevice findDevice(String phone) {
		if (phone == null)
			return null;

		return (TrackedDevice)this.devices.get(phone);
	}

	public String getReadParams() {
		return this.readParams;
	}

	public TrackedDevice currentDevice() {
		return this.findDevice(this.currentId);
	}

	public String getRequestParams(String srs) {
		// Null whenever the last rebuild found no usable current device.
		if (this.writeParams == null)
			return null;

		if (this.stale)
			this.rebuildSummary();

		String result = "";
		TrackedDevice cur = this.currentDevice();

		// The e0 part is whole seconds since the current device's state timestamp, for example
		// 90500 ms elapsed gives 90; it is added only when both srs and a current device exist.
		if (srs != null && cur != null) {
			result = "&e0=" + String.valueOf((System.currentTimeMillis() - cur.state.timestamp) / 1000L) + "&srs=" + srs + "&x0=" + String.valueOf(cur.status);
		}

		return this.expiry > System.currentTimeMillis() ? this.readParams + result + "&dgr=r" : this.writeParams + result + "&dgr=w";
	}

	public void markStale() {
		this.stale = true;
	}

	public boolean save(String instance) {
		if (!this.dirty)
			return true;

		boolean result = false;
		StorageBackend back = StorageBackend.create(instance);
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(dataStream);

		try {
			// Matches what load reads for versions above 1: version 3, an empty placeholder
			// string, the current id, then the count and each device.
			out.writeByte(3);
			out.writeUTF("");
			out.writeUTF(DataUtils.nullToEmpty(this.currentId));
			this.writeDevices(out);
			result = back.writeData(null, "Devices", dataStream.toByteArray());
		} catch (IOException ex) {} finally {
			DataUtils.closeQuietly(out);
		}

		this.dirty = false;
		return result;
	}

	public void markDirty() {
		this.dirty = true;
	}

	public void setCurrentId(String id) {
		this.currentId = id != null ? new String(id) : null;

		this.rebuildSummary();
	}

	public void refresh() {
		this.rebuildSummary();
	}

	public boolean hasAlerts() {
		return this.stats.hasErrors();
	}

	class Stats {
		private int total = 0;
		private int dt1Count = 0;
		private int dt007Count = 0;
		private int dt011Count = 0;
		private int dt018Count = 0;
		private int dtNvCount = 0;
		private int dt2Count = 0;
		private int dt5Count = 0;
		private int dt6Count = 0;
		private int dt3Count = 0;
		private int dt4Count = 0;

		/**
		 * Zero counts are left out of the JSON.
		 */
		private void putCount(JSONObject json, String tag, int count) throws JSONException {
			if (count != 0) {
				json.put(tag, count);
			}

		}

		/**
		 * total counts every device, including invalid type 0 devices, which return before any
		 * type counter. Valid type 0 devices are split into the 11, nv and 07 counters; types 1
		 * and 7 count only when valid; types 2 to 6 always count; any other type adds to total
		 * only.
		 */
		public void record(TrackedDevice device) {
			++this.total;
			switch (device.deviceType) {
				case 0:
					if (!device.state.valid) {
						return;
					} else if (device.state.isSubtype11()) {
						++this.dt011Count;
					} else if (device.state.isSubtypeNv()) {
						++this.dtNvCount;
					} else {
						++this.dt007Count;
					}
					break;
				case 1:
					if (device.state.valid) {
						++this.dt1Count;
					}
					break;
				case 2:
					++this.dt2Count;
					break;
				case 3:
					++this.dt3Count;
					break;
				case 4:
					++this.dt4Count;
					break;
				case 5:
					++this.dt5Count;
					break;
				case 6:
					++this.dt6Count;
					break;
				case 7:
					if (device.state.valid) {
						++this.dt018Count;
					}
			}

		}

		public void toJson(JSONObject json) throws JSONException {
			this.putCount(json, "dt0_07", this.dt007Count);
			this.putCount(json, "dt0_07", this.dt007Count);
			this.putCount(json, "dt0_11", this.dt011Count);
			this.putCount(json, "dt0_18", this.dt018Count);
			this.putCount(json, "dt0_nv", this.dtNvCount);
			this.putCount(json, "dt1", this.dt1Count);
			this.putCount(json, "dt2", this.dt2Count);
			this.putCount(json, "dt3", this.dt3Count);
			this.putCount(json, "dt4", this.dt4Count);
			this.putCount(json, "dt5", this.dt5Count);
			this.putCount(json, "dt6", this.dt6Count);
		}

		/**
		 * True once any type 6 device has been recorded.
		 */
		public boolean hasErrors() {
			return this.dt6Count > 0;
		}
	}
}
