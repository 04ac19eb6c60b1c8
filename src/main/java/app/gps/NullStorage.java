/*
 * A storage backend that stores nothing. It reports itself unmounted with zero free space. Every
 * write fails, and every read or listing gives null, so callers treat storage as unavailable.
 */
package app.gps;

public class NullStorage extends StorageBackend {
  public static boolean isAvailable() {
    return false;
  }
  
  @Override
  public long getFreeSpace() { return 0; }
  public boolean exists(String dirName, String fileName) {
    return false;
  }
  
  public String[] listNames() {
    return null;
  }
  
  @Override
  public boolean isMounted() {
    return false;
  }
  
  @Override
  public boolean writeData(String dirName, String fileName, byte[] data) {
    return false;
  }
  
  @Override
  public byte[] readData(String dirName, String fileName, boolean lengthFromFile) {
    return null;
  }
}
