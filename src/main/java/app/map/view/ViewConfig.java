/*
 * Lays out the button column with place and then serves both drawing and hit-testing from the same
 * stored corner and cell size, so place must run before draw or findHit give useful answers.
 */
package app.map.view;

import app.gps.BitmapHolder;
import app.gps.CanvasRenderer;

/**
 * The on-map zoom control: a column of buttons cut from two images of the whole column, one
 * unlit (disabled) and one lit (enabled). Button i, counted from the top, answers with ids[i],
 * the key code the map handles (zoom in, scale choice, zoom out).
 */
public class ViewConfig {
  private final BitmapHolder disabled;
  private final BitmapHolder enabled;
  private final int[] states;
  private final int[] ids;
  // The session's interval, handed on by BaseView.zoomTo.
  public int interval;
  // Top-left corner of the column and the size of one button.
  private int left, top, cellWidth, cellHeight;

  public ViewConfig(BitmapHolder disabled, BitmapHolder enabled, int[] states, int[] ids, int interval) {
    this.disabled = disabled;
    this.enabled = enabled;
    this.states = states;
    this.ids = ids;
    this.interval = interval;
  }

  /**
   * Puts the column with its right edge margin px left of x, centred on y, then moved by (dx, dy).
   * E.g. a 60x180 image, x 480, y 400 and margin 20 give buttons 60x60 from (400, 310).
   */
  public void place(int x, int y, int margin, int dx, int dy) {
    // Only the unlit image is measured; the lit one must have the same layout, and ids must not be
    // empty or the division fails.
    cellWidth = disabled.getWidth();
    int columnHeight = disabled.getHeight();
    cellHeight = columnHeight / ids.length;
    left = x - margin - cellWidth + dx;
    top = y - columnHeight / 2 + dy;
  }

  /**
   * Draws every button unlit except the one whose id is pressed (-1: none).
   */
  public void draw(CanvasRenderer canvas, int pressed) {
    for (int i = 0; i < ids.length; i++) {
      BitmapHolder image = ids[i] == pressed ? enabled : disabled;
      // Each button copies the same-height strip from the chosen image at its own offset, so lit
      // and unlit rows line up.
      canvas.drawBitmapRegion(image, left, top + i * cellHeight, 0, i * cellHeight, cellWidth, cellHeight);
    }
  }

  /**
   * The id of the button under (px, py), or -1 when the point misses the column.
   */
  public int findHit(int px, int py) {
    // cellHeight is 0 before place runs, so every point misses until then.
    if (cellHeight <= 0 || px < left || px >= left + cellWidth || py < top) {
      return -1;
    }
    // The bottom edge is checked through the index: with the example layout, py 430 gives (430 -
    // 310) / 60 = 2, and py 490 gives 3, which misses.
    int i = (py - top) / cellHeight;
    return i < ids.length ? ids[i] : -1;
  }

  /**
   * True when code is one of the buttons' ids.
   */
  public boolean hasId(int code) {
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] == code) {
        return true;
      }
    }
    return false;
  }
}
