/*
 * Abstract file storage with a mount check, a free-space query, and write and read by directory
 * and file name. Since isUnsupported always returns false, create always gives an ExternalCache
 * for the given root.
 */
package app.gps;

public abstract class StorageBackend {
  public abstract boolean isMounted();
  public abstract long getFreeSpace();
  public abstract boolean writeData(String dirName, String fileName, byte[] data);
  public abstract byte[] readData(String dirName, String fileName, boolean lengthFromFile);
  
  public static StorageBackend create(String root) {
    return (!isUnsupported(root))
      ? new ExternalCache(root)
      : new NullStorage();
  }
  
  public static boolean isUnsupported(String root) {
    return false;
  }
}
