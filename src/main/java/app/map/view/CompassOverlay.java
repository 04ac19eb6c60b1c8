/*
 * Holds the latest compass reading and target state, set through onTouch, setHeading and update,
 * and draws from them on each draw call: the rose turned by the azimuth and, only while target is
 * set, the pointer turned by the bearing relative to the azimuth. Both bitmaps are drawn at the
 * corner given by setPosition, each rotated about its own centre.
 */
package app.map.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.SensorManager;

import app.gps.CanvasRenderer;
import app.track.Position;
import app.track.TrackBase;

/**
 * A compass drawn over the map: a rose turned so that its north points north (from the phone's
 * azimuth) and, while there is a target, a pointer towards it (from the bearing to the target).
 * Each comes in an accurate and an inaccurate look.
 */
public class CompassOverlay {
  private final Bitmap targetAccurate;
  private final Bitmap targetInaccurate;
  private final Bitmap compassAccurate;
  private final Bitmap compassInaccurate;
  private final Paint paint;
  // The key code of the compass (2070: centre on the own position).
  public final int id;
  // Where the target is; null when there is none.
  public Position target = null;
  /**
   * Top-left corner shared by the rose and the pointer; 0,0 until setPosition is called.
   */
  private int left, top;
  // Phone azimuth 0..359 and the sensor accuracy (SensorManager.SENSOR_STATUS_*).
  private int azimuth = 0;
  /**
   * Starting at medium accuracy makes the accurate rose show before the first reading.
   */
  private int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
  // True while the own position comes from GPS, so the bearing to the target can be trusted.
  private boolean fixAccurate = false;
  // Bearing to the target in degrees from north.
  private int heading = 0;

  public CompassOverlay(Bitmap targetAccurate, Bitmap targetInaccurate, Bitmap compassAccurate, Bitmap compassInaccurate, Paint paint, int id) {
    this.targetAccurate = targetAccurate;
    this.targetInaccurate = targetInaccurate;
    this.compassAccurate = compassAccurate;
    this.compassInaccurate = compassInaccurate;
    this.paint = paint;
    this.id = id;
  }

  /**
   * Top-left corner of the compass.
   */
  public void setPosition(int x, int y) {
    left = x;
    top = y;
  }

  public void setHeading(int bearing) {
    heading = bearing;
  }

  /**
   * Follows the selected track: its current point is the target, none without a track or point.
   */
  public void update(TrackBase track) {
    target = (track != null && track.current != null) ? new Position(track.current) : null;
  }

  /**
   * A new compass reading: the azimuth (0..359), the sensor accuracy, and whether the own
   * position is a GPS fix.
   */
  public void onTouch(int azimuth, int accuracy, boolean fixAccurate) {
    this.azimuth = azimuth;
    this.accuracy = accuracy;
    this.fixAccurate = fixAccurate;
  }

  public void draw(CanvasRenderer renderer) {
    Canvas canvas = renderer.canvas;
    // Medium and high sensor accuracy use the accurate rose; low, unreliable and no-contact use
    // the other.
    Bitmap rose = accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM ? compassAccurate : compassInaccurate;
    // Rotating by minus the azimuth keeps north fixed: with the phone facing 90 the rose turns 90
    // anticlockwise, putting its north to the left.
    drawRotated(canvas, rose, -azimuth);
    if (target != null) {
      // The pointer turns with the phone: bearing 90 with the phone facing 90 points straight up.
      drawRotated(canvas, fixAccurate ? targetAccurate : targetInaccurate, heading - azimuth);
    }
  }

  // Draws the bitmap at the compass corner, turned clockwise by angle degrees about its centre.
  private void drawRotated(Canvas canvas, Bitmap bitmap, int angle) {
    if (bitmap == null) {
      return;
    }
    // The pivot is the bitmap's centre, so bitmaps of different sizes turn about different points
    // while sharing the corner.
    float cx = left + bitmap.getWidth() / 2f;
    float cy = top + bitmap.getHeight() / 2f;
    // save and restore confine the rotation to this one bitmap, so the pointer's angle does not
    // stack on the rose's.
    canvas.save();
    canvas.rotate(angle, cx, cy);
    canvas.drawBitmap(bitmap, left, top, paint);
    canvas.restore();
  }
}
