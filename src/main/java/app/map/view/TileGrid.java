/*
 * Holds the decoded bitmaps for a rectangle of tiles between two positions, indexed by steps from
 * the grid's start. The GridLine base gets the tile coordinates of both corners. The grid sizes
 * its array from their spans and takes its viewport from the settings' bounds at startX and endY.
 * A new grid can take overlapping bitmaps from an older one with transferFrom and fill cells with
 * putTile, and recycleTiles releases them all.
 */
package app.map.view;

import app.gps.BitmapHolder;
import app.track.BoundingBox;
import app.track.Position;
import app.track.GridLine;
import app.track.MapSettings;

public class TileGrid extends GridLine {

    public final BitmapHolder[][] tiles;
    public final int columns;
    public final int rows;
    protected final MapSettings settings;
    protected final BoundingBox viewport;

    public TileGrid(MapSettings s, Position pointA, Position pointB) {
        super(s.toTileX(pointA), s.toTileY(pointA), s.toTileX(pointB), s.toTileY(pointB));
        settings = s;
        columns = 1 + widthSpan();
        rows = 1 + heightSpan();
        tiles = new BitmapHolder[columns][rows];
        viewport = settings.getBounds(startX, endY, columns, rows);
    }

    // Moves the overlapping tiles of another grid into this one and releases the rest.
    public int transferFrom(TileGrid other) {
        int w = other.columns;
        int h = other.rows;
        int transferred = 0;
        for (int x = 0; x < w; ++x) {
            // Each cell of other is mapped through its absolute tile coordinates (xAt, yAt) into
            // this grid's steps.
            int xAt = xSteps(other.xAt(x));
            for (int y = 0; y < h; ++y) {
                int yAt = ySteps(other.yAt(y));
                if (xAt < 0 || xAt >= columns || yAt < 0 || yAt >= rows) {
                    // Cells that fall outside this grid are released here, since nothing else
                    // keeps them.
                    if (other.tiles[x][y] != null) {
                        other.tiles[x][y].release();
                    }
                } else {
                    // Moved cells are nulled in other so it no longer holds them; empty cells move
                    // too and are counted in transferred.
                    tiles[xAt][yAt] = other.tiles[x][y];
                    other.tiles[x][y] = null;
                    ++transferred;
                }
            }
        }
        return transferred;
    }

    public boolean putTile(Tile tile, double scale) {
        int x = xSteps(tile.getColumn());
        int y = ySteps(tile.getRow());
        boolean result = true;
        // The result is false only when the tile lies outside the grid; a tile inside with no
        // image still returns true and leaves the cell as it was.
        if (x >= 0 && x < columns && y >= 0 && y < rows) {
            BitmapHolder img = tile.getImage();
            if (img != null) {
                tiles[x][y] = img;
            }
        } else {
            result = false;
        }
        return result;
    }

    public boolean overlaps(Position pointA, Position pointB) {
        return viewport.containsBox(pointA, pointB);
    }

    public void recycleTiles() {
        int w = columns;
        int h = rows;
        for (int x = 0; x < w; ++x) {
            for (int y = 0; y < h; ++y) {
                if (tiles[x][y] != null) {
                    tiles[x][y].release();
                }
                tiles[x][y] = null;
            }
        }
    }

    /**
     * Returns true at the first empty cell, whether it was never filled or was cleared by
     * recycleTiles.
     */
    public boolean hasGaps() {
        int w = columns;
        int h = rows;
        for (int x = 0; x < w; ++x) {
            for (int y = 0; y < h; ++y) {
                if (tiles[x][y] == null) {
                    return true;
                }
            }
        }
        return false;
    }
}
