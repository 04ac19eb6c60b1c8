/*
 * Parses one device-configuration segment into public fields and answers simple questions about
 * it: whether the device was found, whether its configuration came with it, and whether given
 * values differ from the stored ones. Non-numeric status, type, time and icon values fall back to
 * defaults instead of failing.
 */
package app.track;

import app.util.DataUtils;
import app.util.QueryParser;

/**
 * A device's configuration as GETDEVCFG returns it, kept as session property "dc". The keys are
 * those PUTDEVCFG sends back (pa, paad, ad1..ad3, na, tel, ic), with st the status (0, 1, 2 or 9 found),
 * ph and ty the device, da its last data sentence, ts that sentence's time and fa 1 for a
 * favourite.
 */
public class Assignment
{
	public int status = -1;
	public String phone;
	public int type;
	public String name;
	public String date;
	public long expiresAt;
	public String pass;
	public String addr;
	public String addr1;
	public String addr2;
	public String addr3;
	public int icon;
	public String tel;
	private boolean favourite;

	public static Assignment parse(String segment)
	{
		Assignment a = new Assignment();
		QueryParser in = new QueryParser(segment);
		// Without a segment the blank Assignment comes back with status -1 and no phone, so
		// isValid is false.
		if (!in.nextSegment())
			return a;
		a.status = DataUtils.parseIntOr(in.getParam("st"), 10, -1);
		a.phone = in.getParam("ph");
		a.type = DataUtils.parseIntOr(in.getParam("ty"), 10, 0);
		a.name = in.getParam("na");
		a.date = DataUtils.emptyToNull(in.getParam("da"));
		try
		{
			// The fallback 512 is used both as the default passed to getLong and when the value
			// does not parse.
			a.expiresAt = in.getLong("ts", 512L);
		}
		catch (NumberFormatException e)
		{
			a.expiresAt = 512L;
		}
		a.pass = DataUtils.emptyToNull(in.getParam("pa"));
		a.addr = DataUtils.emptyToNull(in.getParam("paad"));
		a.addr1 = in.getParam("ad1");
		a.addr2 = in.getParam("ad2");
		a.addr3 = in.getParam("ad3");
		a.icon = DataUtils.parseIntOr(in.getParam("ic"), 10, 3);
		a.tel = in.getParam("tel");
		a.favourite = "1".equals(in.getParam("fa"));
		return a;
	}

	// The device was found: 0 and 1 as a user, 2 and 9 as an admin (ScanResultHandler, DeviceEdit2Handler)
	public boolean isValid()
	{
		// Status must have parsed to 0 or more and ph must be present; status 5 with a phone also
		// passes.
		return status >= 0 && phone != null;
	}

	// Found with its configuration, which the second editor edits
	public boolean isDone()
	{
		return isValid() && pass != null;
	}

	public boolean isComplete()
	{
		// True only when fa was exactly "1".
		return favourite;
	}

	public String getPassOr(String fallback)
	{
		return pass != null ? pass : fallback;
	}

	/**
	 * True when any of the values differs from this configuration, that is, when the device must
	 * be sent the update.
	 */
	public boolean matches(String pass, String addr, String a1, String a2, String a3)
	{
		// Any one differing value, e.g. a3 alone, makes the result true; all five equal gives
		// false.
		return !(DataUtils.equalsNullable(pass, this.pass) && DataUtils.equalsNullable(addr, this.addr)
				&& DataUtils.equalsNullable(a1, addr1) && DataUtils.equalsNullable(a2, addr2) && DataUtils.equalsNullable(a3, addr3));
	}

	public DeviceInfoBuilder toState()
	{
		return DeviceInfoBuilder.parseReport(expiresAt, date);
	}
}
