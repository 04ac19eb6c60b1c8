/*
 * An abstract HTTP exchange for billing requests. send issues the request and fills statusCode,
 * statusMessage and contentLength, and openStream and getHeader then read the response. The
 * defaults 200, "OK" and -1 stand until send runs, and create ignores its mode.
 */
package app.gps;

import app.billing.BillingRequest;

import java.io.IOException;
import java.io.InputStream;

public abstract class HttpConnection {
  public int statusCode = 200;
  public String statusMessage = "OK";
  public int contentLength = -1;
  
  public static HttpConnection create(int mode) {
    return new JavaHttpConnection();
  }
  
  public abstract String getHeader(String name);
  public abstract void disconnect();
  public abstract void send(BillingRequest req, String url, boolean keepAlive) throws IOException;
  public abstract InputStream openStream() throws IOException;
}
