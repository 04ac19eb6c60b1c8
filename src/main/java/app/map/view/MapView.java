package app.map.view;

import app.gps.CanvasRenderer;
import app.gps.LabelStyle;
import app.gps.MarkerIcons;
import app.gps.BitmapHolder;
import app.billing.MapTileLoader;
import app.session.ChatSession;
import app.track.MapSettings;
import app.track.TrackSession;
import app.track.Track;
import app.track.TrackBase;
import app.track.TrackPoint;
import app.track.Position;
import app.track.GpsFix;
import app.track.TrackedDevice;
import app.track.FeatureDevice;

import java.util.Enumeration;
import java.util.Vector;

// Renders the map viewport and draws the crosshair at the screen center.
// 地图区域 （含十字准心绘制）

public abstract class MapView extends BaseView implements TileReadyListener {
  private final MapTileLoader host;
  protected final ChatSession model;
  private final BitmapHolder placeholderImage;
  private TileLayer tileLayer;        // layer currently shown
  private TileLayer pendingLayer;     // compatible layer still loading; swapped in when one of its tiles arrives
  private final Vector pendingEvents = new Vector();
  private boolean hasPendingEvents = false;
  private Position anchor = new Position();  // world position of the tile grid's origin
  protected double scale = 0;
  protected boolean scaleReady = false;
  private Position viewOffset = new Position();   // world position of the screen center
  private Position southWest = new Position();  // corner of the visible area (center minus half the screen)
  private Position northEast = new Position(); // opposite corner (center plus half the screen)
  private int pendingMode = -1;  // grid mode used once by the next camera update
  private int lastKey = 0, repeatCount = 0;
  private int[] visibleLandmarks = new int[100];
  private int crosshairIcon;
  private int visibleCount = 0;
  private LabelStyle cursorPaint = null;
  private volatile boolean dirty = true;
  private LabelStyle linePaint = null;
  private int halfWidth, halfHeight;
  int logTop;
  int logHeight;
  private int defaultMode;
  private int pointerBearing;       // bearing towards the off-screen highlight point, -1 if none
  private float density;
  private Position highlightPoint = null;
  private LabelStyle pointerPaint = null;
  private boolean scaleChanged = false;
  protected double zoomFactor = 1;
  private int highlightColor = -119250;
  private float lineWidth = 3;
  private LabelStyle labelStyle = null;
  private final Viewport viewport = new Viewport();

  public MapView(MapTileLoader host, ChatSession model, ViewConfig config, BitmapHolder placeholderImage, boolean flag) {
    super(null, config, flag);
    this.host = host;
    this.model = model;
    this.placeholderImage = placeholderImage;
    // Registers this view as the loader's tile consumer; loaded tiles come back through
    // onTileReady.
    this.host.setConsumer(this, null);
    // Same choice as in resetView; this color marks highlighted track points.
    highlightColor = model.altBarkingColor ? -65316 : -119250;
  }

  // Draws a track's points as a line plus its end marker; points matching highlightKey use the highlight color.
  private void drawTrack(CanvasRenderer canvas, Track track, int heading, int limit, String mark, int labelColor, int defaultCode, int highlightKey) {
    TrackPoint point;
    TrackPoint p = track.current;
    if (p == null) return;
    // Tracks lying entirely outside the rectangle between southWest and northEast are skipped.
    if (!track.contains(southWest, northEast)) {
      return;
    }
    // Created lazily and dropped by resetView, so a changed lineWidth takes effect on the next
    // draw.
    if (linePaint == null) {
      linePaint = canvas.newStyle(-0x1, lineWidth, -16777216, -16777216, 8);
    }
    linePaint.setTextColor(labelColor);
    int code = track.code;
    // A negative track code falls back to the caller's default, and a color of -1 takes the icon
    // color for that code.
    if (code < 0) code = defaultCode;
    int color = track.color;
    if (color == -1) color = MarkerIcons.iconColors[code];
    int px1 = toScreenX(p);
    int py1 = toScreenY(p);
    linePaint.setStrokeColor((p.isAccepted(highlightKey) ? highlightColor : color));
    Vector points = track.getPoints();
    if (points != null) {
      int n = points.size();
      int lo = 0;
      // A positive limit keeps only the newest limit + 1 history points, e.g. n = 25 and limit 10
      // give lo = 14, drawing indices 24 down to 14.
      if (limit > 0) {
        lo = Math.max(0, n - 1 - limit);
      }
      // Walks from newest to oldest; each segment is drawn in the color chosen from its newer end
      // point.
      for (int k = n - 1; k >= lo; k--) {
        int x1, y1;
        point = (TrackPoint) points.elementAt(k);
        x1 = toScreenX(point);
        y1 = toScreenY(point);
        canvas.drawCircle(px1, py1, 1, linePaint);
        canvas.drawLine(px1, py1, x1, y1, linePaint);
        linePaint.setStrokeColor((point.isAccepted(highlightKey) ? highlightColor : color));
        px1 = x1; py1 = y1;
      }
    }
    // The marker lands at the last point drawn: the oldest kept history point, or the current
    // point when there is no history.
    if (code >= 0) {
      canvas.drawMarker(px1, py1, code, heading, mark, linePaint);
    }
  }

  // Draws the tracks of visible devices, then the selected device's track last.
  private void drawTrails(CanvasRenderer canvas, boolean focus) {
    TrackedDevice current = model.contacts.currentDevice();
    Enumeration<TrackedDevice> devices = model.contacts.devices.elements();
    int limit = focus ? 10 : -1;
    boolean selectedPass = false;
    // The selected device is skipped during enumeration and drawn in a final pass once the
    // enumeration is exhausted, so it ends up on top of the others.
    while (true) {
      TrackedDevice saved;
      if (devices.hasMoreElements()) {
        TrackedDevice dev = devices.nextElement();
        if (current != null && current.equals(dev)) {
          continue;
        }
        // current is reused for each device and restored from saved afterwards; in the final pass
        // saved is null, so the next iteration returns.
        saved = current;
        current = dev;
      } else {
        if (current == null) {
          return;
        }
        saved = null;
        selectedPass = true;
      }
      // The selected device is drawn whatever its visible flag and the age of its fix.
      if (selectedPass || current.visible) {
        synchronized (current.lock) {
          GpsFix area = current.state;
          long ts = System.currentTimeMillis() - area.timestamp;
          if (selectedPass) {
            drawTrack(canvas, current, area.getHeading(), limit, current.name, -16777216, 3, current.barkLimit);
          } else if (ts < 3600000L) {
            int mins = (int) (ts / 60000L);
            boolean batOk = current.isBatteryEnough();
            String label = current.name + " " + String.valueOf(mins) + "min";
            int labelColor = batOk ? highlightColor : -16777216;
            drawTrack(canvas, current, area.getHeading(), limit, label, labelColor, 3, current.barkLimit);
          } else if (model.autoReconnect) {
            drawTrack(canvas, current, area.getHeading(), limit, current.name, -16777216, 3, current.barkLimit);
          }
        }
      }
      current = saved;
    }
  }

  // Shows the given map settings: rescales the current layer, stages a compatible layer, or replaces the layer.
  private void applySettings(MapSettings profile, int mode) {
    // Same view: only the scale is reset. Layer-compatible settings: a second layer is staged and
    // replaces the current one in flushEvents when one of its tiles arrives. Anything else
    // replaces the layer at once.
    if (tileLayer != null && profile.matchesView(tileLayer.getSettings())) {
      if (tileLayer != null) {
        if (tileLayer.resetScale()) {
          scale = tileLayer.getScale();
          updateCamera(1);
        }
      }
    } else if (tileLayer != null && profile.matchesLayer(tileLayer.getSettings())) {
      pendingLayer = new TileLayer(host, profile, placeholderImage, false);
      pendingLayer.centerAt(halfWidth, halfHeight, mode);
    } else {
      // The device store is reset only when the layer is replaced outright; the last argument is
      // true only when there was no layer before.
      model.landmarkStore.reset();
      tileLayer = new TileLayer(host, profile, placeholderImage, (tileLayer != null ? false : true));
      tileLayer.centerAt(halfWidth, halfHeight, mode);
      adoptLayer();
      // A staged layer from earlier settings is discarded.
      pendingLayer = null;
    }
  }

  /**
   * Returns false only when there is no layer; otherwise marks the view dirty and updates the
   * camera with the given refresh mode.
   */
  private boolean shiftView(Position target, int mode) {
    if (tileLayer == null) return false;
    if (target != null) viewOffset.assign(target);
    if (viewOffset != null) {
      dirty = true;
      updateCamera(mode);
      return true;
    }
    return false;
  }

  // Maps a world point to a screen x coordinate at the current scale.
  private int toScreenX(Position q0) {
    // Relative to (x, y), where the crosshair is drawn and the cursor line ends.
    return x - viewOffset.xSteps(q0, scale);
  }

  // Draws the active track and a line from its current point to the screen center.
  private void drawCursor(CanvasRenderer canvas) {
    // Requires a non-null activeTrack; draw checks this before calling.
    if (cursorPaint == null) {
      cursorPaint = canvas.newDashedStyle(-16764551, -16764551, 8);
    }
    drawTrack(canvas, model.landmarkStore.trail, -1, -1, null, 0, 0, 1000);
    TrackPoint p = model.landmarkStore.trail.current;
    int px = toScreenX(p);
    int py = toScreenY(p);
    canvas.drawLine(px, py, x, y, cursorPaint);
  }

  // Draws the landmarks found in the visible area.
  private void drawLandmarks(CanvasRenderer canvas, boolean focus) {
    int defaultCode = 20, limit = (focus ? 10 : -1);
    Vector landmarks = model.landmarkStore.getLandmarks();
    int count = landmarks.size();
    // visibleLandmarks holds landmark indices gathered by updateRoute; indices not below the current
    // list size are skipped because the list may have changed since.
    for (int i = 0; i < visibleCount; i++) {
      if (visibleLandmarks[i] < count) {
        FeatureDevice p = (FeatureDevice) landmarks.elementAt(visibleLandmarks[i]);
        drawTrack(canvas, p, -1, limit, p.getFeatureName(), -16777216, defaultCode, 1000);
      }
    }
  }

  // Maps a world point to a screen y coordinate at the current scale.
  private int toScreenY(Position q0) {
    return y + viewOffset.ySteps(q0, scale);
  }

  // Draws the own track, labelled with the minutes left while under an hour.
  private void drawTimer(CanvasRenderer canvas, boolean focus) {
    int mins = model.getProgress();
    // Nothing is drawn at 60 minutes or more; at zero or below the track is drawn without a label.
    if (mins < 60) {
      int limit = focus ? 10 : -1;
      int defaultCode = 16;
      String mark = (mins > 0 ? String.valueOf(mins) + "min" : null);
      TrackSession dev = model.ownTrack;
      drawTrack(canvas, dev, dev.state.heading, limit, mark, -16777216, defaultCode, 1000);
    }
  }

  /**
   * Pan step per key press: 1, 2, 2, 4, 5, then 6 for every further press. The count restarts only
   * when a different key arrives.
   */
  private int nextKeyRepeat(int keyCode) {
    if (keyCode != lastKey) {
      lastKey = keyCode;
      repeatCount = 0;
    }
    repeatCount++;
    // the step grows while the same key is pressed repeatedly
    switch(repeatCount) {
      case 1: return 1;
      case 2: return 2;
      case 3: return 2;
      case 4: return 4;
      case 5: return 5;
    }
    return 6;
  }

  /**
   * Recomputes the visible rectangle around the center, e.g. scale 2 and halfWidth 240 put its
   * edges 480 world units either side of viewOffset. refresh goes to updateGrid: 0 keeps an
   * existing grid, 1 rebuilds when the rectangle is no longer covered, 2 always rebuilds.
   */
  private void updateCamera(int refresh) {
    southWest.translateFrom(viewOffset, (-scale * halfWidth), (-scale * halfHeight));
    northEast.translateFrom(viewOffset, (scale * halfWidth), (scale * halfHeight));
    zoomFactor = (northEast.scaleFactor());
    if (tileLayer != null) {
      // pendingMode is one-shot; otherwise the default mode is used
      int mode = (pendingMode == -1 ? defaultMode : pendingMode);
      // anchor is the grid origin; draw places the tiles from its screen position.
      anchor.assign(tileLayer.updateGrid(southWest, northEast, viewOffset, mode, refresh));
      pendingMode = -1;
    }
  }

  // Adopts a freshly shown layer: takes its scale, centers on it and stores its settings in the model.
  private void adoptLayer() {
    // Scale must be set before shiftView, which derives the visible rectangle from it.
    scale = tileLayer.getScale();
    scaleReady = true;
    shiftView(tileLayer.getCenter(), 0);
    model.profile = new MapSettings(tileLayer.track);
    // Recomputes visible landmarks and the pointer without committing the viewport.
    this.updateRoute(false);
  }

  /**
   * Pinch zoom: nothing changes when the layer rejects the new scale. The offset is converted at
   * the new scale, and the grid is not rebuilt (refresh 0) until applyPending runs.
   */
  public void scrollBy(float factor, int dx, int dy) {
    if (tileLayer == null) return;
    if (tileLayer.zoomBy(factor) == 1) {
      scale = tileLayer.getScale();
      viewOffset.translate((scale * dx), (scale * -dy));
      updateCamera(0);
      scaleChanged = true;
      dirty = true;
    }
  }

  @Override
  public void layout(int left, int top, int width, int height, CanvasRenderer canvas) {
    super.layout(left, top, width, height, canvas);
    // Uses the size stored by super.layout.
    halfWidth = this.width / 2;
    halfHeight = this.height / 2;
    // draw reads pointerPaint.strokePaint, so layout has to run before the first draw.
    pointerPaint = canvas.newDefaultStyle(-2139062144, -2139062144, 8);
    density = canvas.getScale();
    ViewConfig config = viewConfig;
    if (config != null) {
      config.place(left + width, top + (height / 2), 20, 0, 0);
    }
    dirty = true;
    if (tileLayer != null) {
      updateCamera(1);
    } else {
      resetView(-1, -999);
    }
  }

  // Queues a loaded tile; the drawing code picks it up on the next draw.
  @Override
  public void onTileReady(Tile tile) {
    // Tiles are only queued here; layers are changed in flushEvents, which draw calls.
    synchronized (pendingEvents) {
      pendingEvents.addElement(tile);
      hasPendingEvents = true;
    }
    dirty = true;
  }

  // Draws the recent log lines over the lower part of the view.
  public void drawRecentLog(CanvasRenderer canvas) {
    if (labelStyle == null) labelStyle = canvas.newDefaultStyle((-1), (0x7f000000), 2);
    // Fills the lower half of the view; line spacing is 120% of the text height, e.g. 20 px gives
    // 24 px.
    logTop = ((y + bottom) / 2);
    logHeight = bottom - logTop;
    canvas.drawRect(left, logTop, width, logHeight, labelStyle);
    int lineHeight = labelStyle.getTextSize();
    lineHeight = lineHeight * 120 / 100;
    synchronized (model.recentLog) {
      int count = model.recentLog.size();
      for (int k = 0; k < count; k++) {
        String line = model.recentLog.elementAt(k);
        int lineY = logTop + ((k + 1) * lineHeight);
        canvas.drawText(line, left + 10, lineY, labelStyle);
        // Stops after the first line that falls below bottom.
        if (lineY > bottom) break;
      }
    }
  }

  // Paints tiles, landmarks, tracks, the cursor, crosshair and direction pointer.
  public void draw(CanvasRenderer canvas, boolean force, boolean dragging, boolean showCrosshair, int pressedId) {
    if (force == false && dirty == false) return;
    // dirty is cleared before drawing, so a tile arriving meanwhile schedules another draw.
    dirty = false;
    if (hasPendingEvents) {
      hasPendingEvents = false;
      flushEvents();
    }
    if (tileLayer == null) return;
    // Later items are drawn over the tiles and over each other, so this order sets what stays
    // visible.
    tileLayer.draw(canvas, toScreenX(anchor), toScreenY(anchor));
    drawLandmarks(canvas, false);
    drawTrails(canvas, false);
    drawTimer(canvas, false);
    if (model.landmarkStore.trail != null) drawCursor(canvas);
    if (showCrosshair) canvas.drawIcon(x, y, crosshairIcon);
    if (pointerBearing != -1) {
      canvas.drawWedge(x, y, pointerBearing, -1, 10, 32, pointerPaint.strokePaint);
    }
    if (viewConfig != null) {
      viewConfig.draw(canvas, pressedId);
    }
  }

  public void setHighlightTrack(TrackBase track) {
    if (track != null) {
      highlightPoint = new Position(track.current);
    } else {
      highlightPoint = null;
    }
  }

  public boolean centerOn(Position target) {
    return shiftView(target, 1);
  }

  // Collects the visible landmarks and the bearing towards an off-screen highlight point.
  public boolean updateRoute(boolean commit) {
    visibleCount = model.landmarkStore.collectVisible(southWest, northEast, visibleLandmarks);
    int bearing;
    // A bearing is computed only when the highlight point lies outside the visible rectangle; -1
    // hides the pointer.
    if (highlightPoint != null && (!southWest.isSouthWestOf(highlightPoint) || !northEast.isNorthEastOf(highlightPoint))) {
      viewOffset.distanceTo(highlightPoint);
      bearing = viewOffset.getBearing();
    } else {
      bearing = -1;
    }
    pointerBearing = bearing;
    // commitView runs only when commit is true.
    return commit && commitView();
  }

  public Position getViewOffset() {
    return new Position(viewOffset);
  }

  @Override
  public void zoomTo(int step) {
    resetView(step, -999);
  }

  protected void panBy(int dx, int dy) {
    if (tileLayer == null) return;
    viewOffset.translate((scale * dx), (scale * -dy));
    updateCamera(1);
  }

  /**
   * null without a layer; otherwise the layer's settings with the current center and the layer
   * scale.
   */
  public MapSettings getTrackCopy() {
    if (tileLayer != null) {
      MapSettings track = new MapSettings(tileLayer.getSettings());
      track.setView(viewOffset, tileLayer.getScale());
      return track;
    }
    return null;
  }

  public void resetView(int preset, int zoomArg) {
    super.zoomTo(zoomArg);
    defaultMode = model.gridMode;
    // A negative preset means the model's grid mode.
    if (preset < 0) preset = defaultMode;
    crosshairIcon = model.displayIcon;

    // The layer is rebuilt only when there is none or its settings differ from model.profile; with
    // autoZoom the zoom that fits the view size is chosen first.
    if (tileLayer == null || !tileLayer.track.matchesSettings(model.profile)) {
      if (model.profile.autoZoom) {
        int newZoom = model.profile.bestZoom(width, height, density);
        if (newZoom != model.profile.getZoomLevel()) {
          model.profile = model.profile.withZoom(newZoom, model.profile.getCenter());
        }
      }
      applySettings(model.profile, preset);
    }

    highlightColor = model.altBarkingColor ? -65316 : -119250;
    lineWidth = model.trackWidth;
    // Makes drawTrack recreate the paint with the new lineWidth.
    linePaint = null;
  }

  // Arrow keys pan the map.
  public boolean handleKey(int keyCode) {
    boolean handled = false;
    switch (keyCode) {
      case 19:
        // Up and left pan by a negative step.
        panBy(0, -nextKeyRepeat(19));
        handled = true;
        break;
      case 20:
        panBy(0, nextKeyRepeat(20));
        handled = true;
        break;
      case 21:
        panBy(-nextKeyRepeat(21), 0);
        handled = true;
        break;
      case 22:
        panBy(nextKeyRepeat(22), 0);
        handled = true;
        break;
    }
    // A handled key marks the view dirty; any other key leaves it as it was.
    if (handled) dirty = true;
    return handled;
  }

  /**
   * The message for a hit with the given code: the code itself when it is one of the control's
   * buttons, else -1 (no hit).
   */
  public int getHitIndex(int code) {
    return (viewConfig != null && viewConfig.hasId(code)) ? code : -1;
  }

  // After a drag has ended, the view is redrawn at its final position.
  public void finishRelease() {
    dirty = true;
  }

  // Snapshot of the current viewport.
  public Viewport getViewport() {
    return viewport.copy();
  }

  // Switches to the map settings for the given zoom level around the current center.
  public void setZoomLevel(int zoom) {
    if (tileLayer != null) {
      // null when no settings exist for that zoom; the view is then left as it is.
      MapSettings settings = tileLayer.atZoom(zoom, viewOffset);
      if (settings != null) {
        applySettings(settings, defaultMode);
      }
    }
  }

  // Zooms one step in (1) or out (-1), within the layer when possible, else by switching settings.
  public void stepZoom(int dir) {
    if (tileLayer == null) return;
    // Zooms inside the current layer first; other settings are loaded only at its limits.
    if (dir == 1 && tileLayer.canZoomIn()) {
      tileLayer.zoomIn();
    } else if (dir == -1 && tileLayer.canZoomOut()) {
      tileLayer.zoomOut();
    } else {
      MapSettings t = tileLayer.stepSettings(dir, viewOffset);
      if (t != null) {
        applySettings(t, defaultMode);
      }
      // applySettings takes care of the scale, either at once or when a staged layer takes over.
      return;
    }
    scale = tileLayer.getScale();
    updateCamera(1);
  }

  // Stores offset, effective scale and, while tracking, the distance along the active track.
  public boolean commitView() {
    // -1 when not tracking, 0 when tracking without an active track, else trackOffset plus the
    // distance from the track's current point to the center.
    int distance = -1;
    if (model.landmarkStore.tracking) {
      distance = 0;
      Position offset = getViewOffset();
      Track cur = model.landmarkStore.trail;
      if (cur != null) {
        distance += model.landmarkStore.trackOffset;
        distance += cur.current.distanceTo(offset);
      }
    }
    // scale * zoomFactor is the scale stored with the viewport.
    return viewport.update(viewOffset, (scale * zoomFactor), distance);
  }

  public boolean showStart() {
    return centerOn(model.ownTrack.current);
  }

  public boolean showEnd() {
    Track trk = model.getCurrentList();
    if (trk != null) {
      return centerOn(trk.current);
    }
    return false;
  }

  // After a pinch zoom, switches to the settings matching the new scale or refreshes the grid.
  public void applyPending() {
    // Acts only after a scrollBy changed the scale.
    if (scaleChanged != false) {
      scaleChanged = false;
      TileLayer tl = tileLayer;
      if (tl == null) return;
      int zoom = tl.currentZoom();
      // -1 means the scale matches no zoom level, so only the grid is refreshed at the current
      // scale.
      if (zoom == -1) {
        updateCamera(1);
      } else {
        setZoomLevel(zoom);
      }
    }
  }

  // Hands queued tiles to their layer; a tile for the pending layer makes it the shown one.
  public void flushEvents() {
    // The head is handled before it is removed; tiles accepted by neither layer are dropped.
    synchronized (pendingEvents) {
      while (!pendingEvents.isEmpty()) {
        Tile tile = (Tile) pendingEvents.elementAt(0);
        if (tile.isInitial()) {
          // An initial tile switches the default grid mode to 1.
          defaultMode = 1;
        }
        // The staged layer is checked first; its tile makes it the shown one, after the old grid
        // is released.
        if (pendingLayer != null && pendingLayer.accepts(tile)) {
          pendingLayer.placeTile(tile);
          if (tileLayer != null) tileLayer.clearCache();
          tileLayer = pendingLayer;
          pendingLayer = null;
          System.gc();
          adoptLayer();
        } else if (tileLayer != null && tileLayer.accepts(tile)) {
          tileLayer.placeTile(tile);
        }
        pendingEvents.removeElementAt(0);
      }
    }
  }

  // Rebuilds the tile grid, with mode 3 once all tiles are loaded and mode 2 otherwise.
  public void setAutoZoom() {
    if (tileLayer != null) {
      if (!tileLayer.isGridLoaded()) {
        // pendingMode is used by the next updateCamera only; refresh 2 forces a rebuild, and mode
        // 2 builds without reusing old tiles.
        pendingMode = 2;
      } else {
        pendingMode = 3;
      }
      updateCamera(2);
    }
  }
}
