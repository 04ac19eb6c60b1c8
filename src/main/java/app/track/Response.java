/*
 * A timestamped response with text, a label, a suffix, a mode and an enabled flag. create returns
 * null for null or empty text, label or suffix, so every instance it makes has non-empty fields.
 * The copy constructor stamps the copy with the current time, marks it fresh and drops the suffix.
 */
package app.track;

import app.util.DataUtils;

public class Response
{
  public final boolean fresh;
  private final long timestamp;
  public final String text;
  public final String label;
  public final String suffix;
  public final int mode;
  public final boolean enabled;
  
  public Response(Response other)
  {
    this.fresh = true;
    this.timestamp = System.currentTimeMillis();
    this.text = new String(other.text);
    this.label = new String(other.label);
    this.suffix = "";
    this.mode = other.mode;
    this.enabled = other.enabled;
  }
  
  public Response(boolean fresh, long timestamp, String text, String label, String suffix, int mode, boolean enabled)
  { 
    this.fresh = fresh;
    this.timestamp = timestamp;
    this.text = new String(text);
    this.label = new String(label);
    this.suffix = new String(suffix);
    this.mode = mode;
    this.enabled = enabled;
  }
  
  public static Response create(String text, String label, String suffix, int mode, boolean enabled)
  {
    return (text == null) || (label == null) || (suffix == null) ||
      (text.length() == 0) || (suffix.length() == 0) || (label.length() == 0) ? null : 
      new Response(true, System.currentTimeMillis(), text, label, suffix, mode, enabled);
  }
  
  public String withSuffix(String prefix)
  {
    // Only mode 1 prepends the prefix; any other mode, or a null prefix, gives the bare suffix.
    return this.mode != 1 ? this.suffix : 
      prefix == null ? this.suffix : prefix + this.suffix;
  }
  
  public String describe(String unit)
  {
    // Age is measured from timestamp to the moment of the call, so the same object describes
    // itself differently on each call.
    return this.label + ' ' + DataUtils.formatDuration(System.currentTimeMillis() - this.timestamp, unit);
  }
}
