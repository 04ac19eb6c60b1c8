/*
 * Keeps files under a TALLERO4 folder on external storage. writeParts writes a 4-byte length
 * header before the payload, and readData reads either that header's length or the whole file.
 * Deletion walks the tree, sparing protected names at the top level, and reports a count or -1.
 * Failures give false or null rather than exceptions.
 */
package app.gps;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

public class ExternalCache extends StorageBackend {
  private final String root;
  private boolean dirReady = false;
  
  public ExternalCache(String root) {
    // A null or empty root uses the external storage path, or "/sdcard" if getting that path
    // throws.
    if (root == null || root.length() == 0) {
      try {
        root = Environment.getExternalStorageDirectory().getPath();
      } catch (Exception e) {
        root = "/sdcard";
      }
    }
    // The root always ends in a slash, so resolvePath and writeParts append names directly.
    this.root = root + "/TALLERO4/";
  }
  
  /**
   * Returns null when a directory cannot be listed. Success stays true only if every entry met was
   * deleted. A plain file passed at depth 0 skips the loop and is deleted itself, with a count of
   * 1.
   */
  private DeleteResult deleteRecursive(File dir, FilenameFilter filter, boolean recursive, int depth) {
    DeleteResult res = new DeleteResult();
    
    if (dir.isDirectory()) {
      File[] children = dir.listFiles();
      // A folder that cannot be listed gives null: -1 from deleteMatching, a plain delete of it
      // in the recursion.
      if (children == null) {
        return null;
      }
      for (File child : children) {
        // Protected entries are only spared at the top level
        String fileName = child.getName();
        boolean doDelete = !(depth == 0 && isProtectedName(fileName)) &&
          (filter == null || filter.accept(child, fileName));
        
        // A non-recursive pass never deletes a subfolder, and so marks the result as failed.
        if (doDelete && child.isDirectory()) {
          if (!recursive) {
            doDelete = false;
          }
          else {
            DeleteResult nested = deleteRecursive(child, filter, recursive, depth + 1);
            if (nested != null) {
              res.merge(nested);
              // A subfolder is removed only if everything inside it went.
              doDelete = nested.success;
            }
            else {
              doDelete = true;
            }
          }
        }
        
        if (doDelete) {
          child.delete();
          res.count++;
        }
        else {
          // Any entry that is spared blocks deleting the folder above it, up to the top directory.
          res.success = false;
        }
      }
    }
    
    // The directory passed in goes too when nothing inside was spared; a nested folder is
    // deleted and counted by its parent, after its protection and filter checks.
    if (res.success && depth == 0) {
      dir.delete();
      res.count++;
    }
    
    return res;
  }
  
  public static boolean isProtectedName(String fileName) {
    // Substring match, case-sensitive, anywhere in the name; for example, "OldPrefs.bak" is
    // protected.
    return fileName.contains("Devices")
    || fileName.contains("Landmarks")
    || fileName.contains("Prefs")
    || fileName.contains("Drawings");
  }
  
  private boolean ensureDirectory(String path) {
    try {
      File f = new File(path);
      // Returns true for any existing path, even one that is a plain file.
      if (f.exists()) {
        return true;
      }
      else {
        return f.mkdirs();
      }
    }
    catch (SecurityException e) {
      return false;
    }
  }
  
  public int deleteMatching(File root, FilenameFilter filter, boolean recursive) {
    DeleteResult result = deleteRecursive(root, filter, recursive, 0);
    // -1 means the top directory could not be listed. Otherwise the result counts files and
    // folders removed.
    return (result != null)
      ? result.count
      : -1;
  }
  
  @Override
  public long getFreeSpace() {
    File f = new File(getRoot());
    return f.getFreeSpace();
  }
  
  public String resolvePath(String dirName, String fileName) {
    // (char) 47 is '/'. For example, ("maps", "a.bin") gives root + "maps/a.bin", and both null
    // gives the root itself.
    return (dirName == null && fileName == null) ?
      root : (dirName == null) ?
      root + fileName : (fileName == null) ?
      root + dirName : root + dirName + ("" + ((char) 47)) + fileName;
  }
  
  @Override
  public boolean writeData(String dirName, String fileName, byte[] data) {
    return writeParts(dirName, fileName, data, null);
  }
  
  public boolean writeParts(String dirName, String fileName, byte[] first, byte[] second) {
    // Root creation is cached only once it succeeds, so a failure is retried on the next call.
    if ((dirReady ? true : (dirReady = ensureDirectory(root))) == false)
      return false;
    
    String dir;
    boolean ok;
    if (dirName != null) {
      dir = root + dirName + ((char) 47);
      ok = ensureDirectory(dir);
    }
    else {
      dir = root;
      ok = true;
    }
    
    if (ok) {
      FileOutputStream fos = null;
      DataOutputStream dos = null;
      
      try {
        fos = new FileOutputStream(
          new File(dir + fileName));
        
        // Total payload length precedes the data
        dos = new DataOutputStream(fos);
        // The header holds the total length; for example, parts of 10 and 6 bytes write 16, then
        // 16 bytes. Both null writes only a zero header.
        dos.writeInt(
          (first != null ? first.length : 0) +
          (second != null ? second.length : 0));
        if(first != null) dos.write(first);
        if(second != null) dos.write(second);
        // The finally block still closes the streams, and errors while closing are ignored, so
        // true stands.
        return true;
        
      }
      catch (SecurityException e) {}
      catch (Exception e) {}
      finally {
        try {
          if(dos != null)
            dos.close();
          if(fos != null)
            fos.close();
        }
        catch (Exception e)
        {}
      }
      
      return false;
    }
    else {
      return false;
    }
  }
  
  @Override
  public byte[] readData(String dirName, String fileName, boolean lengthFromFile) {
    DataInputStream dis = null;
    FileInputStream fis = null;
    byte[] data = null;
    
    try {
      File f = new File(resolvePath(dirName, fileName));
      if (!f.exists()) {
        return data;
      }
      
      // Finding an existing file marks the root as ready, so later writes skip creating it.
      dirReady = true;
      fis = new FileInputStream(f);
      dis = new DataInputStream(fis);
      
      // Either the whole file, or the length stored in its header
      int length = (lengthFromFile) ?
        (int) f.length() : dis.readInt();
      
      // A negative or too large length throws, and the catch blocks below turn that into a null
      // return.
      data = new byte[length];
      dis.read(data, 0, length);
      return data;
    }
    catch (SecurityException e) {}
    catch (OutOfMemoryError e) {}
    catch (Exception e) {}
    finally {
      try {
        if (dis != null)
          dis.close();
        if (fis != null)
          fis.close();
      }
      catch (Exception e) {}
    }
    
    return data;
  }
  
  public File[] listFilesIn(String dirName, FilenameFilter filter) {
    File dir = new File(resolvePath(dirName, null));
    // A missing folder gives null; listFiles can also give null when listing fails.
    if (!dir.exists()) {
      return null;
    }
    else {
      return dir.listFiles(filter);
    }
  }
  
  @Override
  public boolean isMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  
  public String getRoot() {
    return root;
  }
}
