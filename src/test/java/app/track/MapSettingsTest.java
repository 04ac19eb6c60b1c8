/*
 * Checks MapSettings for the world map (DB 510, Web Mercator) and the Finnish map (DB 110, srid
 * 3067). The tests cover tile indexing and the bounds of a tile, level choice from a scale, the
 * fallbacks for an unknown DB or level, the extent check, and a write/read round trip through data
 * streams.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class MapSettingsTest {

	private static final Position HELSINKI = new Position(24.9384f, 60.1699f, 4326);

	@Test
	public void tilesOfTheWorldMapFollowTheWebMercatorGrid() {
		MapSettings world = new MapSettings(510, 6, null);
		assertEquals(900913, world.srs);
		// Level 6 on this map is named "10", the zoom used in the tile arithmetic below.
		assertEquals("10", world.getLevel());
		Position p = Position.transform(HELSINKI, world.srs);
		// The slippy-map tile of Helsinki at zoom 10 is x 582, y 296 (counted from the top);
		// columns here count from the origin and rows name the tile's north edge
		int col = world.toTileX(p), row = world.toTileY(p);
		// Zoom 10 has 1024 tiles per side, so a column counted from the origin plus 512 gives the
		// slippy-map index. Here the column is 70, and 70 + 512 = 582.
		assertEquals(582, col + 512);
		// Rows count up from the origin, so 512 − 216 = 296 gives the slippy-map row.
		assertEquals(296, 512 - row);
		BoundingBox box = world.getBounds(col, row, 1, 1);
		assertTrue(box.containsBox(p, p));
		// The box from getBounds is exactly one tile span tall, to within 1 m.
		assertEquals(world.getTileSpan(), box.topLeft.latitude - box.bottomRight.latitude, 1);
		assertFalse(world.getBounds(col + 1, row, 1, 1).containsBox(p, p));
		// A tile is 256 pixels, so its span is 256 × the base scale.
		assertEquals(world.getBaseScale() * 256, world.getTileSpan(), 1e-6);
	}

	@Test
	public void levelsScalesAndExtents() {
		MapSettings world = new MapSettings(510, 6, null);
		// The nearest level whose pinch range holds the scale
		assertEquals(5, world.zoomForScale(world.getBaseScale() * 1.9));
		assertEquals(6, world.zoomForScale(world.getBaseScale()));
		// A scale outside every level's range gives −1.
		assertEquals(-1, world.zoomForScale(1e9));
		assertEquals("1:34942634", world.getScaleLabels()[0]);
		assertEquals(7, world.stepZoom(1, null).level);
		// Asking for a level one past the last valid index gives null instead of clamping.
		assertNull(world.withZoom(MapSettings.LEVELS, null));
		// An unknown DB falls back to the world map, the level to the ladder
		MapSettings unknown = new MapSettings(999, 99, null);
		assertEquals(MapSettings.DEFAULT_DB, unknown.mapDbId);
		// An out-of-range level falls back to the last level index.
		assertEquals(MapSettings.LEVELS - 1, unknown.level);
		// The Finnish map is in ETRS-TM35FIN, centred in its own projection
		MapSettings fin = new MapSettings(110, 3, null);
		assertEquals(3067, fin.srs);
		assertEquals(3067, fin.center.srid);
		assertTrue(fin.isWithinExtent(Position.transform(HELSINKI, 3067)));
		// A point near Paris is outside the Finnish map's extent.
		assertFalse(fin.isWithinExtent(new Position(2.35f, 48.85f, 4326)));
	}

	@Test
	public void savedSettingsReadBackToTheSameView() throws Exception {
		MapSettings fin = new MapSettings(110, 3, Position.transform(HELSINKI, 3067));
		// source is set so the key suffix read back below is "_s2".
		fin.source = 2;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fin.write(new DataOutputStream(bytes));
		MapSettings read = new MapSettings(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// The settings read back from the stream must show the same view as the original.
		assertTrue(read.matchesView(fin));
		assertEquals("_s2", read.getKeySuffix());
	}
}
