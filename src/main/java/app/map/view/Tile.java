/*
 * Describes one map tile by column and row under its own MapSettings, and carries it from request
 * to decoded image. buildRequest fills a QueryBuilder for the tile. Raw bytes go in through
 * setData and are decoded later by decodeStoredData, or a stream or byte array is decoded
 * directly. Each decode path drops the stored bytes once it has tried. The cache keys and
 * matchesSettings let callers find and reuse tiles, while markStale and isInitial track whether
 * the tile has been answered.
 */
package app.map.view;

import app.gps.BitmapHolder;
import app.track.Position;
import app.track.MapSettings;
import app.util.DataUtils;
import app.util.QueryBuilder;

import java.io.InputStream;

public class Tile {

	public static final int PROVIDER_HIGHRES = 11;

	private final int column;
	private final int row;
	private final int requestTag;
	private final MapSettings settings;

	private boolean stale;
	private int provider;
	private byte[] data;
	private BitmapHolder image;
	public final int priority;

	public Tile(MapSettings s, int col, int row, int provider, int requestTag) {
		// The tile holds a MapSettings built from s rather than the caller's instance.
		this.settings = new MapSettings(s);
		this.column = col;
		this.row = row;
		this.provider = provider;
		this.requestTag = requestTag;
		priority = 0;
	}

	/**
	 * Builds "left,top,right,bottom", truncating each value to int on its own. With a span of
	 * 1000.0, column 3 and row 5 give left 3000, bottom 5000 and top 4000, so the result is
	 * "3000,4000,4000,5000".
	 */
	public String bboxString() {
		double span = settings.getTileSpan();
		int left = (int) (column * span);
		int bottom = (int) (row * span);
		int size = (int) span;
		int top = bottom - size;
		return String.valueOf(left) + "," + String.valueOf(top) + "," + String.valueOf(left + size) + "," + String.valueOf(bottom);
	}

	/**
	 * Returns "latitude,longitude" of the tile's centre: half a span right of the column edge, and
	 * half a span below row*span, midway between bboxString's top and bottom.
	 */
	private String centerString() {
		double dim = settings.getTileSpan();
		float x = Position.xToLongitude((column * dim) + (dim / 2.0d));
		return String.valueOf(Position.yToLatitude((row * dim) - (dim / 2.0d))) + "," + String.valueOf(x);
	}

	/**
	 * The key is T1_ or T0_ by the colour flag, then column, row, settings.getKey("_") and the
	 * settings' suffix. partialCacheKey is this same string without the suffix, so it is a prefix
	 * of the full key.
	 */
	public String cacheKey(boolean bColorTile) {
		StringBuilder sb = new StringBuilder();
		sb.append(bColorTile ? "T1_" : "T0_").append(String.valueOf(column)).append("_").append(String.valueOf(row)).append("_").append(settings.getKey("_")).append(settings.getKeySuffix());
		return sb.toString();
	}

	public String partialCacheKey(boolean bColorTile) {
		return (bColorTile ? "T1_" : "T0_") + String.valueOf(column) + "_" + String.valueOf(row) + "_" + settings.getKey("_");
	}

	public void setData(byte[] data, String str) {
		this.data = data;
		// Only a marker of exactly "M" switches the provider to PROVIDER_HIGHRES, which isHighRes
		// reports; null or any other marker keeps the current provider.
		if (str != null && str.compareTo("M") == 0) {
			provider = PROVIDER_HIGHRES;
		}
	}

	/**
	 * A null stream leaves image and data untouched. Otherwise the stream is closed in every case,
	 * a decode exception is swallowed, and the result reports whether image is non-null
	 * afterwards.
	 */
	public boolean decodeStream(InputStream stream) {
		if (stream != null) {
			try {
				image = BitmapHolder.fromStream(stream, settings.getDecodeOptions());
			} catch (Exception ex) {
			} finally {
				DataUtils.closeQuietly(stream);
			}
			data = null;
		}
		return image != null;
	}

	/**
	 * Here success means fromBytes returned without throwing, not that image is non-null; the
	 * stored data is dropped whenever the argument is non-null.
	 */
	public boolean decodeBytes(byte[] data) {
		boolean bResult = false;
		if (data != null) {
			try {
				image = BitmapHolder.fromBytes(data, 0, data.length, settings.getDecodeOptions());
				bResult = true;
			} catch (Exception ex) {
			}
			this.data = null;
		}
		return bResult;
	}

	/**
	 * Decodes the bytes kept by setData; with no stored bytes it changes nothing and only reports
	 * whether an image is already held.
	 */
	public boolean decodeStoredData() {
		if (data != null) {
			try {
				image = BitmapHolder.fromBytes(data, 0, data.length, settings.getDecodeOptions());
			} catch (Exception ex) {
			}
			data = null;
		}
		return image != null;
	}

	// Returns true only for the default source, whose query is built from the settings.
	public boolean buildRequest(QueryBuilder b) {
		boolean bExpectsStream = true;
		// Cases 1 to 6 each set a complete URL from a fixed endpoint, the settings' level and this
		// tile's row and column, and return false. The index order differs: case 3 puts row before
		// column, and case 4 puts column before row.
		switch (settings.getSourceType()) {
		case 1:
			b.setBaseUrl("https://maps.googleapis.com/maps/api/staticmap");
			b.addRawPart("size=250x250&format=jpg-baseline&maptype=hybrid&sensor=false&key=YOUR_API_KEY");
			b.addParam("center", centerString());
			b.addParam("zoom", settings.getLevel());
			bExpectsStream = false;
			break;
		case 2:
			b.setBaseUrl("http://opencache.statkart.no/gatekeeper/gk/gk.open_wmts");
			b.addRawPart("service=wmts&request=getTile&version=1.0.0&layer=topo4&style=default&tilematrixset=EPSG:25833&format=image/jpeg");
			b.addParam("tilematrix", "EPSG:25833:" + settings.getLevel());
			b.addParam("tilerow", String.valueOf(row));
			b.addParam("tilecol", String.valueOf(column));
			bExpectsStream = false;
			break;
		case 3:
			b.setBaseUrl(String.format("http://services.arcgisonline.com/arcgis/rest/services/World_Topo_Map/MapServer/tile/%s/%s/%s", settings.getLevel(), String.valueOf(row), String.valueOf(column)));
			bExpectsStream = false;
			break;
		case 4:
			b.setBaseUrl(String.format("https://1.aerial.maps.cit.api.here.com/maptile/2.1/maptile/newest/hybrid.day.mobile/%s/%s/%s/256/JPG?app_id=YOUR_APP_ID&app_code=YOUR_APP_CODE", settings.getLevel(), String.valueOf(column), String.valueOf(row)));
			bExpectsStream = false;
			break;
		case 5:
			String str = settings.getLevel();
			// This endpoint takes a two-digit level, so "7" becomes "07"; levels of two or more
			// characters pass unchanged.
			if (str.length() == 1) {
				str = "0" + str;
			}
			b.setBaseUrl(String.format("http://sgx.geodatenzentrum.de/wmts_topplus_web_open/tile/1.0.0/web/default/WEBMERCATOR/%s/%d/%d.png", str, row, column));
			bExpectsStream = false;
			break;
		case 6:
			b.setBaseUrl(String.format("https://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=topo4&zoom=%s&y=%s&x=%s", settings.getLevel(), String.valueOf(row), String.valueOf(column)));
			bExpectsStream = false;
			break;
		default:
			// The settings' own query is followed by the scale and zoom parameters, then either
			// the tile indices or the bboxString rectangle, as usesTileIndices chooses.
			b.addRawPart(settings.getQuery());
			b.addParam("sc", settings.getLevel());
			b.addParam("zo", String.valueOf(settings.getZoomParam()));
			if (settings.usesTileIndices()) {
				b.addParam("tx", String.valueOf(column));
				b.addParam("ty", String.valueOf(row));
			} else {
				b.addParam("bbox", bboxString());
			}
			break;
		}
		return bExpectsStream;
	}

	public boolean matchesSettings(MapSettings s) {
		return settings.matches(s);
	}

	/**
	 * Unlike cacheKey, this holds only the settings id and the row, always with T1_, so all tiles
	 * in one row under the same settings id share it.
	 */
	public String getKey() {
		return "T1_" + String.valueOf(settings.getId()) + "_" + String.valueOf(row);
	}

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}

	public int getRequestTag() {
		return requestTag;
	}

	public BitmapHolder getImage() {
		return image;
	}

	public byte[] getData() {
		return data;
	}

	public int getProvider() {
		return provider;
	}

	public boolean hasData() {
		return data != null;
	}

	public boolean isHighRes() {
		return provider == PROVIDER_HIGHRES;
	}

	public boolean hasOverlay() {
		return settings.hasOverlay();
	}

	public boolean isStale() {
		return stale;
	}

	public boolean isFlipped() {
		return settings.isFlipped();
	}

	public void markStale() {
		stale = true;
	}

	/**
	 * Still as created: not answered by the network and without an image. The loader hands a tile
	 * back like this when no local source had it and it was not fetched.
	 */
	public boolean isInitial() {
		return !stale && image == null;
	}
}
