/*
 * Base for map areas: layout stores an area's geometry and derives its centre and its absolute
 * origin from the parent's, while zoomTo and findHit pass through to the optional ViewConfig
 * control.
 */
package app.map.view;

import app.gps.CanvasRenderer;

/**
 * A rectangular area drawn on a CanvasRenderer: its geometry, its centre (where the crosshair goes)
 * and the on-screen control it carries.
 */
public abstract class BaseView {
  protected final BaseView parent;
  protected final ViewConfig viewConfig;
  protected final boolean flag;
  protected int left, top, width, height, bottom;
  // Centre of the area.
  protected int x, y;
  // Top-left corner in the parent's coordinates (the screen when there is no parent).
  protected int originX, originY;

  public BaseView(BaseView parent, ViewConfig config, boolean flag) {
    this.parent = parent;
    this.viewConfig = config;
    this.flag = flag;
  }

  /**
   * Stores the geometry; e.g. left 0, top 0, width 480, height 800 put the centre at (240, 400).
   */
  public void layout(int left, int top, int width, int height, CanvasRenderer canvas) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
    this.bottom = top + height;
    this.x = left + width / 2;
    this.y = top + height / 2;
    // The origin adds the parent's stored origin, so a parent must be laid out before its
    // children; e.g. left 10 inside a parent at originX 100 gives 110.
    this.originX = left + (parent != null ? parent.originX : 0);
    this.originY = top + (parent != null ? parent.originY : 0);
  }

  /**
   * Hands a new value to the control (the session's interval, see ViewConfig); -999 keeps the
   * current one.
   */
  public void zoomTo(int value) {
    // -999 leaves the interval alone, and a view without a control ignores every value.
    if (value != -999 && viewConfig != null) {
      viewConfig.interval = value;
    }
  }

  /**
   * The id of the control button at (px, py), or -1.
   */
  public int findHit(int px, int py) {
    return viewConfig != null ? viewConfig.findHit(px, py) : -1;
  }
}
