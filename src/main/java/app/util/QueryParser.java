/*
 * Splits text on '?' into segments and parses one segment at a time into a table of URL-decoded
 * parameters. nextSegment must run before any parameter getter, because it both advances and
 * builds the table. The text before the first '?' is segment 0 and is never parsed, since the
 * first nextSegment moves to index 1.
 */
package app.util;

import java.util.Hashtable;

public class QueryParser {

	private final String[] segments;
	private Hashtable<String, String> params;
	private int index;

	public QueryParser(String query) {
		String source = query != null ? query : "";
		index = 0;
		segments = source.split("\\?");
	}

	public QueryParser(byte[] data) {
		index = 0;
		// Decodes the bytes with the platform default charset.
		String text = new String(data);
		segments = text.split("\\?");
	}

	/**
	 * A pair without '=', or with an empty value, maps to "", and a pair with more than one '=' is
	 * skipped; "a=1&b&c=x=y" gives {a=1, b=""}.
	 */
	private static Hashtable<String, String> parseParams(String segment) {
		String[] pairs = segment.split("&");
		Hashtable<String, String> params = new Hashtable<String, String>(pairs.length);
		for (String pair : pairs) {
			String[] kv = pair.split("=");
			if (kv.length == 2) {
				params.put(kv[0], QueryBuilder.urlDecode(kv[1]));
			} else if (kv.length == 1) {
				params.put(kv[0], "");
			}
		}
		return params;
	}

	/**
	 * A value that is present but not numeric makes Integer.parseInt throw NumberFormatException
	 * instead of returning the default.
	 */
	public int getInt(String name, int defaultValue) {
		int result = defaultValue;
		String value = params.get(name);
		if (value != null) {
			result = Integer.parseInt(value);
		}
		return result;
	}

	public long getLong(String name, long defaultValue) {
		long result = defaultValue;
		String value = params.get(name);
		if (value != null) {
			result = Long.parseLong(value);
		}
		return result;
	}

	/**
	 * Returns the current segment with its '?' restored, or null once past the last one.
	 */
	public String getCurrentSegment() {
		String result = null;
		if (index < segments.length) {
			result = "?" + segments[index];
		}
		return result;
	}

	public String getParam(String name) {
		return params.get(name);
	}

	public String getParamOrDefault(String name, String defaultValue) {
		String result = defaultValue;
		String value = params.get(name);
		if (value != null) {
			result = value;
		}
		return result;
	}

	public boolean nextSegment() {
		boolean result = true;
		index++;
		if (index < segments.length) {
			params = QueryParser.parseParams(segments[index]);
		} else {
			result = false;
		}
		return result;
	}
}
