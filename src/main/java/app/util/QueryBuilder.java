/*
 * Accumulates key=value pairs into a query string and joins it onto a base URL. It keeps two
 * independent buffers, plain and encoded; each is created on its first append, and every later
 * append to it is preceded by '&'. The add methods all write to the plain buffer, and toUrl reads
 * only that buffer.
 */
package app.util;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class QueryBuilder {

	public String baseUrl = null;
	private StringBuffer plainBuffer = null;
	private StringBuffer encodedBuffer = null;

	public QueryBuilder() {
	}

	public QueryBuilder(String base) {
		baseUrl = new String(base);
	}

	/**
	 * Decodes with ISO-8859-1; on any failure, including null input, the argument is returned
	 * unchanged.
	 */
	public static String urlDecode(String encoded) {
		try {
			encoded = URLDecoder.decode(encoded, "ISO-8859-1");
		} catch (Exception e) {
		}
		return encoded;
	}

	/**
	 * The first call for a buffer only creates it, so the first pair gets no leading '&'.
	 */
	private void appendSeparator(boolean encoded) {
		if (encoded) {
			if (encodedBuffer == null) {
				encodedBuffer = new StringBuffer(1000);
				return;
			}
		} else if (plainBuffer == null) {
			plainBuffer = new StringBuffer(300);
			return;
		}
		if (encoded) {
			encodedBuffer.append('&');
		} else {
			plainBuffer.append('&');
		}
	}

	private void appendRaw(boolean encoded, String value) {
		appendSeparator(encoded);
		if (encoded) {
			encodedBuffer.append(value);
		} else {
			plainBuffer.append(value);
		}
	}

	public static String urlEncode(String raw) {
		try {
			raw = URLEncoder.encode(raw, "ISO-8859-1");
		} catch (Exception e) {
		}
		return raw;
	}

	public String getPlainQuery() {
		if (plainBuffer != null) {
			return plainBuffer.toString();
		}
		return null;
	}

	public void addIntParam(String key, int value) {
		appendParam(false, key, String.valueOf(value), false);
	}

	public void addParam(String key, String value) {
		appendParam(false, key, value, false);
	}

	public void addEncodableParam(String key, String value, boolean shouldEncode) {
		appendParam(false, key, value, shouldEncode);
	}

	/**
	 * For example, addParam("a", "1") followed by addEncodableParam("b", "x y", true) gives
	 * "a=1&b=x+y".
	 */
	public void appendParam(boolean encoded, String key, String value, boolean shouldEncode) {
		appendSeparator(encoded);
		if (encoded) {
			encodedBuffer.append(key);
			encodedBuffer.append('=');
			if (shouldEncode) {
				value = urlEncode(value);
			}
			encodedBuffer.append(value);
		} else {
			plainBuffer.append(key);
			plainBuffer.append('=');
			if (shouldEncode) {
				value = urlEncode(value);
			}
			plainBuffer.append(value);
		}
	}

	public String getEncodedQuery() {
		if (encodedBuffer != null) {
			return encodedBuffer.toString();
		}
		return null;
	}

	public void addRawPart(String part) {
		appendRaw(false, part);
	}

	/**
	 * With no base URL and a null fallback, the base is empty. The '?' is added only when a plain
	 * part exists, so base "api" with a=1 gives "api?a=1".
	 */
	public String toUrl(String fallback) {
		String base = fallback;
		// the builder's own base URL takes precedence over the fallback
		if (baseUrl != null) {
			base = baseUrl;
		}
		if (base == null) {
			base = "";
		}
		String query = "";
		if (plainBuffer != null) {
			query = "?" + getPlainQuery();
		}
		return base + query;
	}

	public void setBaseUrl(String url) {
		baseUrl = new String(url);
	}
}
