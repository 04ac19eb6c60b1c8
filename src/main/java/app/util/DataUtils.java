/*
 * Stateless static helpers for parsing numbers from strings or substrings with a fallback,
 * formatting distances, durations and floats, converting between bytes and hex text, filtering and
 * splitting strings, and projecting a bearing onto screen coordinates. The parse...Range and
 * parse...Or methods catch any exception and return their fallback, while hexStringToBytes expects
 * well-formed input. A few methods delegate, such as filterChars and filterAlphanumeric to
 * filterCharsWithReplacement, and hexToBytes to hexStringToBytes.
 */
package app.util;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

public class DataUtils {

	/**
	 * Uppercase hex digits indexed by nibble value 0 to 15, used by toHex and hexToBytes.
	 */
	private static final char[] HEX_DIGITS
			= "0123456789ABCDEF".toCharArray();

	/**
	 * Any failure, whether null text, an out-of-range substring or non-numeric text, yields 0;
	 * ("x12.5y", 1, 5) parses "12.5".
	 */
	public static double parseDoubleRange(String value, int start, int end) {
		double result = 0d;

		try {
			value = value.substring(start, end);
			result = Double.parseDouble(value);
		} catch (Exception e) {
			// skip
		}
		return result;
	}

	public static float parseFloatOr(String value, float or) {
		float result = or;

		try {
			result = Float.parseFloat(value);
		} catch (Exception e) {
			// ignore and keep or value
		}
		return result;
	}

	/**
	 * Accepts both letter cases; any other character returns the fallback, so ('c', -1) gives 12
	 * and ('g', -1) gives -1.
	 */
	public static int hexDigitValue(char ch, int or) {
		int result = or;

		switch (ch) {
			case 'A':
			case 'a':
				result = 10;
				break;
			case 'B':
			case 'b':
				result = 11;
				break;
			case 'C':
			case 'c':
				result = 12;
				break;
			case 'D':
			case 'd':
				result = 13;
				break;
			case 'E':
			case 'e':
				result = 14;
				break;
			case 'F':
			case 'f':
				result = 15;
				break;
			case '0':
				result = 0;
				break;
			case '1':
				result = 1;
				break;
			case '2':
				result = 2;
				break;
			case '3':
				result = 3;
				break;
			case '4':
				result = 4;
				break;
			case '5':
				result = 5;
				break;
			case '6':
				result = 6;
				break;
			case '7':
				result = 7;
				break;
			case '8':
				result = 8;
				break;
			case '9':
				result = 9;
				break;
			default:
		}
		return result;
	}

	/**
	 * A new generator seeded with the current time is built on each call, so calls within the same
	 * millisecond return the same value. With base 10, range 5 and a drawn 23, the result is 10 +
	 * 23 % 5 = 13.
	 */
	public static int randomOffset(int base, int range) {
		Random generator = new Random(System.currentTimeMillis());
		int random = generator.nextInt();
		if (random < 0) {
			random = -random;
		}
		return base + (random % range);
	}

	/**
	 * Treats the bearing as degrees clockwise from up; bearing 90 with radius 100 around x 200
	 * gives 300, and the offset is truncated toward zero.
	 */
	public static int projectX(int centerX, int bearing, int radius) {
		int offset = (int) (Math.sin(Math.toRadians(bearing)) * radius);
		return centerX + offset;
	}

	/**
	 * Both bounds are inclusive: (5, 1, 5, 0) returns 5, and (6, 1, 5, 0) returns 0.
	 */
	public static int valueInRangeOr(int value, int min, int max, int or) {
		boolean inRange = value >= min && value <= max;
		return inRange ? value : or;
	}

	/**
	 * Stops at the first match and returns its index, or -1 if there is none.
	 */
	public static int indexOfInt(int needle, int[] haystack) {
		int length = haystack.length;
		int found = -1;
		for (int i = 0; i < length && found == -1; i++) {
			if (haystack[i] == needle) {
				found = i;
			}
		}
		return found;
	}

	/**
	 * Parses only the characters from start to end in the given radix; ("0x1F", 2, 4, 16, -1)
	 * gives 31, and any failure returns the fallback.
	 */
	public static int parseIntRange(String value, int start, int end, int radix, int or) {
		int result = or;

		try {
			value = value.substring(start, end);
			result = Integer.parseInt(value, radix);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * A null needle returns -1 without scanning; otherwise the first exact match wins.
	 */
	public static int indexOfString(String needle, String[] haystack) {
		int found = -1;
		if (needle != null) {
			int length = haystack.length;
			for (int i = 0; i < length && found == -1; i++) {
				if (haystack[i].compareTo(needle) == 0) {
					found = i;
				}
			}
		}
		return found;
	}

	/**
	 * Walks the bytes from last to first, weighting each by its position times 7 and by 65521, and
	 * folds the running sum modulo 10000019; null or empty input returns 0.
	 */
	public static long hashString(String input) {
		long hash = 0;
		if (input != null) {
			int length = input.length();
			if (length > 0) {
				long accum = 1;
				byte[] chars = input.getBytes();
				for (int i = length; i > 0; i--) {
					accum = (accum + chars[i - 1] * 65521L * (i * 7)) % 10000019L;
				}
				hash = accum;
			}
		}
		return hash;
	}

	public static long parseLongRange(String value, int start, int end, int radix, long or) {
		long result = or;

		try {
			value = value.substring(start, end);
			result = Long.parseLong(value, radix);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Locale.US keeps the decimal point a period whatever the device locale; 1.5f becomes
	 * "1.50000".
	 */
	public static String formatFloat(float value) {
		return String.format(Locale.US, "%.5f", value);
	}

	/**
	 * Below 1000 it shows whole meters, and below 100 km one truncated decimal, so 1234 gives
	 * "1.2km" and 1999 gives "1.9km"; from 100 km on it shows whole kilometers, so 150400 gives
	 * "150km".
	 */
	public static String formatDistance(int meters) {
		String result = "";
		if (meters < 1000) {
			result = String.valueOf(meters) + "m";
		} else {
			int kilometers = meters / 1000;
			if (kilometers < 100) {
				int remainder = (meters - (kilometers * 1000)) / 100;
				result = String.valueOf(kilometers) + "." + String.valueOf(remainder) + "km";
			} else {
				result = String.valueOf(kilometers) + "km";
			}
		}
		return result;
	}

	public static String formatDuration(long duration, String suffix) {
		return DataUtils.formatDurationOptional(duration, suffix, false);
	}

	/**
	 * Takes milliseconds, clamps negatives to 0, and always starts the result with a space. For
	 * 90061000 ms with suffix "d", 90061 s splits into 1 day, 1 hour, 1 minute and 1 second,
	 * giving " 1 d 01:01:01", or " 1 d " when omitTimeIfPositive is true.
	 */
	public static String formatDurationOptional(long duration, String suffix, boolean omitTimeIfPositive) {
		StringBuffer buffer = new StringBuffer(" ");
		long actual = duration / 1000;
		if (actual < 0) {
			actual = 0L;
		}
		int days = (int) (actual / (24 * 60 * 60));
		actual = actual - (days * 24L * 60 * 60);
		int hours = (int) (actual / (60 * 60));
		actual = actual - (hours * 60 * 60);
		int minutes = (int) (actual / 60);
		actual = actual - (minutes * 60);
		int seconds = (int) actual;
		if (days > 0) {
			buffer.append(Integer.toString(days) + " " + suffix + " ");
		}
		// The clock part is left out only when there is at least one day and the caller asked to
		// omit it.
		if (days <= 0 || !omitTimeIfPositive) {
			buffer.append(hours < 10 ? "0" + Integer.toString(hours) : Integer.toString(hours));
			buffer.append(minutes < 10 ? ":0" + Integer.toString(minutes) : ":" + Integer.toString(minutes));
			buffer.append(seconds < 10 ? ":0" + Integer.toString(seconds) : ":" + Integer.toString(seconds));
		}
		return buffer.toString();
	}

	public static boolean isEmpty(String value) {
		boolean result = false;

		if (value == null || value.length() == 0) {
			result = true;
		}
		return result;
	}

	/**
	 * Only the ASCII digits 0 to 9 count; null or empty returns false.
	 */
	public static boolean isDigits(String value) {
		if (value == null) {
			return false;
		}
		int length = value.length();
		if (length == 0) {
			return false;
		}
		String digits = "0123456789";
		boolean result = true;
		for (int i = 0; result && i < length; i++) {
			if (digits.indexOf(value.charAt(i)) < 0) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * A count at or above the length returns the whole string; "abcdef" with 3 gives "def".
	 */
	public static String takeLast(String source, int count) {
		int start = Math.max(source.length() - count, 0);
		return source.substring(start);
	}

	/**
	 * Requires at least seven characters, all of them ASCII digits.
	 */
	public static boolean isNumericId(String value) {
		return value != null && value.length() >= 7 && isDigits(value);
	}

	/**
	 * Expects an even number of hex characters, read two at a time. "0AFF" gives {10, -1}, because
	 * parseShort yields 255 and the byte cast keeps the low 8 bits.
	 */
	public static byte[] hexStringToBytes(String source) {
		int start = 0;
		int end = source.length();
		int offset = 0;
		byte[] result = new byte[end / 2];
		while (start < end) {
			int next = start + 2;
			String hex = source.substring(start, next);
			result[offset] = (byte) Short.parseShort(hex, 16);
			start = next;
			offset++;
		}
		return result;
	}

	public static String filterChars(String input, String allowed, boolean keepSpaces) {
		return DataUtils.filterCharsWithReplacement(input, allowed, keepSpaces, '!');
	}

	// a replacement of '!' drops disallowed characters instead of replacing them
	public static String filterCharsWithReplacement(String input, String allowed, boolean keepSpaces,
			char replacement) {
		// A character is kept if it is in allowed, or is a space while keepSpaces is set;
		// otherwise it is dropped or replaced. With allowed "ab" and replacement '_', "a-b"
		// becomes "a_b".
		StringBuffer buffer = new StringBuffer(15);
		int length = input.length();
		for (int i = 0; i < length; i++) {
			if (allowed.indexOf(input.charAt(i)) >= 0 || keepSpaces && input.charAt(i) == ' ') {
				buffer.append(input.charAt(i));
				continue;
			}
			if (replacement == '!') {
				continue;
			}
			buffer.append(replacement);
		}
		String result = "";
		if (buffer.length() > 0) {
			result = buffer.toString();
		}
		return result;
	}

	public static String filterAlphanumeric(String input, boolean keepSpaces) {
		// Keeps digits, ASCII letters in both cases, a few accented letters and the punctuation in
		// "$-_.!"; the '!' replacement drops everything else.
		String allowed = "01234567890" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "\u00c5\u00c4\u00d6" + "abcdefghijklmnopqrstuvwxyz"
				+ "\u00e5\u00e4\u00f6" + "$-_.!";
		return DataUtils.filterCharsWithReplacement(input, allowed, keepSpaces, '!');
	}

	/**
	 * Starts at offset and converts at most the bytes left after it. Masking with 0xff maps
	 * negative bytes to 0..255, so {31, -96} gives "1FA0".
	 */
	public static String toHex(byte[] bytes, int offset, int length) {
		int numBytes = Math.min(length, bytes.length - offset);
		char[] hexChars = new char[numBytes * 2];
		int max = numBytes + offset;
		int position = -1;
		for (int i = offset; i < max; i++) {
			int next = bytes[i] & 0xff;
			position++;
			hexChars[(position * 2)] = HEX_DIGITS[(next >>> 4)];
			hexChars[(position * 2 + 1)] = HEX_DIGITS[(next & 0xf)];
		}
		return new String(hexChars);
	}

	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Null and the empty string count as equal to each other; otherwise both must be non-empty and
	 * identical. So (null, "") is true and ("a", null) is false.
	 */
	public static boolean equalsNullable(String left, String right) {
		boolean leftEmpty = DataUtils.isEmpty(left);
		boolean rightEmpty = DataUtils.isEmpty(right);
		boolean result = false;
		if (leftEmpty && rightEmpty) {
			result = true;
		} else if (!leftEmpty && !rightEmpty) {
			if (left.compareTo(right) == 0) {
				result = true;
			}
		}
		return result;
	}

	public static int projectY(int centerY, int bearing, int radius) {
		int offset = (int) (Math.cos(Math.toRadians(bearing)) * radius);
		return centerY - offset;
	}

	public static int parseIntOr(String value, int radix, int or) {
		int result = or;

		try {
			result = Integer.parseInt(value, radix);
		} catch (Exception e) {
		}
		return result;
	}

	public static String nullToEmpty(String value) {
		String result = value;
		if (value == null) {
			result = "";
		}
		return result;
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * characters, or null when the input is null or the digest fails.
	 */
	public static String md5Hex(String input) {
		String result = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("md5");
			digest.update(input.getBytes());
			byte[] raw = digest.digest();
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < raw.length; i++) {
				builder.append(String.format("%02X", raw[i]));
			}
			result = builder.toString().toLowerCase();
		} catch (Exception e) {
		}
		return result;
	}

	public static String emptyToNull(String value) {
		String result = value;
		if (value != null && value.length() == 0) {
			result = null;
		}
		return result;
	}

	/**
	 * Empty fields are kept, and text without the delimiter yields one part: "a,,b" gives [a, "",
	 * b], "a," gives [a, ""], and "" gives one empty part. A null input or delimiter gives an
	 * empty vector.
	 */
	public static Vector splitToVector(String input, String delimiter) {
		Vector parts = new Vector();
		if (input != null && delimiter != null) {
			int start = 0;
			int end = 0;
			do {
				end = input.indexOf(delimiter, start);
				String part;
				if (end > start) {
					part = input.substring(start, end);
				} else if (end == start) {
					part = "";
				} else {
					part = input.substring(start);
				}
				parts.addElement(part);
				if (end >= 0) {
					start = end + 1;
				} else {
					start = -1;
				}
			}
			while (start >= 0);
		}
		return parts;
	}

	/**
	 * Recognizes only uppercase hex digits, and copies each recognized one together with the
	 * character after it as a pair. Any other character is dropped or, when invalid is true,
	 * written as the two hex digits of its low byte, so "0A-" becomes "0A2D" and then {10, 45}.
	 */
	public static byte[] hexToBytes(String input, boolean invalid) {
		int length = input.length();
		StringBuffer buffer = new StringBuffer(length);
		String digits = "0123456789ABCDEF";
		int index = 0;

		while (index < length) {
			if (digits.indexOf(input.charAt(index)) >= 0) {
				buffer.append(input.substring(index, index + 2));
				index += 2;
				continue;
			}
			if (invalid) {
				int code = input.charAt(index) & 0xff;
				buffer.append(HEX_DIGITS[(code >>> 4)]);
				buffer.append(HEX_DIGITS[(code & 0xf)]);
			}
			index++;
		}
		return DataUtils.hexStringToBytes(buffer.toString());
	}

	/**
	 * An end of 0 means the whole string. The last character is always excluded; for example,
	 * ("00123", '0', 0, 0) gives "12".
	 */
	public static String substringSkippingChar(String value, char ch, int first, int end) {
		int limit = end;
		if (end == 0) {
			limit = value.length();
		}
		// A non-zero end past the last character is clamped to it, so ("abcd", 'x', 0, 9) gives
		// "abc"; the loop then moves first past leading copies of ch.
		int cap = Math.min(value.length() - 1, limit);

		while (first < cap && value.charAt(first) == ch) {
			first++;
		}
		String result = "";
		if (first < cap) {
			result = value.substring(first, cap);
		}
		return result;
	}

	/**
	 * Both ends are clamped to the length, and a negative start or a start not before the end
	 * gives ""; ("abc", 1, 10) gives "bc".
	 */
	public static String safeSubstring(String input, int start, int end) {
		int safeStart = Math.min(input.length(), start);
		int safeEnd = Math.min(input.length(), end);
		String result = "";
		if (safeStart >= 0 && safeStart < safeEnd) {
			result = input.substring(safeStart, safeEnd);
		}
		return result;
	}
}
