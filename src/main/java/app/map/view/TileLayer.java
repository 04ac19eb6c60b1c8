package app.map.view;

import app.gps.BitmapHolder;
import app.gps.CanvasRenderer;
import app.track.Position;
import app.track.MapSettings;

// Grid of map tiles for one map setting at an adjustable scale.
public class TileLayer {

  // Visit orders that put the middle rows/columns first, by count
  private static final int[] order3 = {1, 0, 2};
  private static final int[] order4 = {1, 2, 0, 3};
  private static final int[] order5 = {2, 1, 3, 0, 4};
  private static final int[] order6 = {2, 3, 1, 4, 0, 5};
  private static final int[] order7 = {3, 2, 4, 1, 5, 0, 6};

  protected final MapSettings track;
  protected final TileListener loader;
  protected final double baseScale;
  protected final double minZoomScale;
  protected final double maxZoomScale;
  protected final BitmapHolder placeholder;
  protected final int tileSize;
  protected TileGrid cache;
  protected int seed;
  protected double scale;
  protected int tilePixels;

  public TileLayer(TileListener listener, MapSettings settings, BitmapHolder placeholderSource, boolean first) {
    loader = listener;
    track = new MapSettings(settings);
    baseScale = track.getBaseScale();
    tileSize = track.getTileSize();
    minZoomScale = track.getMinScale();
    maxZoomScale = track.getMaxScale();

    // Initial scale and tile size follow the pixel ratio, e.g. tileSize 256 and pixelRatio 2 give
    // 512-pixel tiles.
    scale = baseScale / track.pixelRatio;
    tilePixels = (int) (tileSize * track.pixelRatio);
    placeholder = new BitmapHolder(placeholderSource, tileSize);
    // seed tags tile requests; each grid build takes the next value modulo 99999.
    seed = (int) (System.currentTimeMillis() % 99999);
  }

  /**
   * Maps a loop index to the visiting order so that the central rows and
   * columns are requested first.
   */
  private int permute(int i, int count) {
    // Counts outside 3 to 7 keep the natural order.
    switch (count) {
      case 3:
        return TileLayer.order3[i];
      case 4:
        return TileLayer.order4[i];
      case 5:
        return TileLayer.order5[i];
      case 6:
        return TileLayer.order6[i];
      case 7:
        return TileLayer.order7[i];
    }
    return i;
  }

  // Creates a grid for the area and requests its missing tiles, central ones first.
  private TileGrid buildGrid(Position southWest, Position northEast, int mode) {
    // The value before the increment tags every request of this build.
    int seedValue = seed++ % 99999;
    TileGrid grid = new TileGrid(track, southWest, northEast);
    if (cache != null && mode != 2) {   // keep tiles of the previous grid
      grid.transferFrom(cache);
    }
    int columns = grid.columns;
    int rows = grid.rows;
    for (int i = 0; i < columns; i++) {
      int px2 = permute(i, columns);
      for (int j = 0; j < rows; j++) {
        int py2 = permute(j, rows);
        // Tiles taken over from the previous grid are not requested again; positions outside
        // tileBounds are never requested.
        if (grid.tiles[px2][py2] == null) {
          int px = grid.xAt(px2);
          int py = grid.yAt(py2);
          if (track.tileBounds.contains(px, py)) {
            loader.queueTile(seedValue, new Tile(track, px, py, mode, seedValue));
          }
        }
      }
    }
    return grid;
  }

  // Sets the scale if it lies within the limits: -1 above the maximum, -2 below the minimum, 1 on success.
  private int applyScale(double target) {
    // Both bounds are inclusive, and a rejected target leaves scale unchanged.
    if (target > maxZoomScale) return -1;
    if (target < minZoomScale) return -2;
    scale = target;
    // Drawn tile size grows as scale shrinks, e.g. tileSize 256, baseScale 10 and scale 5 give 512
    // pixels.
    tilePixels = (int) (tileSize * (baseScale / scale));
    return 1;
  }

  // Multiplies the scale by a factor.
  public int zoomBy(double factor) {
    return applyScale(factor * scale);
  }

  public MapSettings atZoom(int zoom, Position center) {
    return track.withZoom(zoom, center);
  }

  // Rebuilds the grid when there is none, when refresh is 2, or when refresh is 1 and the area is no longer covered.
  public Position updateGrid(Position southWest, Position northEast, Position anchor, int mode, int refresh) {
    if (cache == null || refresh == 2 || (refresh == 1 && !cache.overlaps(southWest, northEast))) {
      cache = buildGrid(southWest, northEast, mode);
    }
    // Grid origin in world coordinates; draw puts the first tile's corner at its screen position.
    return cache.viewport.topLeft;
  }

  public void clearCache() {
    if (cache != null) {
      cache.recycleTiles();
    }
    cache = null;
  }

  public void centerAt(int x, int y, int mode) {
    Position center = track.getCenter();
    // x and y are half the view size in pixels, so the grid covers the whole view around the
    // settings' center.
    Position southWest = new Position(center, -scale * x, -scale * y);
    Position northEast = new Position(center, scale * x, scale * y);
    updateGrid(southWest, northEast, center, mode, 1);
  }

  // Draws the grid's tiles from the given screen origin, using the placeholder for missing ones.
  public void draw(CanvasRenderer canvas, int originX, int originY) {
    if (cache == null) {
      return;
    }
    int columns = cache.columns;
    int rows = cache.rows;
    BitmapHolder[][] tiles = cache.tiles;
    int px = 0, py = 0;
    int size = tilePixels;

    for (int i = 0; i < columns; i++) {
      for (int j = 0; j < rows; j++) {
        // tiles[i][j] is column i, row j, each tilePixels wide; missing tiles show the
        // placeholder.
        px = originX + i * size;
        py = originY + j * size;
        BitmapHolder bitmap = null;
        if (tiles[i][j] != null) {
          bitmap = tiles[i][j];
        } else if (placeholder != null) {
          bitmap = placeholder;
        }
        if (bitmap != null) {
          canvas.drawBitmap(bitmap, px, py, px + size, py + size);
        }
      }
    }
  }

  public boolean accepts(Tile tile) {
    return tile.matchesSettings(track);
  }

  public MapSettings stepSettings(int direction, Position anchor) {
    return track.stepZoom(direction, anchor);
  }

  public boolean isGridLoaded() {
    if (cache != null) {
      return !cache.hasGaps();
    }
    return false;
  }

  public boolean placeTile(Tile tile) {
    return cache.putTile(tile, scale);
  }

  public int currentZoom() {
    return track.zoomForScale(scale);
  }

  public MapSettings getSettings() {
    return track;
  }

  public Position getCenter() {
    return track.getCenter();
  }

  public double getScale() {
    return scale;
  }

  public boolean canZoomIn() {
    // Zoom-in is possible down to minZoomScale, zoom-out only up to baseScale; both need scalable
    // settings.
    return (track.isScalable() && scale > minZoomScale);
  }

  public boolean canZoomOut() {
    return (track.isScalable() && scale < baseScale);
  }

  // Zoom in: to the base scale, then to twice the minimum, then to the minimum.
  public void zoomIn() {
    // e.g. minZoomScale 1 and baseScale 8: zoomIn goes 8, 2, 1 and zoomOut goes 1, 2, 8.
    if (scale > baseScale) {
      applyScale(baseScale);
    } else if (scale / minZoomScale <= 2) {
      applyScale(minZoomScale);
    } else {
      applyScale(minZoomScale * 2);
    }
  }

  // Zoom out: to twice the minimum, then to the base scale.
  public void zoomOut() {
    if (scale / minZoomScale < 2) {
      applyScale(minZoomScale * 2);
    } else {
      applyScale(baseScale);
    }
  }

  // Returns to the base scale; false if already there.
  public boolean resetScale() {
    // Exact comparison holds because applyScale(baseScale) stores baseScale itself.
    if (scale == baseScale) return false;
    applyScale(baseScale);
    return true;
  }

}
