/*
 * Builds immutable messages from raw strings. parseWithTimestamp turns an optional age into a
 * timestamp, then tries the data as a device report and otherwise splits off a leading numeric
 * status code, keeping anything else as plain text. parseWithType is the push entry point with
 * status 200, and create wraps an already parsed fix, always with status 200.
 */
package app.track;

/**
 * One status message about a device, from the server (LOC, LIV, TD), a push or the Bluetooth
 * receiver: the device it is about (header), a status code, the report it carries (fix) and a
 * text payload.
 *
 * The data is either a device report sentence, which gives the fix under the status asked for,
 * or "<status>,<payload>", a status code of its own (103 landmark, 109 device, 117 text, ...).
 */
public class StatusMessage
{
	public final String header;
	public final int status;
	public final DeviceInfoBuilder fix;
	public final String payload;

	private StatusMessage(String header, int status, DeviceInfoBuilder fix, String payload)
	{
		this.header = header;
		this.status = status;
		this.fix = fix;
		this.payload = payload;
	}

	public static StatusMessage create(long timestamp, String header, String payload, DeviceInfoBuilder fix, int type)
	{
		if (header == null)
			return null;
		return new StatusMessage(header, 200, fix, payload);
	}

	/**
	 * ageSec is how many seconds ago the data was sent; without it the report takes its own time.
	 * Null without a phone or data.
	 */
	public static StatusMessage parseWithTimestamp(String phone, String data, String ageSec, int status, int type)
	{
		if (phone == null || data == null)
			return null;
		long timestamp = 512L;
		if (ageSec != null)
		{
			try
			{
				// An age of "30" dates the report 30000 ms before now; a non-numeric age leaves
				// the default.
				timestamp = System.currentTimeMillis() - Long.parseLong(ageSec.trim()) * 1000L;
			}
			catch (NumberFormatException e)
			{
				// no age: the report's own time
			}
		}
		if (DeviceInfoBuilder.parseType(data) >= 0)
			return new StatusMessage(phone, status, DeviceInfoBuilder.parseReport(timestamp, data), data);
		int comma = data.indexOf(',');
		// comma > 0 needs at least one character before the comma: "109,0401,Rex" gives status 109
		// and payload "0401,Rex", while "hello, world" fails the parse and stays whole, with the
		// status passed in.
		if (comma > 0)
		{
			try
			{
				return new StatusMessage(phone, Integer.parseInt(data.substring(0, comma).trim()), null, data.substring(comma + 1));
			}
			catch (NumberFormatException e)
			{
				// not a status code: plain text below
			}
		}
		return new StatusMessage(phone, status, null, data);
	}

	// A push: ageSec, the device, and the message text
	public static StatusMessage parseWithType(String ageSec, String phone, String data, int type)
	{
		return parseWithTimestamp(phone, data, ageSec, 200, type);
	}

	public String getDisplayPayload()
	{
		return payload == null ? "" : payload;
	}

	public boolean matchesKey(String key)
	{
		return key != null && key.equals(payload);
	}

	// The event of the report: 'A' alert radius, 'B' bark, 'K' stand, ...
	public char getFixIndicator()
	{
		return fix == null ? DeviceInfoBuilder.TYPE_UNKNOWN : fix.symbol;
	}
}
