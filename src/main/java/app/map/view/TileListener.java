package app.map.view;

/**
 * Notified when a tile has loaded, along with an index.
 */
public interface TileListener {

    void onTileLoaded(int index, Tile tile);
}
