/*
 * An installed service account: its credentials, status, app name, country code and optional
 * issued key, with lookup tables keyed by country. parse turns an INSTALL reply into an account
 * after checking a hash of its fields, and buildSignedQuery then produces the authentication part
 * of every request. Every country-dependent answer goes through countryIndex, which maps a number
 * or a code prefix to a table index from 0 to 9, with 0 for unknown. Status 100 means active; any
 * other status marks a failed install.
 */
package app.track;

import app.util.DataUtils;
import app.util.QueryParser;

public class ServiceAccount
{
  public static String unknownCountryCode = "XXX";
  public static String finlandCode = "FIN";
  public static String swedenCode = "SWE";
  public static String norwayCode = "NOR";
  public static String estoniaCode = "EST";
  public static String franceCode = "FRA";
  public static String denmarkCode = "DNK";
  public static String spainCode = "ESP";
  public static String germanyCode = "GER";
  
  /**
   * Indexed by countryIndex. Index 4 is never returned by countryIndex and stays empty, like index
   * 0 for unknown.
   */
  private static final String[] dialPrefixes = { "", "358", "46", "47", "", "33", "372", "45", "34", "49" };
  
  /**
   * These defaults replace the country tables whenever the lite variant is asked for. The three
   * default arrays line up by position.
   */
  private static final String[] defaultOperatorNames = { "-------", "Ultracom" };
  private static final String[] defaultApns = { "", "internet.telia.iot" };

  private static final String[] defaultOperatorCodes = { "x", "uc" };
  /**
   * Rows are indexed by countryIndex, and each row's entries line up with the same positions in
   * apnNames and operatorCodes. Rows 0, 4, 8 and 9 are empty, so those countries get no operator
   * choices.
   */
  private static final String[][] operatorNames = {
  	{ },
  	{ "-------", "Telia", "Saunalahti", "Elisa", "Dna" },
  	{ "-------", "Telia", "Telenor", "Comviq", "Tre" },
  	{ "-------", "Telenor", "Netcom" },
  	{ },
  	{ "-------", "Orange", "SFR", "Bouygtel", "Coriolis", "Saint Hubert Mobile" },
  	{ "-------", "Elisa", "EMT", "Tele2" },
  	{ "-------", "3", "TDC", "Telia", "Telenor" },
  	{ },
  	{ }
  };
  private static final String[][] apnNames = {
  	{ },
  	{ "", "internet", "internet.saunalahti", "internet", "internet" },
  	{ "", "online.telia.se", "services.telenor.se", "internet.tele2.se", "data.tre.se" },
  	{ "", "internet", "internet.netcom.no" },
  	{ },
  	{ "", "orange", "websfr", "b2bouygtel.com", "internetcoriolis", "internetcoriolis" },
  	{ "", "internet.elisa.ee", "internet.emt.ee", "internet.tele2.ee" },
  	{ "", "data.tre.dk", "internet", "www.internet.mtelia.dk", "internet" },
  	{ },
  	{ }
  };
  private static final String[][] operatorCodes = {
  	{ },
  	{ "x", "fiso", "fisl", "fiel", "fidn" },
  	{ "x", "sete", "seco", "setn", "se3" },
  	{ "x", "notn", "nonc" },
  	{ },
  	{ "x", "fror", "frsf", "frbo", "frco", "frhu" },
  	{ "x", "eeel", "eeem", "eet2" },
  	{ "x", "dk3", "dktd", "dkte", "dktn" },
  	{ },
  	{ }
  };
  /**
   * Bumped on every signed query and added to its timestamp, so two queries in the same
   * millisecond still differ.
   */
  private volatile int requestCounter = 0;
  public final String sessionId;
  public int status;
  public final String password;
  public final String login;
  public final String appName;
  public final String countryCode;
  public final int dbCode;
  protected final long expiresAt;
  protected final long timestamp;
  
  /**
   * Null when the install reply carried no key; it decides which signature buildSignedQuery sends.
   */
  private final String key;
  /**
   * Starts as an empty AccountInfo and is replaced through setInfo, which ApiRequest calls.
   */
  public AccountInfo info;
  private final String authQuery;
  
  /**
   * Builds the account for a failed install. Only the status comes from the reply; every other
   * field gets a fixed value, and there is no key.
   */
  private ServiceAccount(int status)
  {
    this("", status, "X", "X", "X", "1", 510, 0, 1377993600866L, null);
  }
  
  public ServiceAccount(String sessionId, int status, String password, String login, String appName, String countryCode,
  		int dbCode, long timestamp, long expiresAt, String key)
  {
    this.sessionId = sessionId;
    this.status = status;
    this.password = password;
    this.login = login;
    this.appName = appName;
    this.countryCode = countryCode;
    this.dbCode = dbCode;
    this.expiresAt = expiresAt;
    this.timestamp = timestamp;
    this.key = key;
    this.info = new AccountInfo();
    
    // Built once because the credentials are final; buildSignedQuery starts every query with it.
    this.authQuery = ("&login=" + this.login + "&pw=" + this.password + "&co=" + this.countryCode);
    
    isStatusOk();
  }
  
  public ServiceAccount(String login, int countryCode, boolean testMode)
  {
    // Starts with status 0, so the account counts as inactive, and uses the login as both login
    // and password. The country code is "2" in test mode and "1" otherwise, which countryIndex
    // maps to indexes 2 and 1.
    this("", 0, login, login, "LITEPP", testMode ? "2" : "1", 510, System.currentTimeMillis(), 1377993600866L, null);
  }
  
  public static ServiceAccount parseInstall(QueryParser in)
  {
    ServiceAccount result = null;
    String command = in.getParamOrDefault("cmd", "NA");
    if (command.compareTo("INSTALL") == 0)
    {
      // A missing err defaults to 100, which is treated as success.
      int status = in.getInt("err", 100);
      if (status == 100)
      {
      	long secretCode = in.getLong("ch", 123);
      	String expiration = in.getParamOrDefault("ex", "0");
      	String timestamp = in.getParamOrDefault("ts", "123");
      	String password = in.getParamOrDefault("pw", "X");
      	String login = in.getParamOrDefault("login", "X");
      	String appName = in.getParamOrDefault("app", "X");
      	String countryCode = in.getParamOrDefault("co", "1");
      	int dbCode = MapSettings.validDbCode(in.getInt("db", 510));
      	String key = (in.getParamOrDefault("key", null));
        // the reply is accepted only when its check code matches the hash of its fields
        if (secretCode == DataUtils.hashString(login + timestamp + expiration + appName))
        {
          // Timestamp and expiration must be numeric here; otherwise Long.parseLong throws
          // NumberFormatException out of parse. expiresAt is now plus ex seconds, so ex 3600
          // expires one hour after parsing.
          long timestamp1 = Long.parseLong(timestamp);
          long expiresAt = System.currentTimeMillis() + Long.parseLong(expiration) * 1000L;
          result = new ServiceAccount(in.getCurrentSegment(), status, password, login, appName, countryCode, dbCode,
          		timestamp1, expiresAt, key);
        }
      }
      else
      {
        // Any other err value yields an account carrying only that status, which isStatusOk
        // reports as not ok.
        result = new ServiceAccount(status);
      }
    }
    // Null when the command is not INSTALL or when the check code does not match.
    return result;
  }
  
  public static ServiceAccount parse(String data)
  {
    ServiceAccount result = null;
    // Null or empty text, or text with no first segment, gives null.
    if ((data != null) && (data.length() != 0))
    {
      QueryParser in = new QueryParser(data);
      if (in.nextSegment()) {
        result = parseInstall(in);
      }
    }
    return result;
  }
  
  public static String countryNameForCode(int code)
  {
    switch (code)
    {
      case 0: 
      // Index 4 and any unknown index share this default.
      default: 
        return unknownCountryCode;
      case 1: 
        return finlandCode;
      case 2: 
        return swedenCode;
      case 3: 
        return norwayCode;
      case 5: 
        return franceCode;
      case 6: 
        return estoniaCode;
      case 7: 
        return denmarkCode;
      case 8: 
        return spainCode;
      case 9: 
        return germanyCode;
    }
  }
  
  public static String normalizeNumber(String callingCode, String number)
  {
    // Keeps only digits, and a leading 0 is replaced by the calling code when one is given.
    // Example: code 358 and number "040 123" give 35840123.
    StringBuffer result = new StringBuffer(15);
    int length = number.length();
    int i = 0;
    if ((length > 0) && (number.charAt(0) == '0') && (callingCode != null) && (callingCode.length() > 0))
    {
      result.append(callingCode);
      i = 1;
    }
    while (i < length)
    {
      if (Character.isDigit(number.charAt(i))) {
        result.append(number.charAt(i));
      }
      i++;
    }
    return result.toString();
  }
  
  public static String callingCodeOf(String countryCode)
  {
    int code = countryIndex(countryCode);
    
    return code < dialPrefixes.length ? dialPrefixes[code] : "";
  }
  
  public static String supportNumberOf(String countryCode)
  {
    int code = countryIndex(countryCode);
    
    // Index 2 gets one number and every other country, unknown included, gets the other.
    return code == 2 ? "46700000000" : "358400000000";
  }
  
  public static int networkCodeOf(String countryCode)
  {
    // Matches only the three-letter codes, unlike countryIndex. A code that matches none,
    // including GER, or a null code gives 510.
    int result = 510;
    if (countryCode == null) {
      return result;
    }
    if (countryCode.startsWith(finlandCode)) {
      result = 110;
    } else if (countryCode.startsWith(swedenCode)) {
      result = 270;
    } else if (countryCode.startsWith(norwayCode)) {
      result = 600;
    } else if (countryCode.startsWith(estoniaCode)) {
      result = 700;
    } else if (countryCode.startsWith(franceCode)) {
      result = 400;
    } else if (countryCode.startsWith(denmarkCode)) {
      result = 800;
    } else if (countryCode.startsWith(spainCode)) {
      result = 910;
    }
    return result;
  }
  
  public static String countryNameOf(String countryCode)
  {
    return countryNameForCode(countryIndex(countryCode));
  }
  
  // maps a country number or code prefix to the index of the lookup tables, 0 if unknown
  private static int countryIndex(String countryCode)
  {
    int result = 0;
    if (countryCode == null) {
      return result;
    }
    // Upper-casing makes the prefixes case-insensitive. Each test accepts the table number as an
    // exact string or one of several prefixes, and the first match wins. This order matters for
    // overlapping prefixes: EST returns 6 before the ES test for 8 is reached, and an unmatched
    // code gives 0.
    String code = countryCode.toUpperCase();
    if ((code.compareTo("1") != 0) && (!code.startsWith("FI"))) {
      if ((code.compareTo("2") != 0) && 
        (!code.startsWith("SV")) && (!code.startsWith("SW")) && (!code.startsWith("SE"))) {
        if ((code.compareTo("3") != 0) && (!code.startsWith("NB")) && (!code.startsWith("NO"))) {
          if ((code.compareTo("5") != 0) && (!code.startsWith("FR")) && (!code.startsWith("FRA"))) {
            if ((code.compareTo("6") != 0) && (!code.startsWith("EE")) && (!code.startsWith("EST"))) {
              if ((code.compareTo("7") != 0) && (!code.startsWith("DK")) && (!code.startsWith("DNK"))) {
                if ((code.compareTo("8") != 0) && (!code.startsWith("ES")) && (!code.startsWith("ESP"))) {
                  if ((code.compareTo("9") != 0) && (!code.startsWith("GER")) && (!code.startsWith("DE")) && (!code.startsWith("DEU"))) {
                      return result;
                    }
                  else {
                    return 9;
                  }
                } else {
                  return 8;
                }
              } else {
                return 7;
              }
            } else {
              return 6;
            }
          } else {
            return 5;
          }
        } else {
          return 3;
        }
      } else {
        return 2;
      }
    } else {
      return 1;
    }
  }
  
  public String getAppName(boolean lite)
  {
    // The lite app name is swapped for the operator label only when the non-lite name is asked
    // for; every other app name comes back unchanged.
    if ((!lite) && (this.appName.compareTo("LITEPP") == 0)) {
      return operatorLabel();
    }
    return this.appName;
  }
  
  // every licence the server issues other than the LITE+ one ("LITEPP") is a full licence
  public boolean isFullLicense()
  {
    return this.appName.compareTo("LITEPP") != 0;
  }
  
  public void setInfo(AccountInfo info)
  {
    this.info = info;
  }
  
  public boolean isActiveAccount()
  {
    return isActive();
  }
  
  public boolean isStatusOk()
  {
    return this.status == 100;
  }
  
  public String[] operatorCodesFor(boolean lite)
  {
    if (lite) { 
      return defaultOperatorCodes;
    }
    int code = countryIndex(this.countryCode);
    
    // Unknown countries get row 0, which is empty, so callers receive an empty array.
    return code < operatorCodes.length ? operatorCodes[code] : new String[0];
  }
  
  // signs with the issued key when there is one, else with the login credentials
  public String buildSignedQuery()
  {
    // The counter wraps after a million, so the offset added to the timestamp stays bounded.
    if (++this.requestCounter > 1000000) {
      this.requestCounter = 0;
    }
    // The timestamp is the clock plus the counter, not a plain time value.
    String timestamp = String.valueOf(System.currentTimeMillis() + this.requestCounter);
    // ch1 hashes the timestamp, password, login and a constant, while ch2 hashes the timestamp,
    // key and the same constant. Both use the timestamp that is sent as ts.
    return this.authQuery + "&ts=" + timestamp +
           (this.key == null ? 
           		"&ch1=" + DataUtils.md5Hex(timestamp + this.password + this.login + "SECRET_SALT_PLACEHOLDER") :
           		"&ch2=" + DataUtils.md5Hex(timestamp + this.key + "SECRET_SALT_PLACEHOLDER"));
  }
  
  public String internationalNumber(String number)
  {
    if ((number != null) && (number.startsWith("00"))) {
      // A 00 prefix becomes +, which normalizeNumber drops as a non-digit without adding the
      // calling code. So 0046701 becomes 46701, while a number with a single leading 0 gets the
      // calling code.
      number = '+' + number.substring(2);
    }

    return normalizeNumber(callingCode(), number);
  }
  
  public String[] operatorNamesFor(boolean lite)
  {
    if (lite) {
      return defaultOperatorNames;
    }
    int code = countryIndex(this.countryCode);
    
    return code < operatorNames.length ? operatorNames[code] : new String[0];
  }
  
  public int loginCheckDigit()
  {
    if ((this.login != null) && (this.login.length() > 0))
    {
      // Uses the last character of the login: login ab7 gives 7, and an empty login or a non-digit
      // last character gives 0.
      char checkDigit = this.login.charAt(this.login.length() - 1);
      if (Character.isDigit(checkDigit)) {
        return Character.digit(checkDigit, 10);
      }
    }
    return 0;
  }
  
  public String[] apnNamesFor(boolean lite)
  {
    if (lite) {
      return defaultApns;
    }
    int code = countryIndex(this.countryCode);
    
    return code < apnNames.length ? apnNames[code] : new String[0];
  }
  
  public String operatorLabel()
  {
    // Index 2 gets one fixed label and every other country the other.
    return countryIndex(this.countryCode) == 2 ? "KOMPIS" : "MAASTO";
  }
  
  public String callingCode()
  {
    int code = countryIndex(this.countryCode);
    
    return code < dialPrefixes.length ? dialPrefixes[code] : "";
  }
  
  public String withPlus(String countryCode)
  {
    // Null, or a value shorter than seven characters, is replaced by this account's calling code.
    // Example: for an account at index 1, withPlus("46") gives +358.
    if ((countryCode == null) || (countryCode.length() < 7)) {
      countryCode = callingCode();
    }
    return '+' + countryCode;
  }
  
  public TrackedDevice demoSubscription()
  {
    // Only indexes 1 and 2 have a demo device; every other country gets null.
    switch (countryIndex(this.countryCode))
    {
    case 1: 
      return new TrackedDevice(
      		0, 
      		"358400100100",
      		"Demo",
      		"0000",
      		true,
      		5,
      		1,
      		100,
      		3,
      		3,
      		"D",
      		null);
    case 2: 
      return new TrackedDevice(
      		0, 
      		"46701234567",
      		"Demo",
      		"0000",
      		true,
      		5,
      		1,
      		100,
      		3,
      		3,
      		"D",
      		null);
    }
    return null;
  }
  
  public boolean endsWithTimestamp(String mask)
  {
    // True only for an active account whose timestamp digits end with a mask of at least five
    // characters.
    return (mask != null) && (this.status == 100) && 
      (mask.length() > 4) && (String.valueOf(this.timestamp).endsWith(mask));
  }
  
  public String apiUrl()
  {
    return "https://www.api.example/up/orderAPI.aspx";
  }
  
  public String supportNumber()
  {
    return supportNumberOf(this.countryCode);
  }
  
  public String countryName()
  {
    return countryNameForCode(countryIndex(this.countryCode));
  }
  
  public boolean isFinlandActive()
  {
    return (countryIndex(this.countryCode) == 1) && (isActivated());
  }
  
  public boolean hasLicense()
  {
    return isActivated();
  }
  
  public boolean isFinlandOrSwedenActive()
  {
    int code = countryIndex(this.countryCode);
    return ((code == 1) || (code == 2)) && (isActivated());
  }
  
  public boolean isActive()
  {
    return isActivated();
  }
  
  public boolean isTestAccount()
  {
    // True when the password followed by a semicolon occurs in a fixed semicolon-separated list.
    return "TEST_PW_1;TEST_PW_2;TEST_PW_3;".contains(password + ";");
  }

  /**
   * isActive, hasLicense, isLicensed, isActiveAccount, isFullyActive and the country checks all
   * come down to this test for status 100.
   */
  public boolean isActivated()
  {
    return this.status == 100;
  }
  
  public boolean isLicensed()
  {
    return hasLicense();
  }
  
  public boolean isFullyActive()
  {
    return (isActivated()) && (isActive());
  }
}
