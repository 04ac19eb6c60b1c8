/*
 * Holds a matching text paint and stroke paint for labels and shapes, with the text size and
 * stroke width multiplied by the scale. Alignment comes from flag bits, and colors can be changed
 * after construction.
 */
package app.gps;

import android.graphics.Paint;
import android.graphics.Typeface;

public class LabelStyle {
  public final Paint textPaint;
  public final Paint strokePaint;
  
  protected LabelStyle(float textSize, float strokeWidth, float scale, int textColor, int strokeColor, int flags) {
    this.textPaint = new Paint();
    this.textPaint.setTypeface(Typeface.DEFAULT);
    this.textPaint.setTextSize(textSize * scale);
    this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    this.textPaint.setAntiAlias(true);
    this.textPaint.setSubpixelText(true);
    // Bit 2 gives LEFT and bit 4 gives RIGHT, with bit 2 winning when both are set; for example,
    // flags 6 gives LEFT, and 0 gives CENTER.
    this.textPaint.setTextAlign((flags & 2) == 2
      ? Paint.Align.LEFT
      : (flags & 4) == 4 ? Paint.Align.RIGHT
      : Paint.Align.CENTER);
    this.textPaint.setColor(textColor);
    
    // A copy of the text paint (typeface, size, alignment, anti-aliasing); the stroke color comes
    // from setColor below.
    this.strokePaint = new Paint(this.textPaint);
    this.strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    this.strokePaint.setStrokeWidth(strokeWidth * scale);
    this.strokePaint.setColor(strokeColor);
  }
  
  public int getTextSize() {
    // Truncates the scaled size; for example, 22 at scale 1.25 gives 27.5, which becomes 27.
    return (int) textPaint.getTextSize();
  }
  
  public void setStrokeColor(int color) {
    strokePaint.setColor(color);
  }
  
  public void setTextColor(int color) {
    textPaint.setColor(color);
  }
}
