/*
 * Holds one account's details as immutable strings, plus the time they were read, built from a
 * query-style reply. fromString wraps the text in a QueryParser, moves to its first segment and
 * passes it to fromParsed. fromParsed builds an object only when the cmd parameter equals INFO;
 * the segment itself becomes the id and each absent parameter becomes an empty string. Any other
 * command, or null or empty input, yields null.
 */
package app.track;

import app.util.QueryParser;

public class AccountInfo
{
  public final String id;
  public final long time;
  public final String password;
  public final String level;
  public final String plan;
  public final String trial;
  public final String databases;
  public final String dbCredits;
  public final String gateway;
  public final String simDps;
  public final String simEus;
  
  /**
   * Every string is empty and time is zero; ServiceAccount starts with this object before real
   * details are set.
   */
  public AccountInfo() {
    this.id = "";
    this.time = 0;
    this.password = "";
    this.level = "";
    this.plan = "";
    this.trial = "";
    this.databases = "";
    this.dbCredits = "";
    this.gateway = "";
    this.simDps = "";
    this.simEus = "";
  }
  
  public AccountInfo(String id, long time, String password, String level, String plan, String trial,
  		String databases, String dbCredits, String gateway, String simDps, String simEus)
  {
    this.id = id;
    this.time = time;
    this.password = password;
    this.level = level;
    this.plan = plan;
    this.trial = trial;
    this.databases = databases;
    this.dbCredits = dbCredits;
    this.gateway = gateway;
    this.simDps = simDps;
    this.simEus = simEus;
  }
  
  public static AccountInfo fromParsed(long time, QueryParser in)
  {
    // A missing cmd defaults to NA, which fails the INFO test, so the method returns null.
    String command = in.getParamOrDefault("cmd", "NA");
    if (command.compareTo("INFO") == 0) {
      return new AccountInfo(in.getCurrentSegment(), time, 
        in.getParamOrDefault("pw", ""), 
        in.getParamOrDefault("lv", ""), 
        in.getParamOrDefault("pl", ""), 
        in.getParamOrDefault("tr", ""), 
        in.getParamOrDefault("dbs", ""), 
        in.getParamOrDefault("dbcrs", ""), 
        in.getParamOrDefault("gw", ""), 
        in.getParamOrDefault("simdps", ""), 
        in.getParamOrDefault("simeus", ""));
    }
    return null;
  }
  
  public static AccountInfo fromString(long time, String data)
  {
    AccountInfo result = null;
    if ((data != null) && (data.length() != 0))
    {
      QueryParser in = new QueryParser(data);
      if (in.nextSegment()) {
        result = fromParsed(time, in);
      }
    }
    return result;
  }
}
