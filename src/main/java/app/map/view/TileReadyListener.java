/*
 * Callback interface that hands a Tile to a listener through onTileReady.
 */
package app.map.view;

public interface TileReadyListener {

    void onTileReady(Tile tile);
}
