/*
 * Wraps an Android Bitmap decoded from a resource, a stream or a byte range, and reports its size.
 * The stream and byte factories turn a failed decode, where BitmapFactory gives null, into an
 * IOException, while the resource factory passes its result on unchecked.
 */
package app.gps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapHolder {
  public final Bitmap bitmap;
  
  private BitmapHolder(Bitmap bmp, double scale) {
    this.bitmap = bmp;
  }
  
  /**
   * Shares the other holder's Bitmap object, so both holders draw the same pixels.
   */
  public BitmapHolder(BitmapHolder other, int tag) {
    this.bitmap = other.bitmap;
  }
  
  public static BitmapHolder fromResource(Resources res, int id) {
    return new BitmapHolder(
      BitmapFactory.decodeResource(res, id, null),
      0);
  }
  
  public static BitmapHolder fromStream(InputStream is, double scale) throws IOException {
    Bitmap bmp = BitmapFactory.decodeStream(is, null, decodeOptions());
    if (bmp == null)
      throw new IOException();
    
    return new BitmapHolder(bmp, scale);
  }
  
  public static BitmapHolder fromBytes(byte[] data, int offset, int length, double scale) throws IOException {
    Bitmap bmp = BitmapFactory.decodeByteArray(data, offset, length, decodeOptions());
    if (bmp == null)
      throw new IOException();
    
    return new BitmapHolder(bmp, scale);
  }
  
  /**
   * A null options object makes BitmapFactory decode with its default settings.
   */
  private static BitmapFactory.Options decodeOptions() {
    return null;
  }
  
  public void release() {}
  
  public int getHeight() {
    return bitmap.getHeight();
  }
  
  public int getWidth() {
    return bitmap.getWidth();
  }
}
