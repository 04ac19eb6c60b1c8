/*
 * Represents a named map feature that can be hidden, as a kind 2 track built from query
 * parameters, from a copy of a track, from the binary record or from comma-separated text. It
 * keeps name, visibility and id beside the base track data. It saves them both as prefixed feid,
 * fede and fevi query parameters and as a version 2 binary record. As a feature it reports no
 * speed text and a limit of -1, and its expiry is always one minute from the call.
 */
package app.track;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.util.DataUtils;
import app.util.QueryBuilder;
import app.util.QueryParser;

public class FeatureDevice extends TrackBase
{
	public final String featureId;

	protected String featureName;
	protected boolean visible;

	private FeatureDevice(QueryParser params)
	{
		super(2, params);
		this.featureId = params.getParamOrDefault("feid", null);
		this.featureName = params.getParamOrDefault("fede", null);
		// A missing "fevi" parameter counts as visible.
		this.visible = params.getInt("fevi", 1) == 1;
	}

	public FeatureDevice(Track trail)
	{
		super(2, trail.maxSize, trail.code);
		// The id is the creation time in milliseconds, so two features made in the same
		// millisecond share it.
		this.featureId = String.valueOf(System.currentTimeMillis());
		this.featureName = "";
		this.visible = true;
		this.copyFrom(trail);
	}

	/**
	 * Layout is a version byte, the name, visibility, the base track fields, then the id from
	 * version 2 onward. Older records get a time-based id shifted by offset. Versions other than 1
	 * and 2 reset code to -1.
	 */
	public FeatureDevice(final DataInputStream in, final int srid, final int offset) throws IOException
	{
		super(2, 1, -1);

		int ver = in.readByte();
		this.featureName = in.readUTF();
		this.visible = in.readBoolean();
		this.readFrom(in, true, srid);

		this.featureId = ver >= 2 ? in.readUTF() : String.valueOf(System.currentTimeMillis() + offset);

		if (!(ver == 1 || ver == 2))
			this.code = -1;
	}

	/**
	 * Field 1 is the name, and the last three fields are lon, lat and srid. A source srid of
	 * 900913 with both values below 1000 is taken as 4326, for example 12.5,41.9,900913. Only 4326
	 * input is converted to the target srid; any other source srid is kept as given.
	 */
	public FeatureDevice(String data, int srid)
	{
		super(2, 1, -1);

		Vector<String> parts = DataUtils.splitToVector(data, ",");
		this.featureId = String.valueOf(System.currentTimeMillis());
		this.featureName = (String) parts.elementAt(1);
		this.visible = true;
		Position pos;
		float lon = Float.parseFloat((String) parts.elementAt(parts.size() - 3));
		float lat = Float.parseFloat((String) parts.elementAt(parts.size() - 2));
		int srcSrid = Integer.parseInt((String)parts.elementAt(parts.size() - 1));

		if (srcSrid == 900913 && lon < 1000.0F && lat < 1000.0F)
			srcSrid = 4326;

		pos = new Position(lon, lat, srcSrid);

		if (srid != srcSrid && srcSrid == 4326)
		{
			pos = Position.fromWgs84(pos, srid);
		}

		TrackPoint node = new TrackPoint(pos, true);
		this.addPoint(node);
	}

	/**
	 * Returns null when construction throws or the srid is unsupported; if the srid check itself
	 * throws, the built feature is still returned.
	 */
	public static FeatureDevice fromSettings(QueryParser params)
	{
		FeatureDevice result = null;

		try
		{
			result = new FeatureDevice(params);
		}
		catch (Exception ex)
		{
			return result;
		}

		try
		{
			if (!Position.isSupportedSrid(result.current.srid))
				return null;
		}
		catch (Exception ex)
		{
			return result;
		}

		return result;
	}


	@Override
	public void saveTo(QueryBuilder out, String prefix, String key, boolean first)
	{
		String pfx = prefix != null ? prefix : "";
		out.appendParam(first, "feid" + pfx, this.featureId, true);
		out.appendParam(first, "fede" + pfx, this.featureName, true);
		out.appendParam(first, "fevi" + pfx, this.visible ? "1" : "0", false);
		super.saveTo(out, prefix, key, first);
	}

	public void write(DataOutputStream out) throws IOException
	{
		int version = 2;
		out.writeByte(version);
		out.writeUTF(this.featureName);
		out.writeBoolean(this.visible);
		this.writeTo(out, 1);
		out.writeUTF(this.featureId);
	}

	public void setFeature(String title, boolean visible, int icon)
	{
		this.featureName = new String(title);
		this.visible = visible;
		this.code = icon;
	}

	@Override
	public long expiryTime(int freq)
	{
		return System.currentTimeMillis() + 60000L;
	}

	@Override
	public String getSummary()
	{
		return this.featureName;
	}

	@Override
	public String getSpeedText()
	{
		return "";
	}

	@Override
	public long getLimit()
	{
		return -1L;
	}

	public String getFeatureName()
	{
		return this.featureName;
	}

	public boolean hasItems()
	{
		// A single point does not count as having items.
		return this.points.size() > 1;
	}

	public boolean isVisible()
	{
		return this.visible;
	}

}
