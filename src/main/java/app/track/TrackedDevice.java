/*
 * Holds a device's settings alongside its latest report and the track inherited from TrackBase,
 * and moves them between forms: a binary record (write and the stream constructor), query
 * parameters (saveTo and fromQuery), the request parameters of appendParams and the comma payload
 * of fromString. applyInfo is the path reports take, replacing state and extending the track under
 * the inherited lock. The remaining methods derive answers from the device type, priority and tag:
 * how to reach the device, whether it is a favourite, and the values shown in lists.
 */
package app.track;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.util.DataUtils;
import app.util.QueryBuilder;
import app.util.QueryParser;

/**
 * One tracked device (collar, phone or tracker): its identity and settings, its last report
 * (state) and its track. DeviceStore keeps them keyed by phone. The marker icon is Track.code,
 * the track colour Track.color and the history size Track.maxSize.
 */
public class TrackedDevice extends TrackBase
{
	// Device types: 0 GPS collar (SMS), 2 phone, 5 live tracker, 6 VHF-BT collar, 7 online collar
	public static final int TYPE_VHFBT = 6;

	// The key: a phone number, or the device id for the types outside group zero
	public String phone;
	public String name;
	public String password;
	// The device's own telephone number, "" when none
	public String telephone;
	private String tag;

	public int deviceType;
	// The bark limit, passed on as the highlight key of the track points
	public int barkLimit;
	public int plugged;
	public boolean visible;
	// 4 for a favourite, 2 otherwise
	public int priority;
	// The battery alert has been shown
	public boolean lowBatteryWarned;
	// A key change is accepted only while paused
	public boolean paused;
	public boolean trusted;
	// Sent to the server as x0: 1 active, 0 not
	public int status;

	public DeviceInfoBuilder state = DeviceInfoBuilder.createEmpty();

	private boolean passwordChanged;

	public TrackedDevice(int type, String phone, String name, String password, boolean visible, int barkLimit, int plugged, int trackSize, int icon, int priority, String tag, String telephone)
	{
		// tag isn't among update's arguments, so it is set only here and kept by later update
		// calls.
		super(1, trackSize, icon);
		this.tag = tag;
		update(type, phone, name, password, visible, barkLimit, plugged, trackSize, icon, priority, telephone);
	}

	/**
	 * Reads exactly what write() writes, the track points reprojected to srid.
	 */
	public TrackedDevice(DataInputStream in, int srid) throws IOException
	{
		super(1, 100, -1);
		// The version byte is skipped.
		in.readByte();
		deviceType = in.readInt();
		phone = in.readUTF();
		name = in.readUTF();
		password = in.readUTF();
		telephone = in.readUTF();
		tag = in.readUTF();
		visible = in.readBoolean();
		barkLimit = in.readInt();
		plugged = in.readInt();
		priority = in.readInt();
		status = in.readInt();
		trusted = in.readBoolean();
		paused = in.readBoolean();
		state = DeviceInfoBuilder.readFrom(in);
		// The track part of the record comes last, after the fields in write's order.
		readFrom(in, true, srid);
	}

	public void write(DataOutputStream out) throws IOException
	{
		// The field order must match the stream constructor exactly; the optional strings are
		// written as "" and so read back as "" rather than null.
		out.writeByte(1);
		out.writeInt(deviceType);
		out.writeUTF(phone);
		out.writeUTF(DataUtils.nullToEmpty(name));
		out.writeUTF(DataUtils.nullToEmpty(password));
		out.writeUTF(DataUtils.nullToEmpty(telephone));
		out.writeUTF(DataUtils.nullToEmpty(tag));
		out.writeBoolean(visible);
		out.writeInt(barkLimit);
		out.writeInt(plugged);
		out.writeInt(priority);
		out.writeInt(status);
		out.writeBoolean(trusted);
		out.writeBoolean(paused);
		state.write(out);
		writeTo(out, 1);
	}

	public void update(int type, String phone, String name, String password, boolean visible, int barkLimit, int plugged, int trackSize, int icon, int priority, String telephone)
	{
		this.deviceType = type;
		this.phone = phone;
		this.name = name;
		this.password = password;
		this.visible = visible;
		this.barkLimit = barkLimit;
		this.plugged = plugged;
		// maxSize and code belong to TrackBase: the track's history size and the marker icon. tag,
		// status, trusted, paused and color are left as they were.
		this.maxSize = trackSize;
		this.code = icon;
		this.priority = priority;
		this.telephone = DataUtils.nullToEmpty(telephone);
	}

	/**
	 * The status-109 payload "phone,name,password,type". Null when it has no phone.
	 */
	public static TrackedDevice fromString(String data)
	{
		if (data == null)
			return null;
		Vector parts = DataUtils.splitToVector(data, ",");
		if (parts.size() < 2 || ((String) parts.elementAt(0)).length() == 0)
			return null;
		// "0401234,Rex" gives password "0000" and type 0; the rest are fixed: visible, bark limit
		// 5, plugged 1, 100 points, icon 3, priority 2.
		String pass = parts.size() > 2 ? (String) parts.elementAt(2) : "0000";
		int type = parts.size() > 3 ? DataUtils.parseIntOr((String) parts.elementAt(3), 10, 0) : 0;
		return new TrackedDevice(type, (String) parts.elementAt(0), (String) parts.elementAt(1), pass, true, 5, 1, 100, 3, 2, "", null);
	}

	/**
	 * A DEVDAT segment, with the keys saveTo writes. Null without a phone.
	 */
	public static TrackedDevice fromQuery(QueryParser in)
	{
		String ph = in.getParam("dph");
		if (ph == null || ph.length() == 0)
			return null;
		// dna falls back to the phone and dpw to "0000", as passed to getParamOrDefault; the bark
		// limit, plugged, track size and priority are fixed as in fromString.
		TrackedDevice device = new TrackedDevice(DataUtils.parseIntOr(in.getParam("dty"), 10, 0), ph, in.getParamOrDefault("dna", ph), in.getParamOrDefault("dpw", "0000"),
				DataUtils.parseIntOr(in.getParam("dvi"), 10, 1) == 1, 5, 1, 100, DataUtils.parseIntOr(in.getParam("dic"), 10, 3), 2, "", in.getParam("dte"));
		// The colour is read in base 16, the form saveTo writes with Integer.toHexString.
		device.color = DataUtils.parseIntOr(in.getParam("dco"), 16, -1);
		return device;
	}

	/**
	 * Writes the device under the keys fromQuery reads, each followed by suffix.
	 */
	public void saveTo(boolean first, QueryBuilder out, String suffix)
	{
		out.appendParam(first, "dph" + suffix, phone, true);
		out.appendParam(first, "dna" + suffix, DataUtils.nullToEmpty(name), true);
		out.appendParam(first, "dpw" + suffix, DataUtils.nullToEmpty(password), true);
		out.appendParam(first, "dty" + suffix, String.valueOf(deviceType), false);
		out.appendParam(first, "dvi" + suffix, visible ? "1" : "0", false);
		out.appendParam(first, "dic" + suffix, String.valueOf(code), false);
		out.appendParam(first, "dco" + suffix, Integer.toHexString(color), false);
		out.appendParam(first, "dte" + suffix, DataUtils.nullToEmpty(telephone), true);
	}

	/**
	 * The request parameters of this device at index: "&d<i>=phone&p<i>=password&t<i>=type".
	 * False, with nothing appended, when there is no phone.
	 */
	public boolean appendParams(StringBuffer sb, int index)
	{
		if (phone == null || phone.length() == 0)
			return false;
		// Index 2 with password "1234" and type 0 appends "&d2=<encoded phone>&p2=1234&t2=0"; the
		// caller chooses the numbering.
		sb.append("&d").append(index).append('=').append(QueryBuilder.urlEncode(phone));
		sb.append("&p").append(index).append('=').append(QueryBuilder.urlEncode(DataUtils.nullToEmpty(password)));
		sb.append("&t").append(index).append('=').append(deviceType);
		return true;
	}

	/**
	 * The device list filter: 1 favourites, 2 visible on the map, anything else every device.
	 */
	public boolean matches(int filter, String ref)
	{
		switch (filter)
		{
		case 1: return isPriorityFour();
		case 2: return visible;
		default: return true;
		}
	}

	public void refresh(int srid)
	{
		setMode(srid);
	}

	/**
	 * Takes the identity of a device announced again under the same phone.
	 */
	public void mergeFrom(TrackedDevice other)
	{
		// Only the identity fields move; settings, state and track stay as they are.
		name = other.name;
		password = other.password;
		deviceType = other.deviceType;
	}

	public void setActive(boolean active)
	{
		status = active ? 1 : 0;
	}

	/**
	 * Applies a report: it becomes the state when it is newer (or force is set) and its position
	 * is added to the track. A finished track (session) replaces the points. True when anything
	 * changed.
	 */
	public boolean applyInfo(DeviceInfoBuilder info, Track session, int srid, boolean force)
	{
		boolean changed = false;
		synchronized (lock)
		{
			// The finished track is copied first, so a report applied in the same call lands after
			// its points.
			if (session != null && session.size() > 0)
			{
				copyFrom(session);
				changed = true;
			}
			// Equal timestamps are accepted: with state at 1000, a report at 1000 replaces it,
			// while one at 900 is dropped unless force is set.
			if (info != null && (force || info.timestamp >= state.timestamp))
			{
				state = info;
				addPoint(info.createSummary(srid, 0));
				changed = true;
			}
		}
		return changed;
	}

	public TrackerCommand createCommand(int cmd, String sender, String value, boolean viaServer)
	{
		// The text is the same whichever way it goes; the caller picks the route.
		return TrackerCommand.create(deviceType, cmd, phone, password, sender, value);
	}

	/**
	 * An empty chat message to this device.
	 */
	public Response createNotification(int mode)
	{
		return new Response(true, System.currentTimeMillis(), phone, getDisplayName(), "", mode, true);
	}

	public String getDisplayName()
	{
		return (name != null && name.length() > 0) ? name : phone;
	}

	/**
	 * The number to call, without a leading plus: the device's telephone, else the phone of a
	 * phone-numbered type, else fallback.
	 */
	public String getPhoneNumber(String fallback)
	{
		// With telephone "", type 2 and phone "+358401234" this gives "358401234"; the same with
		// type 5 gives fallback. Only a leading plus is removed.
		String number = (telephone != null && telephone.length() > 0) ? telephone : (isGroupZero(deviceType) ? phone : fallback);
		if (number != null && number.startsWith("+"))
			number = number.substring(1);
		return number;
	}

	// The operator code of the device's APN
	public String getTag() {return tag;}
	public void setTag(String tag) {this.tag = tag;}

	public boolean isBatteryEnough() {return !state.isLow();}

	public boolean isRequestOnly() {return deviceType == TYPE_VHFBT;}
	// Types that also report through the server
	public boolean isRequestType() {return deviceType == 0 || deviceType == 7;}
	public boolean isLiveType() {return deviceType == 5 || deviceType == 7;}

	public boolean isPriorityFour() {return priority == 4;}
	public void setPriorityFour(boolean on) {priority = on ? 4 : 2;}

	public void setPasswordChanged(boolean changed) {passwordChanged = changed;}

	// The demo device (tag "D"): an active account asks the server nothing about it
	public boolean isIdle() {return "D".equals(tag);}
	public void markStopped() {setActive(false);}

	// Types numbered by a phone: 0 to 4
	public static boolean isGroupZero(int type) {return type >= 0 && type <= 4;}

	/**
	 * M2M (IoT SIM) numbers, which are longer than a subscriber's: more than 12 digits in the
	 * international form, with or without the plus (ServiceAccount.internationalNumber drops it).
	 */
	public static boolean isSpecialPrefix(String phone)
	{
		// "+3584012345678" has 13 digits after the plus and counts; "+358401234567" has 12 and
		// doesn't.
		return phone != null && (phone.startsWith("+") ? phone.substring(1) : phone).length() > 12;
	}

	public static String buildTitle(String phone, String typeName)
	{
		return typeName != null ? typeName + " " + phone : phone;
	}

	/**
	 * The password rules of the edit form: letters and digits, exactly four of them except for
	 * type 5, which takes any non-empty one. Null when the rules fail.
	 */
	public static String normalizePassword(int type, String pass)
	{
		// After trimming and filtering, type 0 accepts "1234" and rejects "123", while type 5
		// accepts "x".
		String p = DataUtils.filterAlphanumeric(pass.trim(), true);
		if (p.length() < 1 || (p.length() != 4 && type != 5))
			return null;
		return p;
	}

	// Null for an empty name; commas would split the device payload
	public static String validateName(String name)
	{
		if (name == null)
			return null;
		// "Rex, Jr" becomes "Rex  Jr"; a lone "," becomes empty after trimming and so null.
		name = name.replace(',', ' ').trim();
		return name.length() > 0 ? name : null;
	}

	@Override
	public long expiryTime(int sessionType)
	{
		// The position is asked again after the poller's 61 s
		return System.currentTimeMillis() + 61000L;
	}

	@Override
	public String getSummary() {return getDisplayName();}

	@Override
	public String getSpeedText() {return state.speed + " kmh";}

	// The time of the last fix, which the elapsed time counts from
	@Override
	public long getLimit() {return state.timestamp;}

	@Override
	public int getPriority() {return priority;}

	// The device can be reached by SMS
	@Override
	public boolean isRunning() {return isGroupZero(deviceType);}

	@Override
	public TrackedDevice getStatus() {return this;}
}
