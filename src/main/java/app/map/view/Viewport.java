/*
 * Value holder that the map refreshes through update; update reports whether anything changed, and
 * copy gives a new instance with its own centre object for the UI.
 */
package app.map.view;

import app.track.Position;
import app.util.DataUtils;

/**
 * A snapshot of the map view for the UI: the centre, the ground metres per pixel and, while a
 * route is being drawn, its length up to the centre (-1 otherwise).
 */
public class Viewport {
  public final Position center = new Position();
  public double scale = 0;
  public int distance = -1;

  public Viewport() {
  }

  public Viewport copy() {
    Viewport v = new Viewport();
    v.center.assign(center);
    v.scale = scale;
    v.distance = distance;
    return v;
  }

  /**
   * Stores the values and returns true when any of them changed.
   */
  public boolean update(Position centre, double scale, int distance) {
    // The change is worked out before the fields are overwritten; the scale is compared exactly,
    // so any tiny difference counts as a change.
    boolean changed = !center.sameAs(centre) || this.scale != scale || this.distance != distance;
    center.assign(centre);
    this.scale = scale;
    this.distance = distance;
    return changed;
  }

  /**
   * The centre as "latitude,longitude EPSG:srid", followed by the route length while there is
   * one, e.g. "60.50000,24.00000 EPSG:4326 1.2km".
   */
  public String getCoordinatesText() {
    String text = center.format(0, true, false);
    if (distance >= 0) {
      text += " " + DataUtils.formatDistance(distance);
    }
    return text;
  }

  /**
   * The ground distance that a line of the given length in pixels spans, e.g. 224 px at 2.5 m per
   * pixel gives "560m".
   */
  public String getScaleText(double lengthPx) {
    // The product is truncated to whole metres before formatting, e.g. 100.9 m becomes 100.
    return DataUtils.formatDistance((int) (lengthPx * scale));
  }
}
