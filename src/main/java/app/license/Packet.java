/*
 * Classifies a received hex text frame by its type at characters 18 to 20, keeping only types 0,
 * 1, 0xff and 0xfa.
 */
package app.license;

import app.util.DataUtils;

public class Packet {
    public final int type, status;
    public final String raw;

    public Packet(String s) {
        int t = DataUtils.parseIntRange(s, 18, 20, 16, 0xcc);
        if (t == 0 || t == 1 || t == 0xff || t == 0xfa) {
            type = t;
            status = DataUtils.parseIntRange(s, 10, 18, 16, -1);
        } else {
            // Any other type, including the 0xcc fallback, is stored as 0xcc with status -1.
            type = 0xcc;
            status = -1;
        }
        raw = s;
    }

    public int compareTo(Packet p) {
        return this.raw.compareTo(p.raw);
    }

    public String prefixedWith(String prefix) {
        if (type == 0 || type == 1) return prefix + raw;
        else return null;
    }
}
