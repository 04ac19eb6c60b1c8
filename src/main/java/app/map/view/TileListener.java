package app.map.view;

/**
 * Takes a tile to load, tagged with its grid build (-1: a network answer, served first).
 */
public interface TileListener {

    void queueTile(int tag, Tile tile);
}
