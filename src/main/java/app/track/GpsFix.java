/*
 * Builds a fix either by splitting an RMC-style sentence or from values the phone supplies, and
 * turns it back into an RMC sentence, a projected track point or display text. Positions are built
 * in SRID 4326 and projected through Position.transform, which may give null, and every output
 * handles a missing position.
 */
package app.track;

import app.util.DataUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * One GPS fix: the phone's own (TrackSession.state) or the position part of a device report
 * (DeviceInfoBuilder). A null position means the fix has none.
 */
public class GpsFix {
	public long timestamp;
	public String sentence;
	public Position position;
	// km/h
	public int speed;
	// 'A' valid, 'V' void, 'v'
	public char status;
	public int heading;
	// Time text of the sentence, HHMMSS
	public String source;

	public GpsFix() {
	}

	/**
	 * Reads the comma fields an RMC sentence ("GPRMC,", "REQGPRMC," or the short "G,") shares:
	 * 1 time, 2 fix char, 3-4 latitude ddmm.mmmm and N/S, 5-6 longitude dddmm.mmmm and E/W, 7 speed
	 * in knots, 8 heading. Fields that do not parse leave the position null.
	 */
	public GpsFix(long timestamp, String sentence) {
		this.timestamp = timestamp;
		this.sentence = sentence;
		Vector parts = DataUtils.splitToVector(sentence, ",");
		// With 8 or fewer fields nothing is read, leaving status as the zero char and the position
		// null.
		if(parts.size() > 8) {
			source = (String) parts.elementAt(1);
			String fix = (String) parts.elementAt(2);
			// An empty fix field counts as void.
			status = fix.length() > 0 ? fix.charAt(0) : 'V';
			try {
				// Each value is joined with its hemisphere letter before parsing, e.g. "6030.0000"
				// and "N" become "6030.0000N".
				float lat = Position.parseHemisphereCoordinate((String) parts.elementAt(3) + parts.elementAt(4), true);
				float lon = Position.parseHemisphereCoordinate((String) parts.elementAt(5) + parts.elementAt(6), false);
				position = new Position(lon, lat, 4326);
			} catch(Exception e) {
				position = null;
			}
			// knots to km/h, as in the other reports
			speed = (int) (DataUtils.parseFloatOr((String) parts.elementAt(7), 0.0f) * 1853 / 1000);
			heading = (int) DataUtils.parseFloatOr((String) parts.elementAt(8), 0.0f);
		}
	}

	/**
	 * The phone's own fix. A null sentence is built by getSentence from the fields.
	 */
	public GpsFix(float lon, float lat, long time, int heading, int speedKmh, int altitude, String sentence) {
		this.position = new Position(lon, lat, 4326);
		this.timestamp = time;
		this.heading = heading;
		this.speed = speedKmh;
		this.status = 'A';
		this.sentence = sentence;
	}

	public int getHeading() {
		return heading;
	}

	public long getTime() {
		return timestamp;
	}

	/**
	 * The text sent to the server as "rmc". A fix without its own sentence gives an RMC sentence
	 * of its fields (UTC time and date), or null without a position.
	 */
	public String getSentence() {
		// A stored sentence, even one parsed from a device report, is returned unchanged; only
		// fixes built without one are formatted.
		if(sentence != null || position == null) {
			return sentence;
		}
		// The formatters are made per call and both set to UTC, so the time and date fields are
		// UTC whatever the device zone.
		SimpleDateFormat time = new SimpleDateFormat("HHmmss", Locale.US);
		SimpleDateFormat date = new SimpleDateFormat("ddMMyy", Locale.US);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		Position p = Position.transform(position, 4326);
		if(p == null) {
			return null;
		}
		// Speed goes back to knots with integer division, so the round trip loses precision: 18
		// km/h becomes 9 knots.
		return "GPRMC," + time.format(new Date(timestamp)) + "," + status + "," + p.formatLatitude(1) + ","
				+ p.formatLongitude(1) + "," + (speed * 1000 / 1853) + "," + heading + "," + date.format(new Date(timestamp)) + ",,";
	}

	/**
	 * The position projected to srid, or null when there is none or it cannot be projected.
	 */
	public TrackPoint toLocation(int srid, boolean keepHistory) {
		Position p = Position.transform(position, srid);
		return p == null ? null : new TrackPoint(p, keepHistory);
	}

	/**
	 * The fix time moved from UTC by hourOffset hours, "HH:mm:ss GMT+h dd.MM.yyyy".
	 */
	public String getSource(int hourOffset) {
		if(timestamp <= 0) {
			return "";
		}
		// The zone text is built into the pattern: offset 2 gives "GMT+2", -3 gives "GMT-3" and 0
		// gives "GMT+0".
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss 'GMT" + (hourOffset < 0 ? "" : "+") + hourOffset + "' dd.MM.yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The offset is added to the instant and the result printed as UTC, which shows the clock
		// time at that offset.
		return format.format(new Date(timestamp + hourOffset * 3600000L));
	}

	public String getLongitudeText() {
		return position == null ? "" : position.formatLongitude(2);
	}

	public String getLatitudeText() {
		return position == null ? "" : position.formatLatitude(2);
	}

	/**
	 * Whether a point of this fix is kept in the track history: not for a void ('V') fix.
	 */
	public boolean keepsHistory() {
		// Only 'V' drops the point; 'A', 'v' and a fix without parsed fields are all kept.
		return status != 'V';
	}
}
