package app.track;

import app.util.DataUtils;

public class QuotaSession
  extends TrackPoint
{
  private final int used;
  private final int limit;
  
  public static QuotaSession parse(String lat, String lon, int altitude, String used, String limit, String timeout, long timestamp)
  {
    if ((lat != null) && (lon != null))
    {
      if (used != null) {
        try
        {
          Position position = new Position(Float.parseFloat(lat), Float.parseFloat(lon), altitude);
          int used2 = DataUtils.parseIntOr(used, 10, 0);
          int limit2 = limit == null ? -1 : DataUtils.parseIntOr(limit, 10, -1);
          int timeout2 = limit == null ? -1 : DataUtils.parseIntOr(timeout, 10, -1);
          
          return new QuotaSession(position, true, used2, limit2, timeout2, timestamp);
        } catch (Exception ex) {
          // malformed values give no session
        }
      }
    }
    return null;
  }
  
  public QuotaSession(Position position, boolean fixed, int used2, int limit2, int timeout2, long timestamp)
  {
    super(position, fixed);
    
    this.used = used2;
    this.limit = limit2;
  }
  
  @Override
  public boolean isAccepted(int quota)
  {
    return (this.limit >= quota) || ((this.limit < 0) && (this.used >= quota));
  }
}
