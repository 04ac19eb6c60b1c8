/*
 * Accepts plain files whose names start with "T0_"; directories are rejected.
 */
package app.billing;

import java.io.File;
import java.io.FilenameFilter;

class Tier0Filter implements FilenameFilter {
    final FileCacheStore cache;

    Tier0Filter(FileCacheStore cache) {
        this.cache = cache;
    }

    @Override
    public boolean accept(File dir, String name) {
        return !new File(dir, name).isDirectory() && name.startsWith("T0_");
    }
}
