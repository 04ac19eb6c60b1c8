package app.billing;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A cutoff of zero or less turns off the age test and a null nameContains turns off the name test.
 * Otherwise both tests must pass.
 */
class ExpiryFilter implements FilenameFilter {
    final FileCacheStore cache;
    final long cutoffTime;
    final String nameContains;

    ExpiryFilter(FileCacheStore cache, long cutoffTime, String nameContains) {
        this.cache = cache;
        this.cutoffTime = cutoffTime;
        this.nameContains = nameContains;
    }

    @Override
    public boolean accept(File dir, String name) {
        if ((cutoffTime <= 0 || dir.lastModified() < cutoffTime) && (nameContains == null || name.contains(nameContains))) {
            return true;
        } else {
            return false;
        }
    }
}
