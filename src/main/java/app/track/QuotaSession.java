/*
 * A track point carrying a used count and a limit, parsed from string coordinates and counters.
 * parse returns null when x, y or used is null, or when a coordinate is not a float. Counters that
 * cannot be parsed fall back to 0 for used and -1 for limit.
 */
package app.track;

import app.util.DataUtils;

public class QuotaSession
  extends TrackPoint
{
  private final int used;
  private final int limit;
  
  public static QuotaSession parse(String x, String y, int srid, String used, String limit, String timeout, long timestamp)
  {
    if ((x != null) && (y != null))
    {
      if (used != null) {
        try
        {
          Position position = new Position(Float.parseFloat(x), Float.parseFloat(y), srid);
          int usedValue = DataUtils.parseIntOr(used, 10, 0);
          int limitValue = limit == null ? -1 : DataUtils.parseIntOr(limit, 10, -1);
          int timeoutValue = limit == null ? -1 : DataUtils.parseIntOr(timeout, 10, -1);
          
          return new QuotaSession(position, true, usedValue, limitValue, timeoutValue, timestamp);
        } catch (Exception ex) {
          // malformed values give no session
        }
      }
    }
    return null;
  }
  
  public QuotaSession(Position position, boolean keepHistory, int used, int limit, int timeout, long timestamp)
  {
    super(position, keepHistory);
    
    this.used = used;
    this.limit = limit;
  }
  
  @Override
  public boolean isAccepted(int quota)
  {
    // A negative limit means no limit is known, so the used count decides. Example: with limit -1
    // and used 5, quota 5 is accepted but 6 is not, while limit 10 accepts any quota up to 10.
    return (this.limit >= quota) || ((this.limit < 0) && (this.used >= quota));
  }
}
