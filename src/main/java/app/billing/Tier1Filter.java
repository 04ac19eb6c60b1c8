package app.billing;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names starting with "T1_" plus the prefix plus "_", so prefix "ab" matches "T1_ab_x".
 */
class Tier1Filter implements FilenameFilter {
    final FileCacheStore cache;
    final String tilePrefix;

    Tier1Filter(FileCacheStore cache, String prefix) {
        this.cache = cache;
        this.tilePrefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        // The directory test applies to the parent dir, not to the entry, so both files and
        // subdirectories can match.
        return dir.isDirectory() && name.startsWith("T1_" + tilePrefix + "_");
    }
}
