/*
 * Exercises DeviceInfoBuilder.parseReport, which picks a report subclass from a sentence's prefix
 * and length and fills its position, time, motion and status fields. The later tests cover the
 * code that uses those reports: StatusMessage wrapping, TrackedDevice.applyInfo with its
 * newer-only rule and its stream round trip, and TrackSession's own-fix report. lSentence builds a
 * fixed-width 146-column "L" sentence by writing text at column offsets over a field of '0'
 * characters. Column 143 is left as a parameter because it switches between a full report and a
 * station report. Positions are checked in WGS84 (srid 4326) to 1e-4 degrees.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** Device report sentences read into a report's and a device's fields. */
public class DeviceReportTest {

	/** An "L" sentence: collar at 60.5125 N 24.5 E, 12:34:56 UTC on 21.07.2024, event 'B'. */
	static String lSentence(char col143) {
		// The full length is 146 columns. A 139-column prefix of the same sentence already falls
		// back to EmptyReport.
		char[] s = new char[146];
		// Every column not written below reads as a zero digit.
		Arrays.fill(s, '0');
		put(s, 0, "L123456A6030.750N02430.000E010090B12500");
		put(s, 39, "0012");
		put(s, 48, "0A3007");
		s[58] = '*';
		put(s, 100, "1052108");
		put(s, 112, "1E2107240012.5020001F0001039004");
		// Only this column varies between callers: a space gives a FullReport and 'x' gives a
		// StationReport.
		s[143] = col143;
		put(s, 144, "11");
		return new String(s);
	}

	private static void put(char[] s, int col, String text) {
		// Overwrites the text in place starting at col. Text that runs past the end of the array
		// makes getChars throw IndexOutOfBoundsException.
		text.getChars(0, text.length(), s, col);
	}

	private static void assertAt(Position p, double lon, double lat) {
		// A tolerance of 1e-4 degrees is about 11 m of latitude. The srid check also requires the
		// position to be in WGS84.
		assertEquals(lon, p.longitude, 1e-4);
		assertEquals(lat, p.latitude, 1e-4);
		assertEquals(4326, p.srid);
	}

	@Test
	public void prefixAndLengthChooseTheReport() {
		assertTrue(DeviceInfoBuilder.parseReport(0, lSentence(' ')) instanceof FullReport);
		assertTrue(DeviceInfoBuilder.parseReport(0, lSentence('x')) instanceof StationReport);
		// The cut keeps the L prefix but is too short for the full layout. Parsing gives an
		// EmptyReport instead of throwing.
		assertTrue(DeviceInfoBuilder.parseReport(0, lSentence(' ').substring(0, 139)) instanceof EmptyReport);
		// This GPRMC sentence has only a few comma fields, so it is an EmptyReport. The complete
		// sentence in commaAndUnderscoreReports is a BasicReport.
		assertTrue(DeviceInfoBuilder.parseReport(0, "GPRMC,123456,A,6030.750,N,02430.000,E,10") instanceof EmptyReport);
		assertTrue(DeviceInfoBuilder.parseReport(0, "!LOC_") instanceof VectorReport);
		// parseType also accepts the LOC prefix after a doubled '!'.
		assertEquals(DeviceInfoBuilder.TYPE_4, DeviceInfoBuilder.parseType("!!LOC_1"));
		assertEquals(-1, DeviceInfoBuilder.parseType(null));
		// A null sentence gives an EmptyReport object, not null, so callers can read fields from
		// the result without a null check.
		assertTrue(DeviceInfoBuilder.parseReport(0, null) instanceof EmptyReport);
	}

	@Test
	public void fullReportColumnsGiveTheFields() {
		FullReport r = (FullReport) DeviceInfoBuilder.parseReport(512L, lSentence(' '));
		assertAt(r.position, 24.5, 60.5125);
		// Without a receive time the sentence's own date and UTC time are used
		assertEquals(1721565296000L, r.timestamp);
		// The arithmetic: 10 knots × 1.852 = 18.52 km/h, stored as the whole number 18.
		assertEquals(18, r.speed); // 10 knots
		assertEquals(90, r.heading);
		assertEquals('B', r.symbol);
		assertEquals('A', r.status);
		assertEquals(10, r.scale);
		assertEquals(31, r.level);
		assertEquals(75, r.percent); // raw battery 500
		assertEquals(2, r.mode); // '*' at 58 and '1' at 104
		assertEquals(8, r.subLevel);
		assertEquals(0x90, r.flags);
		assertEquals(4, r.extFlags);
		assertTrue(r.valid);
		// The distance, count and sector index are derived from the full report's columns.
		// getDistanceText formats the distance as "12.5km".
		assertEquals(120, r.getDistance());
		assertEquals(7, r.getCount());
		assertEquals(3, r.getSectorIndex());
		assertEquals("12.5km", r.getDistanceText());
		assertTrue(r.isSubtype11());
		// "0000" in the latitude columns: no position
		char[] none = lSentence(' ').toCharArray();
		// Column 8 is where the latitude text starts, right after the prefix "L123456A".
		put(none, 8, "0000");
		assertNull(DeviceInfoBuilder.parseReport(1000L, new String(none)).position);
		// The station variant carries the same position, timestamp, symbol, scale and subLevel as
		// the full report.
		StationReport s = (StationReport) DeviceInfoBuilder.parseReport(512L, lSentence('x'));
		assertAt(s.position, 24.5, 60.5125);
		assertEquals(1721565296000L, s.timestamp);
		assertEquals('B', s.symbol);
		assertEquals(10, s.scale);
		assertEquals(8, s.subLevel);
	}

	@Test
	public void compactAndBluetoothReportsAreHex() {
		DeviceInfoBuilder x5 = DeviceInfoBuilder.parseReport(1000L, "X5002024072112345660.5125000024.5000000001205A01F0A3214");
		assertTrue(x5 instanceof CompactReport);
		assertAt(x5.position, 24.5, 60.5125);
		assertEquals(18, x5.speed);
		assertEquals(90, x5.heading);
		assertEquals(31, x5.level);
		assertEquals(10, x5.scale);
		assertEquals(50, x5.percent);
		// getSource(2) shifts the UTC time 12:34:56 by two hours and appends the zone and the
		// date.
		assertEquals("14:34:56 GMT+2 21.07.2024", x5.getSource(2));
		// Collar 12345 at 60.5 N 24.5 E, course 0x2D * 2, 5 knots
		ParsedReport bt = (ParsedReport) DeviceInfoBuilder.parseReport(1000L,
				"X65A0000410000003039000229E4E000E04DE02D05000C223800000000060001036400000000000004000500180715");
		assertAt(bt.position, 24.5, 60.5);
		assertEquals("12345", bt.getSerialText());
		// The course byte 0x2D is 45; times 2 gives a heading of 90.
		assertEquals(90, bt.heading);
		// The arithmetic: 5 knots × 1.852 = 9.26 km/h, stored as 9.
		assertEquals(9, bt.speed);
		assertEquals(12, bt.hour);
		assertEquals(56, bt.second);
		assertEquals(0x5A, bt.rssi);
		// A status without bit 4 is not a report
		assertNull(ParsedReport.parse(0, "X65A0000410000003039000229E4E000E04DE02D05000C223800000000060001036400000000000000000500180715", 1));
	}

	@Test
	public void commaAndUnderscoreReports() {
		// The 'W' hemisphere makes the longitude negative.
		DeviceInfoBuilder rmc = DeviceInfoBuilder.parseReport(1000L, "GPRMC,123456,A,6030.750,N,02430.000,W,10,90,210724,,,A*00,,,,,,,,,,");
		assertTrue(rmc instanceof BasicReport);
		assertAt(rmc.position, -24.5, 60.5125);
		assertEquals(18, rmc.speed);
		assertEquals('A', rmc.status);
		// The 'S' hemisphere makes the latitude negative. The trailing spaces pad the sentence to
		// the length the short format needs.
		DeviceInfoBuilder g = DeviceInfoBuilder.parseReport(1000L, "G,123456,A,6030.750,S,02430.000,E,10,90,K,12,50,7,x,y,10,3,4,                                                ");
		assertTrue(g instanceof ShortReport);
		assertAt(g.position, 24.5, -60.5125);
		assertEquals('K', g.symbol);
		assertEquals(50, g.percent);
		assertEquals(10, g.scale);
		assertEquals(3, g.getSectorIndex());
		assertEquals(4, g.getCount());
		// The short report's source gives only the time and zone, with no date, unlike the compact
		// one.
		assertEquals("14:34:56 GMT+2", g.getSource(2));
		// West of UTC the hour wraps back into the day and the zone keeps its one sign
		assertEquals("22:34:56 GMT-14", g.getSource(-14));
		// Seventeen parts lack the last field: the position is kept, the fields are not read
		DeviceInfoBuilder g17 = DeviceInfoBuilder.parseReport(1000L, "G,123456,A,6030.750,S,02430.000,E,10,90,K,12,50,7,x,y,10,3" + " ".repeat(50));
		// Same text with the last field and its comma removed. This checks that a truncated
		// sentence still yields a position but stays invalid.
		assertAt(g17.position, 24.5, -60.5125);
		assertFalse(g17.valid);
		DeviceInfoBuilder loc = DeviceInfoBuilder.parseReport(1000L, "!LOC_x_y_075_a_b_N60.30.45,0_E024.30.00,0_21.07.2024_12:34:56_010_090");
		assertTrue(loc instanceof VectorReport);
		assertAt(loc.position, 24.5, 60.5125);
		assertEquals(75, loc.percent);
		assertEquals(90, loc.heading);
		// The vector report ignores the offset argument: passing 2 still prints GMT+0 with its own
		// date and time.
		assertEquals("21.07.2024 12:34:56 GMT+0", loc.getSource(2));
	}

	@Test
	public void statusMessageCarriesAReportOrAStatusCode() {
		long before = System.currentTimeMillis();
		// The third argument "60" moves the fix 60 s back from now. The assert below allows 1 s
		// for the time taken by the call.
		StatusMessage m = StatusMessage.parseWithTimestamp("123", lSentence(' '), "60", 200, 0);
		assertEquals(200, m.status);
		assertEquals('B', m.getFixIndicator());
		assertEquals(before - 60000L, m.fix.timestamp, 1000L);
		// A numeric first field is taken as the status code (103), replacing the 200 passed in.
		// Everything after the first comma becomes the payload, and there is no fix.
		StatusMessage landmark = StatusMessage.parseWithTimestamp("123", "103,x,Home,24.5,60.5,4326", null, 200, 0);
		assertEquals(103, landmark.status);
		assertNull(landmark.fix);
		assertEquals("x,Home,24.5,60.5,4326", landmark.payload);
		// A null first argument gives no message at all.
		assertNull(StatusMessage.parseWithTimestamp(null, "x", null, 200, 0));
	}

	@Test
	public void deviceTakesNewerReportsAndKeepsThemAcrossASave() throws Exception {
		TrackedDevice dog = new TrackedDevice(0, "358401", "Rex", "1234", true, 5, 1, 100, 3, 2, "", null);
		DeviceInfoBuilder first = DeviceInfoBuilder.parseReport(2000L, lSentence(' '));
		// applyInfo returns true when the report is taken. The report object itself becomes the
		// device's state.
		assertTrue(dog.applyInfo(first, null, 3067, false));
		assertSame(first, dog.state);
		// The track point is in the map's projection
		assertEquals(3067, dog.current.srid);
		// The track point is compared with a direct transform to within 1 projected unit (metres
		// in srid 3067).
		assertEquals(Position.transform(first.position, 3067).longitude, dog.current.longitude, 1);
		DeviceInfoBuilder older = DeviceInfoBuilder.parseReport(1000L, lSentence(' '));
		// A report with an earlier receive time (1000 < 2000) is refused and the state is
		// unchanged.
		assertFalse(dog.applyInfo(older, null, 3067, false));
		assertSame(first, dog.state);
		// The last argument forces the older report in, which adds a second track point.
		assertTrue(dog.applyInfo(older, null, 3067, true));
		assertEquals(2, dog.size());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		dog.write(new DataOutputStream(bytes));
		// The second constructor argument is the projection the track is read into. Here it is
		// WGS84, so assertAt can check the current point.
		TrackedDevice read = new TrackedDevice(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 4326);
		assertEquals("Rex", read.getDisplayName());
		assertEquals(lSentence(' '), read.state.sentence);
		// The state read back is the forced older report, with timestamp 1000.
		assertEquals(1000L, read.state.timestamp);
		assertEquals(2, read.size());
		assertAt(read.current, 24.5, 60.5125);
	}

	@Test
	public void ownFixIsReportedOnceAMinuteWhileItStaysOld() {
		TrackSession own = new TrackSession();
		// The fix is stamped 120 s ago, so it is already old when it is polled.
		own.setState(new GpsFix(24.5f, 60.5f, System.currentTimeMillis() - 120000L, 90, 10, 0, null), 4326, 0, true);
		assertTrue(own.pollReport(true).startsWith("GPRMC,"));
		// An immediate second poll gives null even though the fix is still old.
		assertNull(own.pollReport(true));
	}
}
