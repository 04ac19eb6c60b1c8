/*
 * Reports online only when the ConnectivityManager has an active network that is connected. No
 * active network counts as offline.
 */
package app.gps;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
  private final ConnectivityManager conn;
  
  public NetworkChecker(ConnectivityManager connMgr) {
    this.conn = connMgr;
  }
  
  public boolean isOnline() {
    NetworkInfo info = conn.getActiveNetworkInfo();
    return (info != null) && (info.isConnected());
  }
}
