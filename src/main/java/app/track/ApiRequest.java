/*
 * Base for requests to a remote service. Each command string is cmd=..., then the account's signed
 * query, then a fixed tail of language, product, service type, API and version parameters. The
 * tail is cached in commonParams and depends on the account, so setAccount rebuilds it whenever
 * the account changes.
 */
package app.track;

public abstract class ApiRequest
{
  public ServiceAccount account;
  public String productId;
  private String commonParams;
  public boolean active;
  protected String lastResponse = null;
  public final boolean spService;
  public final String apiBase;
  public final String name;
  public final int language;
  
  public ApiRequest(String productId, boolean spService, String apiBase, String name, int language)
  {
    this.productId = new String(productId);
    this.spService = spService;
    this.apiBase = new String(apiBase);
    this.name = new String(name);
    this.language = language;
    this.account = new ServiceAccount(productId, language, spService); 
    // This must run after account is assigned, because the version parameter comes from the
    // account's app name through urlFor.
    buildCommonParams();
  }
  
  private String buildQuery()
  {
    return this.account.buildSignedQuery() + this.commonParams;
  }
  
  private void buildCommonParams()
  {
    this.commonParams = ("&lng=" + String.valueOf(this.language) + "&pid=6" + this.productId + "&si=" + serviceType() + "&api=4&ver=" + urlFor(true));
  }
  
  public String buildCommand(String command)
  {
    return "cmd=" + command + buildQuery();
  }
  
  public String buildSyCommand(String command, int value)
  {
    // Example: buildSyCommand("X", 3) gives cmd=X, then the signed query, then the common tail,
    // then &sy=3.
    return buildCommand(command) + "&sy=" + String.valueOf(value);
  }
  
  public String urlFor(boolean basicVersion)
  {
    return this.apiBase + this.account.getAppName(basicVersion);
  }
  
  protected void setAccount(ServiceAccount account)
  {
    // A null account is ignored, so the previous account and its cached parameters stay in place.
    if (account == null) {
      return;
    }
    this.account = account;
    buildCommonParams();
  }
  
  protected void setInfo(AccountInfo info)
  {
    if (info == null) {
      return;
    }
    this.account.setInfo(info);
  }
  
  public String serviceType()
  {
    return this.spService ? "sp" : "up";
  }
  
  public String getName()
  {
    return this.name;
  }
}
