/*
 * Implements the exchange with HttpURLConnection. Only send sets conn, so getHeader and openStream
 * need send first, and disconnect clears it. A form body is posted when the request has an encoded
 * query. The status is read at once, and a 202 reply with a known length is normalised.
 */
package app.gps;

import app.billing.BillingRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JavaHttpConnection extends HttpConnection {
  HttpURLConnection conn = null;
  
  @Override
  public String getHeader(String name) {
    return conn.getHeaderField(name);
  }
  
  @Override
  public void disconnect() {
    if (conn != null) {
      conn.disconnect();
    }
    conn = null;
  }
  
  @Override
  public void send(BillingRequest req, String url, boolean keepalive) throws IOException {
    String fullUrl = req.toUrl(url);
    conn = (HttpURLConnection) new URL(fullUrl).openConnection();
    // The request's soft timeout bounds connecting, and its hard timeout bounds each read, both in
    // milliseconds.
    conn.setConnectTimeout(req.softTimeout);
    conn.setReadTimeout(req.hardTimeout);
    conn.setRequestProperty("Connection", keepalive ? "keep-alive" : "close");
    // Bit 16 of the options asks the server not to compress the body.
    if ((req.options & 16) == 16) {
      conn.setRequestProperty("Accept-Encoding", "identity");
    }
    
    String body = req.getEncodedQuery();
    if (body != null) {
      // getBytes uses the platform default charset.
      byte[] payload = body.getBytes();
      conn.setDoOutput(true);
      // With a fixed length the body is streamed without being buffered first.
      conn.setFixedLengthStreamingMode(payload.length);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      conn.setRequestProperty("Content-Length", String.valueOf(payload.length));
      OutputStream os = conn.getOutputStream();
      os.write(payload);
      os.close();
    }
    
    // getResponseCode blocks until the response headers arrive.
    statusCode = conn.getResponseCode();
    statusMessage = conn.getResponseMessage();
    
    if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_ACCEPTED) {
      // The custom header takes precedence. A non-numeric value throws NumberFormatException out
      // of send. Other statuses keep the earlier contentLength.
      contentLength = conn.getHeaderField("X-OtaContentLength") != null
        ? Integer.parseInt(conn.getHeaderField("X-OtaContentLength"))
        : conn.getContentLength();
      
      // An accepted response with a known length is treated as OK
      if (statusCode == HttpURLConnection.HTTP_ACCEPTED && contentLength != -1) {
        // For example, 202 with length 512 becomes 200 "OK", while 202 with no length stays 202.
        statusCode = HttpURLConnection.HTTP_OK;
        statusMessage = "OK";
      }
    }
  }
  
  @Override
  public InputStream openStream() throws IOException {
    return conn.getInputStream();
  }
}
