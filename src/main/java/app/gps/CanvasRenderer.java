/*
 * Draws markers with heading wedges, labels, lines, shapes and bitmaps onto whatever Canvas the
 * caller has assigned to the public canvas field. Sizes are multiplied by the scale given at
 * construction, and the LabelStyle objects made here carry the text and stroke paints. Icons and
 * wedge geometry come from the MarkerIcons config. The shared basePaint draws both bitmaps and
 * wedges, and the color drawMarker sets on it stays for later draws.
 */
package app.gps;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.util.DataUtils;

public class CanvasRenderer {
  /**
   * Colors are packed ARGB ints written as signed decimals.
   */
  public static final int[] PALETTE = new int[] {
    -1,
    -16755201, -4914945, -21760,
    -16733919, -16777216, -10461088,
    -16724788, -13312
  };
  
  private final Paint basePaint;
  private final MarkerIcons config;
  private final float scale;
  public Canvas canvas;
  
  public CanvasRenderer(float scale, MarkerIcons config) {
    this.scale = scale;
    this.basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.basePaint.setColor(-10066330);
    this.config = config;
  }
  
  /**
   * Base radius 20 times scale, truncated; for example, a scale of 1.5 gives 30.
   */
  public int getRadius() {
    return (int) (this.scale * 20.0f);
  }
  
  public LabelStyle newStyle(int sizeDelta, float strokeWidth, int fg, int bg, int align) {
    // sizeDelta is added to the base text size 20; e.g. 4 gives 24 before scaling.
    return new LabelStyle(sizeDelta + 20, strokeWidth, scale, fg, bg, align);
  }
  
  public LabelStyle newDefaultStyle(int fg, int bg, int align) {
    return new LabelStyle(20.0f, 3.0f, scale, fg, bg, align);
  }
  
  // Triangle pointing in the given direction: two base points at len, the tip further out
  public void drawWedge(int cx, int cy, int angle, int len, int step, int tip, Paint paint) {
    // A negative length falls back to the configured default wedge length.
    if (len < 0) {
      len = config.defaultWedgeLength;
    }
    // The tip lies tip + 3 beyond the base points; for example, len 10 and tip 5 put it at 18 from
    // the center.
    int tipLen = tip + len + 3;
    
    int tx = DataUtils.projectX(cx, angle, tipLen);
    int ty = DataUtils.projectY(cy, angle, tipLen);
    // Adding 360 before the modulo keeps the angle non-negative; for example, angle 5 with step 12
    // gives 353.
    int lx = DataUtils.projectX(
      cx,
      (360 + (angle - step)) % 360,
      len);
    int ly = DataUtils.projectY(
      cy,
      (360 + (angle - step)) % 360,
      len);
    
    // The modulo wraps past a full turn; for example, angle 355 with step 12 gives 7.
    int rx = DataUtils.projectX(
      cx,
      (angle + step + 360) % 360,
      len);
    int ry = DataUtils.projectY(
      cy,
      (angle + step + 360) % 360,
      len);
    
    // The path is left open, and the fill style of basePaint fills it as a closed triangle.
    Path p = new Path();
    p.moveTo(lx, ly);
    p.lineTo(tx, ty);
    p.lineTo(rx, ry);
    p.offset(0.0f, 0.0f);
    canvas.drawPath(p, paint);
  }
  
  public void drawLine(int x1, int y1, int x2, int y2, LabelStyle style) {
    canvas.drawLine(x1, y1, x2, y2, style.strokePaint);
  }
  
  public void drawMarker(int cx, int cy, int iconCode, int angle, String text, LabelStyle style) {
    // canvas must be assigned before any draw call. iconCode indexes both config.icons and
    // iconColors.
    canvas.drawBitmap(config.icons[iconCode],
      cx - config.iconHalfSize,
      cy - config.iconHalfSize,
      basePaint);
    
    // An angle outside 0..359, such as -1, draws the icon without a wedge. Step 12 spreads the
    // base points 12 degrees on each side of the heading.
    if (angle >= 0 && angle < 360) {
      basePaint.setColor(
        MarkerIcons.iconColors[iconCode]);
      drawWedge(cx, cy, angle, config.wedgeLength, 12, config.wedgeTip, basePaint);
    }
    
    if (text != null) {
      // Label goes on the side away from the heading
      int y = (angle > 60 && angle < 300)
        ? (cy - config.iconHalfSize)
        : (cy + config.iconHalfSize + style.getTextSize());
      drawText(text, cx, y, style);
    }
  }
  
  public void drawCircle(int cx, int cy, int r, LabelStyle style) {
    canvas.drawCircle(cx, cy, r, style.strokePaint);
  }
  
  /**
   * RectF takes left, top, right and bottom, so w and h are used as the destination's right and
   * bottom edges.
   */
  public void drawBitmap(BitmapHolder bitmap, int x, int y, int w, int h) {
    canvas.drawBitmap(bitmap.bitmap,
      null,
      new RectF(x, y, w, h),
      basePaint);
  }
  
  /**
   * The source and destination rectangles have the same size, so the region is copied without
   * scaling.
   */
  public void drawBitmapRegion(BitmapHolder bitmap, int dx, int dy, int sx, int sy, int sw, int sh) {
    canvas.drawBitmap(bitmap.bitmap,
      new Rect(sx, sy, sx + sw, sy + sh),
      new Rect(dx, dy, dx + sw, dy + sh),
      basePaint);
  }
  
  public void drawText(String text, int x, int y, LabelStyle style) {
    // The baseline is raised by a fixed 3 pixels that the scale does not change.
    canvas.drawText(text, x, y - 3, style.textPaint);
  }
  
  public float getScale() {
    return scale;
  }
  
  public LabelStyle newDashedStyle(int fg, int bg, int align) {
    LabelStyle s = new LabelStyle(20.0f, 3.0f, scale, fg, bg, align);
    // The dash pattern is 5 on and 10 off, starting 1 unit into the pattern.
    s.strokePaint.setPathEffect(new DashPathEffect(new float[] { 5.0f, 10.0f }, 1.0f));
    return s;
  }
  
  /**
   * Unlike drawBitmap, w and h here are a width and a height, converted to right and bottom.
   */
  public void drawRect(int x, int y, int w, int h, LabelStyle style) {
    canvas.drawRect(
      new Rect(x, y, x + w, y + h),
      style.strokePaint);
  }
  
  public void drawIcon(int cx, int cy, int iconCode) {
    canvas.drawBitmap(config.icons[iconCode],
      cx - config.iconHalfSize,
      cy - config.iconHalfSize,
      basePaint);
  }
}
