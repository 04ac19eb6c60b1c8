/*
 * Parses a comma-separated "G," sentence into a TYPE_1 report. The constructor fills symbol, scale
 * and percent plus four private readings from fixed part indexes, and the row overrides turn those
 * readings into text.
 */
package app.track;

import app.util.DataUtils;
import app.util.ListItemInfo;

import java.util.Vector;

/**
 * Comma-separated report. Fields are filled only when there are more than 17 parts, otherwise they
 * stay 0 and valid stays false.
 */
public class ShortReport extends DeviceInfoBuilder {

	private final int windScale;
	private final int range;
	private final int direction;
	private final int intensity;

	public ShortReport(long timestamp, String sentence) {
		super(timestamp, sentence, DeviceInfoBuilder.TYPE_1);
		Vector parts = DataUtils.splitToVector(sentence, ",");
		if(parts.size() > 17) {
			symbol = ((String) parts.elementAt(9)).charAt(0);
			scale = DataUtils.parseIntOr((String) parts.elementAt(15), 10, 0);
			windScale = DataUtils.parseIntOr((String) parts.elementAt(10), 10, 0);
			int rawPercent = DataUtils.parseIntOr((String) parts.elementAt(11), 10, 0);
			// Readings under 100 are scaled onto the range percentOf expects, e.g. 49 becomes 483
			// and so gives 30 percent.
			if(rawPercent < 100) {
				rawPercent = rawPercent * 10 - 7;
			}
			percent = percentOf(rawPercent);
			// The field is multiplied by 10, so "12" shows as "120m" in distanceRow.
			range = DataUtils.parseIntOr((String) parts.elementAt(12), 10, 0) * 10;
			direction = DataUtils.parseIntOr((String) parts.elementAt(16), 10, 0);
			intensity = DataUtils.parseIntOr((String) parts.elementAt(17), 10, 0);
			valid = true;
			level = 0;
			flags = 0;
		} else {
			windScale = 0;
			range = 0;
			direction = 0;
			intensity = 0;
		}
	}
	
	/**
	 * Reads the hour from the first two characters, shifts it by hourOffset modulo 24 and keeps
	 * the minutes and seconds as written; e.g. "083015" with an offset of 2 gives "10:30:15
	 * GMT+2". A null time, a time shorter than 4 characters or one that does not parse gives an
	 * empty string.
	 */
	private String formatClock(String time, int hourOffset) {
		try {
			if(time.length() >= 4) {
				int hh = 0;
				if(time.substring(0, 1).compareTo("0") == 0) {
					hh = Integer.parseInt(time.substring(1, 2));
				} else {
					hh = Integer.parseInt(time.substring(0, 2));
				}
				hh = (hh + hourOffset + 24) % 24;
				if(time.length() >= 6) {
					return String.valueOf(hh) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6) + (hourOffset < 0 ? " GMT" : " GMT+") + String.valueOf(hourOffset);
				} else {
					return String.valueOf(hh) + ":" + time.substring(2, 4) + (hourOffset < 0 ? " GMT" : " GMT+") + String.valueOf(hourOffset);
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	@Override
	public ListItemInfo indexedRow(String caption, String[] labels, int[] values) {
		// A negative index from indexOfInt, for a direction not in values, falls back to the first
		// label.
		return new ListItemInfo(ifValid(201), caption, labels[Math.max(DataUtils.indexOfInt(direction, values), 0)]);
	}
	

	@Override
	public String getSource(int hourOffset) {
		return formatClock(source, hourOffset);
	}

	@Override
	public ListItemInfo distanceRow(String caption) {
		return new ListItemInfo(ifValid(200), caption, String.valueOf(range) + "m");
	}

	@Override
	public ListItemInfo rangeRow(String caption) {
		return new ListItemInfo(caption, DeviceInfoBuilder.formatBar(percent, true));
	}

	@Override
	public ListItemInfo tempRow(String caption) {
		return new ListItemInfo(caption, DeviceInfoBuilder.describeLevel(windScale));
	}

	@Override
	public int getCount() {
		return intensity;
	}

	@Override
	public int getSectorIndex() {
		return direction;
	}

}
