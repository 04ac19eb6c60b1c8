/*
 * Wraps a NinePatchDrawable loaded from a resource. The cast throws ClassCastException if the
 * resource is another kind of drawable. Bounds are given as position and size.
 */
package app.gps;

import android.content.res.Resources;
import android.graphics.drawable.NinePatchDrawable;

public class NinePatchSprite {
  final NinePatchDrawable drawable;
  
  private NinePatchSprite(NinePatchDrawable nd) {
    this.drawable = nd;
  }
  
  public static NinePatchSprite fromResource(Resources res, int id) {
    return new NinePatchSprite((NinePatchDrawable) res.getDrawable(id));
  }
  
  public void setBounds(int left, int top, int width, int height) {
    // Converts size to edges; for example, left 10 and width 50 give a right edge of 60.
    drawable.setBounds(
      left,
      top,
      width + left,
      height + top);
  }
}
