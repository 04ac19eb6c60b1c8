/*
 * Derives everything about a map view from three choices: the map DB, looked up in the parallel
 * DB_ tables through dbIndex, the zoom level, and the tile source. The projection comes from the
 * DB, while the tile span, base scale and tileBounds come from DB and level together, so code that
 * changes the level must recompute them, as withZoom does. Tile arithmetic works in projected
 * units: toTileX and toTileY turn a point into a column and a north-edge row, and getBounds turns
 * a block of tiles back into a box. write and the stream constructor persist the settings, and the
 * matches methods compare which tiles two settings would fetch.
 */
package app.track;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Which map is shown and how: the map DB id, its projection (srs), the tile source, the zoom
 * level on the DB's scale ladder and the view centre and scale. ChatSession keeps one as its
 * profile and saves it; TileLayer and Tile each keep their own copy.
 *
 * Tiles are tileSize pixels and span getTileSpan() projected units, counted from the projection
 * origin: column floor(x / span), and row the index of the tile's north edge.
 */
public class MapSettings
{
	// The map DBs: their ids, projections and, in WGS84 degrees, their default centre and extent
	// (west, south, east, north). 510 is the world map.
	private static final int[] DB_IDS = { 110, 270, 600, 700, 400, 800, 910, 510 };
	/**
	 * The four DB_ arrays are parallel: index i of each describes DB_IDS[i], so an entry added to
	 * one must be added to all of them in the same place.
	 */
	private static final int[] DB_SRIDS = { 3067, 2400, 25833, 3301, 27572, 900913, 900913, 900913 };
	private static final float[][] DB_CENTERS = {
		{ 25.5f, 62.5f }, { 16.0f, 62.0f }, { 12.0f, 65.0f }, { 25.0f, 58.6f },
		{ 2.5f, 46.5f }, { 10.0f, 56.0f }, { -3.7f, 40.2f }, { 15.0f, 50.0f } };
	private static final float[][] DB_EXTENTS = {
		{ 19.0f, 59.0f, 32.0f, 71.0f }, { 10.0f, 55.0f, 25.0f, 70.0f }, { 4.0f, 57.0f, 32.0f, 72.0f }, { 21.0f, 57.0f, 29.0f, 60.0f },
		{ -6.0f, 41.0f, 10.0f, 52.0f }, { 7.0f, 54.0f, 16.0f, 58.0f }, { -10.0f, 35.0f, 5.0f, 44.0f }, { -180.0f, -85.0f, 180.0f, 85.0f } };
	public static final int DEFAULT_DB = 510;

	// The scale ladder: level i shows RESOLUTION0 / 2^(i + FIRST_ZOOM) units per pixel, the web
	// mercator zoom FIRST_ZOOM + i
	private static final double RESOLUTION0 = 156543.03392804097;
	private static final int FIRST_ZOOM = 4;
	public static final int LEVELS = 15;
	private static final int TILE_SIZE = 256;

	public int mapDbId;
	// The projection srid
	public int srs;
	// The zoom level, 0 .. LEVELS - 1
	public int level;
	// 0 this app's server, 1 to 6 the external sources Tile names
	public int source;
	public Position center;
	// The view scale, units per pixel
	public double scale;
	public boolean autoZoom = false;
	public float pixelRatio = 1.0f;
	// The tile columns and rows of the DB's extent at this level
	public GridLine tileBounds;

	/**
	 * A null center gives the DB's default centre. An unknown DB id gives the world map.
	 */
	public MapSettings(int mapDbId, int level, Position center)
	{
		this.mapDbId = validDbCode(mapDbId);
		int db = dbIndex(this.mapDbId);
		this.srs = DB_SRIDS[db];
		// The level is clamped to the ladder, so 20 becomes 14 and -1 becomes 0.
		this.level = Math.max(0, Math.min(LEVELS - 1, level));
		// A given centre is copied and kept in whatever srid it has; only the default centre is
		// converted into the DB's projection.
		this.center = center != null ? new Position(center) : Position.fromWgs84(new Position(DB_CENTERS[db][0], DB_CENTERS[db][1], 4326), srs);
		this.scale = getBaseScale();
		this.tileBounds = extentTiles();
	}

	public MapSettings(MapSettings other)
	{
		mapDbId = other.mapDbId;
		srs = other.srs;
		level = other.level;
		source = other.source;
		center = new Position(other.center);
		scale = other.scale;
		autoZoom = other.autoZoom;
		pixelRatio = other.pixelRatio;
		// tileBounds is shared with other rather than copied, while center gets its own Position.
		tileBounds = other.tileBounds;
	}

	/**
	 * Reads what write() writes.
	 */
	public MapSettings(DataInputStream in) throws IOException
	{
		// The version byte is skipped. srs isn't in the record: it is derived from the DB id on
		// every read.
		in.readByte();
		mapDbId = validDbCode(in.readInt());
		srs = DB_SRIDS[dbIndex(mapDbId)];
		level = Math.max(0, Math.min(LEVELS - 1, in.readInt()));
		source = in.readInt();
		center = new Position(in);
		// A centre saved in another projection is reprojected, and when that fails the DB's
		// default centre is used instead.
		if (center.srid != srs && !center.reproject(srs))
			center = Position.fromWgs84(new Position(DB_CENTERS[dbIndex(mapDbId)][0], DB_CENTERS[dbIndex(mapDbId)][1], 4326), srs);
		scale = in.readDouble();
		autoZoom = in.readBoolean();
		// pixelRatio isn't in the record, so it stays at 1.0 after reading.
		tileBounds = extentTiles();
	}

	public void write(DataOutputStream out) throws IOException
	{
		// Version 1; the fields must stay in the order the stream constructor reads them.
		out.writeByte(1);
		out.writeInt(mapDbId);
		out.writeInt(level);
		out.writeInt(source);
		center.write(out);
		out.writeDouble(scale);
		out.writeBoolean(autoZoom);
	}

	private static int dbIndex(int mapDbId)
	{
		for (int i = 0; i < DB_IDS.length; ++i)
			if (DB_IDS[i] == mapDbId) return i;
		// An unknown id falls back to the last entry, the world map.
		return DB_IDS.length - 1;
	}

	public static boolean isValidMapDbId(int mapDbId)
	{
		for (int i = 0; i < DB_IDS.length; ++i)
			if (DB_IDS[i] == mapDbId) return true;
		return false;
	}

	// The code itself when it names a map DB, else the world map
	public static int validDbCode(int code)
	{
		return isValidMapDbId(code) ? code : DEFAULT_DB;
	}

	// The projection srid
	public int getSrid() {return srs;}

	// The zoom level
	public int getZoomLevel() {return level;}

	public int getId() {return mapDbId;}

	public Position getCenter() {return center;}

	// The tile columns and rows that hold the DB's extent at this level
	private GridLine extentTiles()
	{
		float[] e = DB_EXTENTS[dbIndex(mapDbId)];
		Position min = Position.fromWgs84(new Position(e[0], e[1], 4326), srs);
		Position max = Position.fromWgs84(new Position(e[2], e[3], 4326), srs);
		if (min == null || max == null)
			return new GridLine(Integer.MIN_VALUE / 2, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
		// min is the south-west corner and max the north-east, giving the westmost column,
		// southmost row, eastmost column and northmost row.
		return new GridLine(toTileX(min), toTileY(min), toTileX(max), toTileY(max));
	}

	/**
	 * Whether p, in any srid this one converts from, lies inside the DB's extent.
	 */
	public boolean isWithinExtent(Position p)
	{
		// A point that can't be converted to WGS84 counts as outside.
		Position w = p.srid == 4326 ? p : Position.transform(p, 4326);
		if (w == null)
			return false;
		float[] e = DB_EXTENTS[dbIndex(mapDbId)];
		return w.longitude >= e[0] && w.latitude >= e[1] && w.longitude <= e[2] && w.latitude <= e[3];
	}

	// Level, then projection
	public String getKey(String sep) {return String.valueOf(level) + sep + String.valueOf(srs);}

	public String getKeySuffix() {return source == 0 ? "" : "_s" + source;}

	// The zoom of the external (XYZ) sources, which is also what the server gets as "sc"
	public String getLevel() {return String.valueOf(FIRST_ZOOM + level);}

	public int getZoomParam() {return level;}

	public String getQuery() {return "srs=" + srs;}

	public int getSourceType() {return source;}

	// The server takes a bounding box
	public boolean usesTileIndices() {return false;}

	// No tiles are shipped as assets
	public boolean hasOverlay() {return false;}

	public boolean isFlipped() {return false;}

	public double getDecodeOptions() {return getBaseScale();}

	public int getTileSize() {return TILE_SIZE;}

	// Projected units across one tile at this level
	public int getTileSpan() {return spanAt(level);}

	private static int spanAt(int level)
	{
		// Truncated to whole units: level 0 gives 256 × 156543.034 / 16 = 2504688, and level 14
		// gives 40075016.69 / 262144 = 152 rather than 152.87.
		return (int) (TILE_SIZE * RESOLUTION0 / (1 << (level + FIRST_ZOOM)));
	}

	// Units per pixel at this level
	public double getBaseScale() {return getTileSpan() / (double) TILE_SIZE;}

	// Pinch zoom stays within a quarter and twice the base scale
	public double getMinScale() {return getBaseScale() / 4;}
	public double getMaxScale() {return getBaseScale() * 2;}

	public boolean isScalable() {return true;}

	public int toTileX(Position p)
	{
		return (int) Math.floor(p.longitude / (double) getTileSpan());
	}

	public int toTileY(Position p)
	{
		// The +1 makes the row the tile's north edge: with span 152, y = 1000 gives floor(6.58) +
		// 1 = 7, whose edge at 1064 lies north of the point.
		return (int) Math.floor(p.latitude / (double) getTileSpan()) + 1;
	}

	/**
	 * The area of cols x rows tiles whose north-west tile is column startX, row endY.
	 */
	public BoundingBox getBounds(int startX, int endY, int cols, int rows)
	{
		double span = getTileSpan();
		// endY * span is the north edge and (endY - rows) * span the south edge, matching the
		// north-edge rows of toTileY.
		return new BoundingBox(new Position((float) (startX * span), (float) (endY * span), srs),
				new Position((float) ((startX + cols) * span), (float) ((endY - rows) * span), srs));
	}

	/**
	 * These settings at another level, centred on center, at that level's base scale. Null when
	 * the level is off the ladder.
	 */
	public MapSettings withZoom(int zoom, Position center)
	{
		if (zoom < 0 || zoom >= LEVELS)
			return null;
		// The copy keeps DB, source, autoZoom and pixelRatio; scale and tileBounds are recomputed
		// below because both depend on the level.
		MapSettings result = new MapSettings(this);
		result.level = zoom;
		// A null centre keeps the current one.
		if (center != null)
			result.center = new Position(center);
		result.scale = result.getBaseScale();
		result.tileBounds = result.extentTiles();
		return result;
	}

	// One level more detailed (dir > 0) or less; null at the ends
	public MapSettings stepZoom(int dir, Position center)
	{
		// dir 0 counts as zooming out.
		return withZoom(level + (dir > 0 ? 1 : -1), center);
	}

	/**
	 * The level whose base scale is nearest to scale, among those whose pinch range holds it; -1
	 * when none does.
	 */
	public int zoomForScale(double scale)
	{
		int best = -1;
		double bestRatio = 0;
		for (int i = 0; i < LEVELS; ++i)
		{
			double base = spanAt(i) / (double) TILE_SIZE;
			// Levels whose pinch range, a quarter to twice the base scale, doesn't hold scale are
			// skipped.
			if (scale < base / 4 || scale > base * 2)
				continue;
			// Distance is a log ratio, so halving and doubling weigh the same: scale 1.0 lies in
			// the ranges of levels 12, 13 and 14 (bases 2.387, 1.191 and 0.594), and level 13 wins
			// with |ln 0.839| = 0.175.
			double ratio = Math.abs(Math.log(scale / base));
			if (best < 0 || ratio < bestRatio)
			{
				best = i;
				bestRatio = ratio;
			}
		}
		return best;
	}

	/**
	 * The level that shows the map at the same size on a screen of this density as this level
	 * does at density 1.
	 */
	public int bestZoom(int width, int height, float density)
	{
		// Rounds log2 of the density: 2 or 1.5 adds one level, 0.75 adds none, 0.5 takes one away.
		// The 0.1 floor keeps the logarithm finite, and the result is clamped to the ladder.
		int step = (int) Math.round(Math.log(Math.max(density, 0.1f)) / Math.log(2));
		return Math.max(0, Math.min(LEVELS - 1, level + step));
	}

	public void setView(Position center, double scale)
	{
		this.center = new Position(center);
		this.scale = scale;
	}

	// The same tiles: map DB, projection, level and source
	public boolean matches(MapSettings other)
	{
		return other != null && mapDbId == other.mapDbId && srs == other.srs && level == other.level && source == other.source;
	}

	public boolean matchesLayer(MapSettings other)
	{
		return matches(other);
	}

	public boolean matchesSettings(MapSettings other)
	{
		return matches(other);
	}

	// The same tiles around the same centre
	public boolean matchesView(MapSettings other)
	{
		return matches(other) && center.sameAs(other.center);
	}

	// "1:<denominator>" of each level, for 0.28 mm pixels
	public String[] getScaleLabels()
	{
		String[] labels = new String[LEVELS];
		for (int i = 0; i < LEVELS; ++i)
			labels[i] = "1:" + Math.round(spanAt(i) / (double) TILE_SIZE / 0.00028);
		return labels;
	}

	public int getScaleIndex() {return level;}
}
