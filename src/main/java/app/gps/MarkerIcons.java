/*
 * Loads every map icon once from resources into two bitmap sets, a marker-sized one and a larger
 * one, and derives the marker and heading-wedge dimensions from the screen density. The
 * constructor also replaces the static colour and resource-id tables, so the static lookups
 * toIconIndex and getIcon answer from the most recently built instance and return the fallback
 * until one has been built.
 */
package app.gps;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.tallero.main.R;

/**
 * The loaded icon set and the marker metrics CanvasRenderer draws with. An icon code (a device's,
 * landmark's or the own position's icon) indexes icons, bitmaps and iconColors alike, and is the
 * position in the icon galleries.
 *
 * The icons are the drawables listed in R.array.map_icons; R.array.map_icon_colors gives each one's
 * colour, used for its heading wedge and as the track colour when a track has none (-1).
 */
public class MarkerIcons {
  /**
   * Packed ARGB colour per icon code. Empty until the set is loaded.
   */
  public static int[] iconColors = new int[0];

  // Drawable resource ids per icon code, for views that take a resource (drawer items).
  private static int[] iconIds = new int[0];

  /**
   * Map markers, scaled to the marker size.
   */
  public final Bitmap[] icons;

  /**
   * The same icons at their own size, for galleries and lists.
   */
  public final Bitmap[] bitmaps;

  public final int iconHalfSize;
  // Distance from the marker centre to the wedge base, and how far the wedge tip reaches beyond it.
  public final int wedgeLength;
  public final int wedgeTip;
  // Wedge base distance when the caller passes a negative length (the direction pointer).
  public final int defaultWedgeLength;

  public MarkerIcons(Resources res) {
    float density = res.getDisplayMetrics().density;
    // Markers are 24 dp square, e.g. 36 px at density 1.5.
    int markerSize = Math.max(2, Math.round(24 * density));
    // With 36 px markers: half size 18, wedge base 18 px from the centre, tip 9 px beyond it,
    // default wedge length 36; the floor of 2 keeps the half size at least 1.
    iconHalfSize = markerSize / 2;
    wedgeLength = iconHalfSize;
    wedgeTip = iconHalfSize / 2;
    defaultWedgeLength = markerSize;

    TypedArray list = res.obtainTypedArray(R.array.map_icons);
    int[] colors = res.getIntArray(R.array.map_icon_colors);
    int n = list.length();
    int[] ids = new int[n];
    int[] argb = new int[n];
    icons = new Bitmap[n];
    bitmaps = new Bitmap[n];
    for (int i = 0; i < n; i++) {
      ids[i] = list.getResourceId(i, 0);
      // An icon without a listed colour is drawn black.
      argb[i] = i < colors.length ? colors[i] : 0xff000000;
      // The larger bitmap uses the drawable's own size and falls back to twice the marker size
      // only for drawables without one; the marker is always scaled to markerSize square, whatever
      // the source's aspect.
      bitmaps[i] = render(res.getDrawable(ids[i]), markerSize * 2);
      icons[i] = Bitmap.createScaledBitmap(bitmaps[i], markerSize, markerSize, true);
    }
    // The TypedArray is recycled only after every resource id has been read from it.
    list.recycle();
    // The static tables are swapped in only after all icons have loaded, so an exception while
    // loading leaves the previous tables in place.
    iconIds = ids;
    iconColors = argb;
  }

  // Draws any drawable (bitmap or vector) into a bitmap of its own size, or size px square when it
  // has none.
  private static Bitmap render(Drawable d, int size) {
    int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : size;
    int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : size;
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    d.setBounds(0, 0, w, h);
    d.draw(new Canvas(b));
    return b;
  }

  /**
   * The gallery position of an icon code: the code itself when it names a loaded icon, else
   * fallback. E.g. a new landmark's icon -1 with fallback 20 gives 20.
   */
  public static int toIconIndex(int iconCode, int fallback) {
    // The loaded count is taken from iconColors, which is empty before any MarkerIcons is built,
    // so until then every code gets the fallback.
    if (iconCode >= 0 && iconCode < iconColors.length) {
      return iconCode;
    }
    return fallback;
  }

  /**
   * The drawable resource id of an icon code (fallback code as in toIconIndex), or 0 (none) when
   * neither names a loaded icon.
   */
  public static int getIcon(int iconCode, int fallback) {
    int i = toIconIndex(iconCode, fallback);
    // The fallback itself is range-checked too, e.g. code -1 with fallback 99 in a 30-icon set
    // gives 0.
    return (i >= 0 && i < iconIds.length) ? iconIds[i] : 0;
  }
}
