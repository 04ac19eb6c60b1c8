/*
 * Classifies raw tracker sentences by prefix and length, builds the matching report subclass, and
 * gives every report a default answer (false, 0, -1, empty or null) that subclasses override.
 * parseType picks the kind, and parseReport settles the timestamp and constructs the subclass.
 * readFrom and write persist a report as a marker byte, a timestamp and the sentence, so reading a
 * report back parses it again through parseReport. Subclass constructors fill the shared fields
 * from the sentence, and the row methods then turn them into ListItemInfo rows, returning null
 * where a kind has no such row.
 */
package app.track;

import android.text.format.DateFormat;

import app.util.DataUtils;
import app.util.ListItemInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

public abstract class DeviceInfoBuilder extends GpsFix {
	public static final char TYPE_UNKNOWN = '?';

	public int auxValue;
	public int auxCount;
	/**
	 * Stays '?' for reports built with the no-argument constructor; the typed constructor sets
	 * 'l', and subclasses may overwrite it from the sentence.
	 */
	public char symbol = TYPE_UNKNOWN;
	public int flags = 0;
	/**
	 * -1 from the no-argument constructor, otherwise one of the TYPE_ constants; isDirectKind and
	 * valueRow branch on it.
	 */
	public int kind;
	public int percent = 50;
	public int index = -1;
	public int level = 0;
	public int scale = 0;
	public boolean valid = false;
	public int extFlags = 0;
	/**
	 * -1 means there is no sub-level; StationReport.formatLevel picks its format by whether this
	 * is at least 0.
	 */
	public int subLevel = -1;
	// 2 extended, 1 normal, 0 inactive, -1 not reported
	public int mode = -1;
	public int rssi;

	public DeviceInfoBuilder() {
		kind = -1;
	}

	public DeviceInfoBuilder(long timestamp, String sentence, int type) {
		super(timestamp, sentence);
		kind = type;
		symbol = 'l';
	}

	public static DeviceInfoBuilder parseReport(long timestamp, String report) {
		int type = parseType(report);
		long effectiveTimestamp = timestamp;
		// 512 marks a report without its own receive time
		if(effectiveTimestamp == 512L) {
			// Only TYPE_0 and TYPE_7 receive 512 unchanged, so StationReport can read the time
			// from its own sentence; every other kind gets the current time.
			boolean preferNow = type != DeviceInfoBuilder.TYPE_0 && type != DeviceInfoBuilder.TYPE_7;
			if(preferNow) {
				effectiveTimestamp = System.currentTimeMillis();
			}
		}
		switch(type) {
		// The -1 that parseType returns for null or unmatched input lands here, giving an
		// EmptyReport rather than null.
		default: return new EmptyReport();
		case DeviceInfoBuilder.TYPE_0: return new FullReport(effectiveTimestamp, report, type);
		case DeviceInfoBuilder.TYPE_1: return new ShortReport(effectiveTimestamp, report);
		case DeviceInfoBuilder.TYPE_2: return new BasicReport(effectiveTimestamp, report);
		case DeviceInfoBuilder.TYPE_3:
		case DeviceInfoBuilder.TYPE_4: return new VectorReport(effectiveTimestamp, report, type);
		case DeviceInfoBuilder.TYPE_5: return new CompactReport(effectiveTimestamp, report);
		case DeviceInfoBuilder.TYPE_6: return ParsedReport.parseDefault(effectiveTimestamp, report);
		case DeviceInfoBuilder.TYPE_7: return new StationReport(effectiveTimestamp, report, type);
		}
	}

	/**
	 * Prefixes are tested in a fixed order and the first match wins; for example, a 150-character
	 * sentence starting with "L" and holding 'x' at index 143 is TYPE_7, and the same sentence
	 * without the 'x' is TYPE_0. Every prefix except "!LOC_" and "!!LOC_" also needs a minimum
	 * length.
	 */
	public static int parseType(String report) {
		if(report == null) {
			return -1;
		}
		int length = report.length();
		if(report.startsWith("L") && length > 139) {
			if(length > 143 && report.charAt(143) == 'x') {
				return DeviceInfoBuilder.TYPE_7;
			} else {
				return DeviceInfoBuilder.TYPE_0;
			}
		}
		if((report.startsWith("GPRMC") || report.startsWith("REQGPRMC")) && length > 50) {
			return DeviceInfoBuilder.TYPE_2;
		}
		if(report.startsWith("X5") && length > 49) {
			return DeviceInfoBuilder.TYPE_5;
		}
		if(report.startsWith("X6") && length > 40) {
			return DeviceInfoBuilder.TYPE_6;
		}
		if(report.startsWith("G,") && length > 100) {
			return DeviceInfoBuilder.TYPE_1;
		}
		if(report.startsWith("!LOC_") || (report.startsWith("!TRC_") && length > 50)) {
			return DeviceInfoBuilder.TYPE_3;
		}
		// Checked on its own because "!!LOC_" does not start with "!LOC_".
		if(report.startsWith("!!LOC_")) {
			return DeviceInfoBuilder.TYPE_4;
		}
		return -1;
	}

	/**
	 * Reads the layout that write produces, in the same order: a marker byte that is read and
	 * ignored, the timestamp, then the sentence with empty turned back into null.
	 */
	public static DeviceInfoBuilder readFrom(DataInputStream input) throws IOException {
		input.readByte();
		long timestamp = input.readLong();
		// A stored time in the future is replaced by one hour before now.
		if(timestamp > System.currentTimeMillis()) {
			timestamp = System.currentTimeMillis() - (60 * 60 * 1000);
		}
		String sentence = DataUtils.emptyToNull(input.readUTF());
		return DeviceInfoBuilder.parseReport(timestamp, sentence);
	}

	/**
	 * Builds a Date from the fields as local time, reads the default zone's offset at that instant
	 * in whole hours, then rebuilds the Date with the hour shifted by that offset; with an offset
	 * of +2, the fields 10:00:00 give a local 12:00:00. Date's constructor rolls an hour past 23
	 * into the next day.
	 */
	protected static Date localDate(int year, int month, int day, int hour, int minute, int second) {
		Date date = new Date(year - 1900, month - 1, day, hour, minute, second);
		TimeZone zone = TimeZone.getDefault();
		int hours = zone.getOffset(date.getTime()) / (60 * 60 * 1000);
		return new Date(year - 1900, month - 1, day, hour + hours, minute, second);
	}

	/**
	 * True when the timestamp is less than the given number of hours ago, which includes any
	 * timestamp in the future.
	 */
	private boolean currentTimePlusMinus(long hours) {
		long elapsed = System.currentTimeMillis() - timestamp;
		return elapsed < hours * (60 * 60 * 1000L);
	}

	protected static String formatDate(int year, int month, int day, int hour, int minute, int second) {
		Date date = localDate(year, month, day, hour, minute, second);
		TimeZone zone = TimeZone.getDefault();
		int offsetHours = zone.getOffset(date.getTime()) / (60 * 60 * 1000);
		// Fields at exact midnight print only the date; otherwise the zone offset follows, e.g. "
		// GMT+2", or " GMT-3" because a negative number carries its own sign.
		if(hour == 0 && minute == 0 && second == 0) {
			return (String) DateFormat.format("dd.MM.yyyy", date);
		}
		String dateText = (String) DateFormat.format("dd.MM.yyyy HH:mm:ss", date);
		return dateText + (offsetHours < 0 ? " GMT" : " GMT+") + String.valueOf(offsetHours);
	}

	/**
	 * Thresholds are checked from the top, and 80 itself gives "++++-" because the first test is
	 * strict. The warning suffix is added only in the two lowest bands, e.g. 5 with low set gives
	 * "----- !!!".
	 */
	public static String formatBar(int percent, boolean low) {
		String bar = "";
		if(percent > 80) {
			bar = "+++++";
		} else if(percent >= 70) {
			bar = "++++-";
		} else if(percent >= 40) {
			bar = "+++--";
		} else if(percent >= 25) {
			bar = "++---";
		} else if(percent >= 10) {
			bar = "+----";
			if(low) {
				bar += " !";
			}
		} else {
			bar = "-----";
			if(low) {
				bar += " !!!";
			}
		}
		return bar;
	}

	/**
	 * Maps a level to a bar through fixed percentages, e.g. 12 gives formatBar(50), which is
	 * "+++--"; anything below 1 gives "-----", and 33 or more stays "?".
	 */
	protected static String describeLevel(int level) {
		String range = "?";
		if(level < 1) {
			range = formatBar(0, false);
		} else if(level < 5) {
			range = formatBar(10, false);
		} else if(level < 10) {
			range = formatBar(25, false);
		} else if(level < 15) {
			range = formatBar(50, false);
		} else if(level < 20) {
			range = formatBar(75, false);
		} else if(level < 33) {
			range = formatBar(100, false);
		}
		return range;
	}

	public boolean isLocated() {
		return false;
	}
	public boolean isMeasured() {
		return false;
	}
	public boolean hasSpeed() {
		return false;
	}
	public boolean hasBearing() {
		return false;
	}
	public boolean isRemote() {
		return false;
	}
	/**
	 * Low only when the fix is under 12 hours old and percent is below 25.
	 */
	public boolean isLow() {
		return currentTimePlusMinus(12L) && percent < 25;
	}
	public boolean isEstimated() {
		return false;
	}
	public boolean hasWind() {
		return false;
	}
	public boolean isOverflow() {
		return false;
	}
	public boolean isVisual() {
		return status == 'v';
	}
	public boolean hasNoPosition() {
		return position == null;
	}
	public boolean isSimulated() {
		return false;
	}
	public boolean isDirectKind() {
		// False only for kinds 2, 3 and 4; the -1 from the no-argument constructor counts as
		// direct.
		return kind < 2 || kind > 4;
	}

	/**
	 * What the device reports it supports; a report that does not carry it says no.
	 */
	public boolean isExtended() { return false; }
	public boolean isAirborne() { return false; }
	public boolean isSupported() { return false; }
	public boolean isPrimary() { return false; }
	public boolean isPrimaryAndSpecial() { return false; }
	public boolean isSpecial() { return false; }
	public boolean isFormattedCode() { return false; }
	public boolean isOn() { return false; }
	public int getThreshold() { return 0; }
	public String formatSequence() { return ""; }
	public int getRssiBucket() { return -1; }
	public boolean isStrongSignal() { return false; }

	/**
	 * A Bluetooth signature report carries the collar's key (its PIN) as formatSequence().
	 */
	public boolean hasKey() { return formatSequence().length() > 0; }

	/**
	 * A fix from the last hour, as MapView colours the label of such a device.
	 */
	public boolean isHighlighted() { return currentTimePlusMinus(1L); }

	/**
	 * The rows are built from the sentence on every call, so a report holds nothing to recompute.
	 */
	public void refresh() {
	}

	/**
	 * The firmware line DeviceStore counts a collar under, from the version code in columns 144-146
	 * of the "L" sentences: "11", or none at all ("nv").
	 */
	public boolean isSubtype11() { return "11".equals(versionCode()); }
	public boolean isSubtypeNv() { return versionCode().length() == 0; }
	/**
	 * Takes the characters at index 144 and 145 of an "L" sentence at least 146 long, otherwise
	 * returns empty, so isSubtypeNv also holds for every non-"L" sentence.
	 */
	private String versionCode() {
		return (sentence == null || !sentence.startsWith("L") || sentence.length() < 146) ? "" : sentence.substring(144, 146);
	}

	/**
	 * Scales a 0-255 byte to 0-100 and subtracts 47; e.g. 128 gives 50 - 47 = 3, while 255 gives
	 * 53, which is outside -50..50 and so returns 0.
	 */
	public static int toPercent(int raw) {
		int percent = (raw * 100) / 255 - 47;
		if(percent < -50 || percent > 50) {
			return 0;
		}
		return percent;
	}

	public int getLevel() {
		return level;
	}
	
	/**
	 * Keeps 0-3 and 5-7, folds 4 into 3, and turns anything else into 0.
	 */
	public static int normalizeState(int state) {
		switch(state) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
		case 7:
			return state;
		case 4:
			return 3;
		default:
			return 0;
		}
	}

	/**
	 * Roughly inverts toPercent and clamps the result to 1..254; integer division loses a step,
	 * e.g. 3 gives 127, but toPercent(127) is 2.
	 */
	public static int fromPercent(int percent) {
		int value = ((percent + 47) * 255) / 100;
		if(value > 254) {
			value = 254;
		} else if(value < 1) {
			value = 1;
		}
		return value;
	}
	
	public static DeviceInfoBuilder createEmpty() {
		return new EmptyReport();
	}

	/**
	 * Returns null when there is no position; otherwise the stored position is converted from
	 * WGS84 to the requested srid before the summary is built.
	 */
	public TrackPoint createSummary(int srid, int precision) {
		Position point = position;
		if(point == null) {
			return null;
		}
		Position adjusted = Position.fromWgs84(point, srid);
		return new QuotaSession(adjusted, keepsHistory(), scale, subLevel, speed, timestamp);
	}

	public int getDistance() {
		return 0;
	}

	public int getCount() {
		return 0;
	}

	public int getTrend() {
		return 0;
	}

	public int getPrecision() {
		return 2;
	}

	public int getSectorIndex() {
		return 0;
	}

	public int getExtra() {
		return -1;
	}

	public String getNote() {
		return null;
	}
	
	/**
	 * Buckets a raw reading into coarse steps: 504 and up gives 100, 492 falls in 490-496 and
	 * gives 50, and anything below 471 gives 5.
	 */
	protected int percentOf(int raw) {
		if(raw >= 504) {
			return 100;
		} else if(raw >= 497 && raw < 504) {
			return 75;
		} else if(raw >= 490 && raw < 497) {
			return 50;
		} else if(raw >= 483 && raw < 490) {
			return 30;
		} else if(raw >= 471 && raw < 483) {
			return 20;
		}
		return 5;
	}

	/**
	 * Writes the layout readFrom expects: the leading byte is always 0, and a null sentence is
	 * stored as empty.
	 */
	public void write(DataOutputStream stream) throws IOException {
		stream.writeByte(0);
		stream.writeLong(timestamp);
		stream.writeUTF(DataUtils.nullToEmpty(sentence));
	}

	public static final int TYPE_2 = 2;
	public static final int TYPE_6 = 6;
	public static final int TYPE_5 = 5;
	public static final int TYPE_4 = 4;
	public static final int TYPE_3 = 3;
	public static final int TYPE_7 = 7;
	public static final int TYPE_0 = 0;
	public static final int TYPE_1 = 1;

	public ListItemInfo makeCodeRow(int current, String caption, int state, String valueText) { return null; }

	public ListItemInfo dateRow(String caption, int zoneOffset) {
		return new ListItemInfo(caption, getSource(zoneOffset));
	}

	public ListItemInfo textRow(String caption, String text) { return null; }

	public ListItemInfo levelRow(String caption, String format, String subFormat) { return null; }

	public ListItemInfo statusRow(String caption, String format, String dualFormat, boolean flag) { return null; }

	public ListItemInfo distanceLabelRow(String caption, boolean flag) { return null; }

	public ListItemInfo indexedRow(String caption, String[] items, int[] values) { return null; }

	public ListItemInfo trendRow(String caption, String[] items, int[] values, boolean flag) { return null; }

	public ListItemInfo textRowWith(String caption, String valueText) {
		String ageText = ageText(valueText);
		return new ListItemInfo(caption, ageText);
	}

	// Empty for fixes older than two years
	public String ageText(String format) {
		if(System.currentTimeMillis() - timestamp > 63072000000L) {
			return "";
		}
		return DataUtils.formatDuration(System.currentTimeMillis() - timestamp, format);
	}

	public ListItemInfo distanceRow(String caption) { return null; }

	/**
	 * speed is passed as a string, so the format must use %s for it.
	 */
	public ListItemInfo speedRow(String caption, String format) {
		return new ListItemInfo(caption, String.format(format, String.valueOf(speed)));
	}

	public ListItemInfo rangeRow(String caption) { return null; }

	public ListItemInfo tempRow(String caption) { return null; }

	/**
	 * Only TYPE_6 reports get the fixed id -50002; other kinds use the constructor without an id.
	 */
	public ListItemInfo valueRow(String caption) {
		if(kind == TYPE_6) {
			return new ListItemInfo(-50002, caption, String.valueOf(getLongitudeText()));
		} else {
			return new ListItemInfo(caption, String.valueOf(getLongitudeText()));
		}
	}

	public ListItemInfo ageRow(String caption) {
		return new ListItemInfo(-50000, caption, String.valueOf(getLatitudeText()));
	}

	public ListItemInfo pressureRow(String caption) { return null; }

	public ListItemInfo extraRow(String caption) { return null; }

	public ListItemInfo detailRow(String caption) { return null; }

	public ListItemInfo gustRow(String caption) { return null; }

	/**
	 * The id is passed through only while isValid() holds, otherwise 0.
	 */
	protected int ifValid(int value) {
		return isValid() ? value : 0;
	}
	public boolean isValid() { return valid; }

	/**
	 * Returns 1 only when every bit of mask is set, e.g. flags 0x13 with mask 0x11 gives 1 but
	 * mask 0x21 gives 0; a mask of 0 always gives 1.
	 */
	public int flagSet(int mask) {
		return (flags & mask) == mask ? 1 : 0;
	}

	public int extFlagSet(int mask) {
		return (extFlags & mask) == mask ? 1 : 0;
	}

	public int getTempRaw() {
		return 0;
	}

	public boolean isTypeA() {
		return status == 'A';
	}

	public boolean isMoving() {
		return false;
	}

	public int getWindRaw() {
		return -1;
	}

}
