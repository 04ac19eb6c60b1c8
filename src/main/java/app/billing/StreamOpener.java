/*
 * Opens an input stream for a given path.
 */
package app.billing;

import java.io.InputStream;

public interface StreamOpener {
    InputStream openStream(String path);
}
