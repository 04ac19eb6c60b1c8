/*
 * Checks how QueryBuilder splits parameters between the URL and an encoded body, how it encodes
 * values, urlDecode as the reverse of that encoding, and a base URL overriding the pattern passed
 * to toUrl.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QueryBuilderTest {

	@Test
	public void urlTakesThePlainPartsAndTheBodyTheEncodedOnes() {
		QueryBuilder b = new QueryBuilder();
		// With no parts added, toUrl returns the pattern unchanged, with no '?'.
		assertEquals("http://h/t", b.toUrl("http://h/t"));
		b.addRawPart("cmd=GETLOC&login=1");
		b.addEncodableParam("me", "Hä & ok", true);
		b.addParam("raw", "a b");
		b.addIntParam("gm", 0);
		// Parts added with appendParam(true, …) appear only in the encoded body, never in the URL.
		b.appendParam(true, "fbid", "x/y=", true);
		b.appendParam(true, "pl", "a", false);
		// Only values are encoded, as ISO-8859-1 with '+' for a space
		assertEquals("http://h/t?cmd=GETLOC&login=1&me=H%E4+%26+ok&raw=a b&gm=0", b.toUrl("http://h/t"));
		assertEquals("fbid=x%2Fy%3D&pl=a", b.getEncodedQuery());
		// urlDecode reverses the ISO-8859-1 encoding, with '+' read back as a space.
		assertEquals("Hä & ok", QueryBuilder.urlDecode("H%E4+%26+ok"));
		// The request's own base wins over the server pattern
		b.setBaseUrl("https://tiles/x");
		assertEquals("https://tiles/x?cmd=GETLOC", b.toUrl("http://h/t").substring(0, 26));
		// A builder with no body parts returns null from getEncodedQuery, not an empty string.
		assertNull(new QueryBuilder().getEncodedQuery());
	}
}
