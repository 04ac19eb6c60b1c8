/*
 * Decodes a fixed-column "L" sentence (TYPE_7) into a report. The constructor takes the time,
 * position, speed, heading, flags, level and battery from set character positions, while the
 * getters and row methods read other columns again from the stored sentence on each call. isValid
 * here also holds when the alarm column is set, so every row id gated by ifValid appears for an
 * alarm report too.
 */
package app.track;

import app.util.DataUtils;
import app.util.ListItemInfo;

public class StationReport extends DeviceInfoBuilder {
	/**
	 * Set from the character at index 100; it widens isValid beyond valid.
	 */
	private boolean alarm;

	/**
	 * No superclass constructor with arguments is called, so sentence, timestamp and kind are
	 * assigned here directly; parseType routes only sentences longer than 143 characters to this
	 * class, which covers the direct character reads below.
	 */
	public StationReport(long timestamp, String sentence, int type) {
		this.sentence = new String(sentence);
		long effectiveTimestamp = timestamp;
		// A timestamp of 512 means the time comes from the sentence: it is capped at now, and a
		// missing date (-1) falls back to now.
		if(effectiveTimestamp == 512L) {
			long parsedTimestamp = parseTimestamp();
			effectiveTimestamp = Math.min(parsedTimestamp, System.currentTimeMillis());
			if(effectiveTimestamp < 0) {
				effectiveTimestamp = System.currentTimeMillis();
			}
		}
		this.timestamp = effectiveTimestamp;
		String lonText = sentence.substring(17, 27);
		String latText = sentence.substring(8, 17);
		// A latitude field starting with "0000" means there is no position.
		if(latText.startsWith("0000")) {
			position = null;
		} else {
			double lon = Position.parseHemisphereCoordinate(lonText, false);
			double lat = Position.parseHemisphereCoordinate(latText, true);
			position = new Position((float) lon, (float) lat, 4326);
		}
		speed = DataUtils.parseIntRange(sentence, 27, 30, 10, 0);
		// Integer scaling by 1853/1000, e.g. 100 becomes 185.
		speed = (speed * 1853) / 1000;
		heading = DataUtils.parseIntRange(sentence, 30, 33, 10, 0);
		this.kind = type;
		this.symbol = sentence.charAt(33);
		status = sentence.charAt(7);
		flags = DataUtils.parseIntRange(sentence, 139, 141, 16, 0);
		scale = DataUtils.parseIntRange(sentence, 48, 50, 16, 0);
		valid = sentence.charAt(136) == '1';
		alarm = sentence.charAt(100) == '1';
		level = DataUtils.parseIntRange(sentence, 129, 133, 16, 0);
		index = -1;
		int batteryMeasured = DataUtils.parseIntRange(sentence, 36, 39, 10, 0);
		percent = calcPercent(batteryMeasured);
		extFlags = DataUtils.parseIntRange(sentence, 141, 143, 16, 0);
		// A sub-level is read only when level is below 60, and it is dropped again if it exceeds
		// scale.
		subLevel = level < 60 ? DataUtils.parseIntRange(sentence, 105, 107, 16, 0) : -1;
		if(subLevel > scale) {
			subLevel = -1;
		}
	}

	/**
	 * The date comes from indexes 114-119 as day, month and two-digit year (below 50 means 20xx,
	 * otherwise 19xx). The time comes from indexes 1-6 as hours, minutes and seconds, converted
	 * through localDate. Returns -1 when the month or day reads 0.
	 */
	public long parseTimestamp() {
		int year = DataUtils.parseIntRange(sentence, 118, 120, 10, 0);
		year = year < 50 ? year + 2000 : year + 1900;
		int monthVal = DataUtils.parseIntRange(sentence, 116, 118, 10, 0);
		int dayVal = DataUtils.parseIntRange(sentence, 114, 116, 10, 0);
		if(year == 0 || monthVal == 0 || dayVal == 0) {
			return -1;
		}
		int startIndex = 1;
		return localDate(year, monthVal, dayVal, DataUtils.parseIntRange(sentence, startIndex, 3, 10, 0), DataUtils.parseIntRange(sentence, 3, 5, 10, 0), DataUtils.parseIntRange(sentence, 5, 7, 10, 0)).getTime();
	}

	/**
	 * The unit is km when index 124 holds a dot and m otherwise; an empty value gives "0m".
	 */
	public String distanceLabel() {
		String value = DataUtils.substringSkippingChar(sentence, '0', 120, 126);
		if(value.length() == 0) {
			return "0m";
		}
		String s = value;
		return s + (sentence.charAt(124) == '.' ? "km" : "m");
	}

	private String percentLabel() {
		if(percent < 10) {
			return "<10% !!!";
		}
		return String.valueOf(percent) + "%";
	}

	/**
	 * Returns the characters at index 144 and 145, or empty for a sentence shorter than 146.
	 */
	public String unitCode() {
		int index = 144;
		if(sentence.length() < 146) {
			return "";
		}
		String dateCode = sentence.substring(index, 146);
		return dateCode;
	}

	private String autoSuffix() {
		boolean isAuto = extFlagSet(16) == 1;
		return isAuto ? " (Auto)" : "";
	}

	/**
	 * With a sub-level, sub receives scale, subLevel and level as strings; otherwise full receives
	 * only scale.
	 */
	private String formatLevel(String full, String sub) {
		if(subLevel >= 0) {
			return String.format(sub, String.valueOf(scale), String.valueOf(subLevel), String.valueOf(level));
		} else {
			return String.format(full, String.valueOf(scale));
		}
	}

	/**
	 * The first argument is the hex value at indexes 107-110. The second is the hex value at
	 * 133-135 only when scale is at least 5, otherwise "0".
	 */
	private String formatStatus(String single, String dual) {
		String windVal = scale >= 5 ? String.valueOf(DataUtils.parseIntRange(sentence, 133, 136, 16, 0)) : "0";
		return String.format(dual, String.valueOf(DataUtils.parseIntRange(sentence, 107, 111, 16, 0)), windVal);
	}

	private int readModel() {
		return DataUtils.parseIntRange(sentence, 34, 36, 10, 0);
	}

	// Quadratic fit of the raw reading, clamped to 0..100
	public static int calcPercent(int batteryMeasured) {
		// For example, a reading of 350 gives about 44.6 and so 44, and 400 gives 18.
		double percent = batteryMeasured * batteryMeasured * 0.0015876753 - batteryMeasured * 1.7056342515 + 447.0497573625;
		percent = Math.max(0, Math.min(100, percent));
		return (int) percent;
	}

	private String levelText(int amount) {
		return describeLevel(amount);
	}

	private String temperatureLabel() {
		String dom = DataUtils.substringSkippingChar(sentence, '0', 126, 129);
		// A null from substringSkippingChar shows as "-", and an empty result as "0".
		if(dom == null) {
			dom = "-";
		} else if(dom.length() == 0) {
			dom = "0";
		}
		return dom + "  C";
	}

	@Override
	public ListItemInfo distanceRow(String caption) {
		return new ListItemInfo(ifValid(207), caption, String.valueOf(getDistance()) + "m");
	}

	@Override
	public boolean isValid() { return valid || alarm; }

	@Override
	public ListItemInfo pressureRow(String caption) {
		return new ListItemInfo(ifValid(200), caption, String.valueOf(level) + autoSuffix());
	}

	@Override
	public int getDistance() {
		// Four decimal digits at indexes 39-42, multiplied by 10; e.g. "0012" gives 120.
		int windValue = DataUtils.parseIntRange(sentence, 39, 43, 10, 0);
		return windValue * 10;
	}

	@Override
	public int getCount() {
		int countVal = DataUtils.parseIntRange(sentence, 51, 54, 10, 0);
		return countVal;
	}

	@Override
	public int getSectorIndex() {
		int sectorVal = DataUtils.parseIntRange(sentence, 50, 51, 10, 0);
		return sectorVal;
	}

	@Override
	public int getTempRaw() {
		int temperatureVal = DataUtils.parseIntRange(sentence, 112, 114, 16, 0);
		return temperatureVal;
	}

	@Override
	public int getPrecision() {
		// Uses 2, the same as the base default, as the fallback for indexes 137-138.
		int precisionVal = DataUtils.parseIntRange(sentence, 137, 139, 10, 2);
		return precisionVal;
	}

	@Override
	public int getWindRaw() {
		int windVal = DataUtils.parseIntRange(sentence, 101, 103, 16, -1);
		return windVal;
	}

	@Override
	public int getTrend() {
		// Returns 1 when the hex digit at index 103 is above 0.
		if(hasWind() && DataUtils.hexDigitValue(sentence.charAt(103), 0) > 0) {
			return 1;
		}
		return 0;
	}

	@Override
	public boolean isMoving() {
		return true;
	}

	@Override
	public boolean isMeasured() {
		return true;
	}

	@Override
	public boolean isLocated() {
		return true;
	}

	@Override
	public boolean hasWind() {
		return true;
	}

	@Override
	public ListItemInfo gustRow(String caption) {
		return new ListItemInfo(caption, temperatureLabel());
	}

	@Override
	public ListItemInfo rangeRow(String caption) {
		return new ListItemInfo(ifValid(201), caption, percentLabel());
	}

	@Override
	public ListItemInfo tempRow(String caption) {
		return new ListItemInfo(caption, levelText(readModel()));
	}

	@Override
	public String getSource(int time) {
		int year = DataUtils.parseIntRange(sentence, 118, 120, 10, 0);
		year = year < 50 ? year + 2000 : year + 1900;
		int monthVal = DataUtils.parseIntRange(sentence, 116, 118, 10, 0);
		int dayVal = DataUtils.parseIntRange(sentence, 114, 116, 10, 0);
		if(year == 0 || monthVal == 0 || dayVal == 0) {
			return "";
		}
		String source = formatDate(year, monthVal, dayVal,
				DataUtils.parseIntRange(sentence, 1, 3, 10, 0),
				DataUtils.parseIntRange(sentence, 3, 5, 10, 0),
				DataUtils.parseIntRange(sentence, 5, 7, 10, 0));
		return source;
	}

	@Override
	public ListItemInfo makeCodeRow(int current, String caption, int state, String valueText) {
		// Only ids 315 and 316 are gated by isValid().
		if(current == 315 || current == 316) {
			return new ListItemInfo(ifValid(current), caption, unitCode());
		} else {
			return new ListItemInfo(caption, unitCode());
		}
	}

	@Override
	public ListItemInfo dateRow(String caption, int zoneOffset) {
		return new ListItemInfo(caption, getSource(zoneOffset));
	}

	@Override
	public ListItemInfo levelRow(String caption, String format, String subFormat) {
		return new ListItemInfo(caption, formatLevel(format, subFormat));
	}

	@Override
	public ListItemInfo statusRow(String caption, String format, String dualFormat, boolean flag) {
		return new ListItemInfo(ifValid(355), caption, formatStatus(format, dualFormat));
	}

	@Override
	public ListItemInfo distanceLabelRow(String caption, boolean flag) {
		return new ListItemInfo(ifValid(208), caption, distanceLabel());
	}

	@Override
	public ListItemInfo indexedRow(String caption, String[] items, int[] values) {
		return new ListItemInfo(ifValid(201), caption, items[Math.max(DataUtils.indexOfInt(getSectorIndex(), values), 0)]);
	}

	@Override
	public ListItemInfo trendRow(String caption, String[] items, int[] values, boolean flag) {
		if(hasWind()) {
			// A trend not found in values falls back to the first item.
			return new ListItemInfo(ifValid(330), caption, items[Math.max(DataUtils.indexOfInt(getTrend(), values), 0)]);
		}
		return null;
	}

	@Override
	public ListItemInfo textRowWith(String caption, String code) {
		// Unlike the base ageText, this shows the age however old the fix is.
		String label = DataUtils.formatDuration(System.currentTimeMillis() - timestamp, code);
		return new ListItemInfo(caption, label);
	}
}
