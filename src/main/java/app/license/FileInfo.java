/*
 * Describes a firmware file by number, kind and name, falling back to a default name per kind.
 */
package app.license;

import app.util.DataUtils;

public class FileInfo {
    final public int blockSize = 16;
    final public int kind;      // 1 - RX, 2 - TX
    final public String name;
    final public int number;

    public FileInfo(int n, int t, String m) {
        number = n;
        kind = t;
        name = m;
    }

    public FileInfo(String _number, String _name) {
        number = _number != null? DataUtils.parseIntOr(_number, 10, 0): 0;
        // A null number, or one that parses to 0, means kind 1; any other number means kind 2.
        kind = number == 0? 1: 2;
        name = _name;
    }

    public String getFileName() {
        return name == null?
                kind == 1? "RX001.hex": "TX001.hex": name;
    }

    public boolean isSameKind(FileInfo fi) {
        return kind == fi.kind;
    }
}
