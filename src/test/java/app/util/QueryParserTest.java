/*
 * Checks QueryParser stepping through the '?'-separated segments of a server reply and reading
 * parameters from each. It covers decoding, number parsing with defaults, flags without a value,
 * and the end of the input.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueryParserTest {

	@Test
	public void readsEachSegmentOfAServerReply() {
		// The "OK" before the first '?' is not a segment. The first nextSegment lands on
		// "?cmd=LOC".
		QueryParser parser = new QueryParser("OK?cmd=LOC&n=7&t=a%20b?cmd=MSG&flag");
		assertTrue(parser.nextSegment());
		assertEquals("LOC", parser.getParam("cmd"));
		assertEquals(7, parser.getInt("n", 0));
		assertEquals("a b", parser.getParam("t"));
		assertEquals(9L, parser.getLong("missing", 9L));
		assertTrue(parser.nextSegment());
		assertEquals("?cmd=MSG&flag", parser.getCurrentSegment());
		// A key with no '=' reads as an empty string, not null.
		assertEquals("", parser.getParam("flag"));
		assertEquals("d", parser.getParamOrDefault("cmd2", "d"));
		assertFalse(parser.nextSegment());
		// After the last segment, getCurrentSegment returns null.
		assertNull(parser.getCurrentSegment());
	}
}
