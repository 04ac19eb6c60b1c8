/*
 * Joins text chunks into '#'-terminated messages, buffering until a chunk holds '#' or 512
 * characters gather.
 */
package app.license;

public class ChunkAssembler {
    // Thread safe
    private StringBuilder sb;

    synchronized public String[] feed(String s) {
        if (sb == null)
            sb = new StringBuilder(512);
        sb.append(s);
        int i = s.lastIndexOf('#');
        int j = sb.length();
        if (i >= 0 || j >= 512) {
            String[] res = sb.toString().split("#");
            int n = res.length - 1;
            sb = null;
            // Example: feeding "ab#c" returns ["ab", ""] and keeps "c"; then "d#" returns ["cd"].
            if (n > 0 && i < s.length() - 1) {
                sb = new StringBuilder(512);
                sb.append(res[n]);
                res[n] = "";
            }
            return res;
        }
        return null;
    }
}
