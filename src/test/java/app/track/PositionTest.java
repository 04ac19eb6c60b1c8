/*
 * Checks Position's transforms between WGS84 and several projected systems against reference
 * easting and northing values, and the round trips back to WGS84. It also covers parsing and
 * formatting of hemisphere, hex and degree-minute-second coordinate texts, and distance and
 * bearing for both geographic and projected points.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PositionTest {

	private static final Position HELSINKI = new Position(24.9384f, 60.1699f, 4326);

	/** Easting, northing of HELSINKI in each srid, from PROJ's cs2cs (EPSG definitions). */
	private static final double[][] REFERENCE = {
		{ 3067, 385611.32, 6672118.38 },
		{ 25833, 1050089.92, 6711876.22 },
		{ 2400, 2005934.13, 6707455.56 },
		{ 3301, 552106.90, 6670823.37 },
		{ 27572, 1875413.31, 3887154.44 },
		{ 900913, 2776129.99, 8437661.78 } };

	@Test
	public void wgs84ToEachProjectionMatchesReferenceAndComesBack() {
		for (double[] ref : REFERENCE) {
			int srid = (int) ref[0];
			Position p = Position.transform(HELSINKI, srid);
			assertEquals("srid " + srid, srid, p.srid);
			// A tolerance of 4 projected units (metres) allows for the float coordinates.
			assertEquals("easting " + srid, ref[1], p.longitude, 4.0);
			assertEquals("northing " + srid, ref[2], p.latitude, 4.0);
			Position back = Position.transform(p, 4326);
			// For srid 27572 the transform back to 4326 gives null. The loop skips the round-trip
			// check for that system only.
			if (srid == 27572) {
				// Lambert II is shown but never converted back
				assertNull(back);
				continue;
			}
			assertEquals("lon back " + srid, HELSINKI.longitude, back.longitude, 1e-4);
			assertEquals("lat back " + srid, HELSINKI.latitude, back.latitude, 1e-4);
		}
		// A projected source reaches only the geographic systems; the same srid gives the point itself
		assertNull(Position.transform(Position.transform(HELSINKI, 3067), 2400));
		// Transforming a point to its own srid returns the same object, not a copy.
		assertSame(HELSINKI, Position.transform(HELSINKI, 4326));
		assertTrue(Position.isCompatible(4326, 3301));
		assertTrue(Position.isCompatible(900913, 4326));
		// isCompatible is false between two projected systems, matching the null transform just
		// above.
		assertFalse(Position.isCompatible(3067, 2400));
	}

	@Test
	public void readsAndWritesCoordinateTexts() {
		// The arithmetic: 60 degrees + 30.750 / 60 = 60.5125.
		assertEquals(60.5125f, Position.parseHemisphereCoordinate("6030.750N", true), 1e-5);
		// The arithmetic: 24 degrees + 30.000 / 60 = 24.5, made negative by 'W'.
		assertEquals(-24.5f, Position.parseHemisphereCoordinate("02430.000W", false), 1e-5);
		assertEquals(60.5f, Position.parseHexCoordinate("0229E4E0", 0, 8, 0), 1e-5);
		// The two hex texts differ only in the top bit of the first digit, and setting it negates
		// the value.
		assertEquals(-60.5f, Position.parseHexCoordinate("8229E4E0", 0, 8, 0), 1e-5);
		Position p = new Position(-24.5f, 60.5125f, 4326);
		// The arithmetic: 0.5125 degrees is 30.75 minutes, which is 30 minutes and 45 seconds,
		// printed as "N60.30.45,0".
		assertEquals("N60.30.45,0", p.formatLatitude(2));
		assertEquals("W024.30.00,0", p.formatLongitude(2));
		// Format 1 prints degrees and decimal minutes with the hemisphere after a comma.
		assertEquals("6030.7500,N", p.formatLatitude(1));
		assertEquals(60.5125f, Position.parseDms(p.formatLatitude(2)), 1e-5);
		assertEquals(-24.5f, Position.parseDms(p.formatLongitude(2)), 1e-5);
		// Projected systems print whole metres, Mercator prints degrees
		assertEquals("385611", Position.transform(HELSINKI, 3067).formatLongitude(0));
		assertEquals("60.16989", Position.transform(HELSINKI, 900913).formatLatitude(0));
	}

	@Test
	public void distanceAndBearingBetweenPoints() {
		Position tallinn = new Position(24.7536f, 59.4370f, 4326);
		// Great circle on a 6371 km sphere: 82147 m, initial bearing 187.3 degrees
		assertEquals(82147, HELSINKI.distanceTo(tallinn), 2);
		// getBearing returns the bearing stored by the most recent distanceTo call on the same
		// object.
		assertEquals(188, HELSINKI.getBearing());
		tallinn.distanceTo(HELSINKI);
		assertEquals(7, tallinn.getBearing());
		Position origin = new Position(0f, 0f, 4326);
		// The arithmetic: one degree along the equator is 6371000 × π / 180 ≈ 111195 m.
		assertEquals(111195, origin.distanceTo(new Position(-1f, 0f, 4326)), 2);
		assertEquals(270, origin.getBearing());
		// Projected metres: Pythagoras on the grid
		Position a = new Position(500000f, 6600000f, 3067);
		// A 300 m east, 400 m north step is 500 m by Pythagoras.
		assertEquals(500, a.distanceTo(new Position(500300f, 6600400f, 3067)));
		// atan(300 / 400) is 36.87 degrees east of north, reported as 36.
		assertEquals(36, a.getBearing());
		assertEquals(0, a.distanceTo(HELSINKI));
		// A point in srid 3067 and a point in 4326 are not measured against each other: the
		// distance is 0 and the bearing −1.
		assertEquals(-1, a.getBearing());
	}
}
