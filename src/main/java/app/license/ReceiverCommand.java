/*
 * Builds and parses the text and byte commands exchanged with a receiver: fixed per-region command
 * templates with an action digit, tag strings with a tick count, and incoming text whose marker
 * decides how it is rewritten. A parsed command carries either text or bytes, and toBytes gives
 * the payload as bytes in either case for sending.
 */
package app.license;

import app.util.DataUtils;

/**
 * Holds either text (isFile false) or raw bytes (isFile true), never both.
 */
@SuppressWarnings("FieldCanBeLocal")
public class ReceiverCommand {
    private final String s;
    private final byte[] b;
    public final boolean isFile;

    // Valid channel codes.
    private static final int[] validCodes = { 1, 2, 3, 4, 5, 6 };

    /**
     * Shares the same array as validCodes, so a change to one shows in both, and in everything
     * codesFor() returns.
     */
    private static final int[] altCodes = validCodes;

    public ReceiverCommand(String text) {
        s = text;
        b = null;
        isFile = false;
    }

    public ReceiverCommand(byte[] bytes) {
        s = null;
        b = bytes;
        isFile = true;
    }

    /**
     * Known codes map to fixed names. 0 gives "?" and any other code gives its decimal text.
     */
    public static String regionName(int code) {
        switch(code) {
            // Codes 100 and 169 have explicit cases but give the same decimal text the default
            // would.
            case 100: return "100";
            case 169: return "169";
            case 0x01: return "FI";
            case 0x02: return "SV";
            case 0x03: return "NB";
            case 0x04: return "DK";
            case 0x05: return "DE";
            case 0x06: return "FR";
            default: return code == 0 ? "?" : String.valueOf(code);
        }
    }

    /**
     * Ticks depend on code % 3: 0 gives 80, 1 gives 300, 2 gives 550. Channel 3 with code 5 gives
     * "vt0035,550,".
     */
    public static String buildTag(int channel, int code) {
        int ticks = 80;
        // Java's remainder keeps the sign, so a negative code such as -1 matches neither case and
        // keeps 80 ticks.
        switch (code % 3) {
            case 2:
                ticks = 550;
                break;
            case 1:
                ticks = 300;
                break;
        }
        // The channel and code are written straight after "vt00" with no separator or padding, so
        // channel 12 with code 5 gives "vt00125,550,".
        return String.format("vt00%1$d%2$d,%3$d,", channel, code, ticks);
    }

    /**
     * An action outside 1..3 is sent as 3. It replaces the '_' placeholder as a single digit.
     * Unknown regions give null.
     */
    public static String commandFor(int region, int action) {
        // E.g. action 0 or 7 becomes 3, so the substituted digit is always 1, 2 or 3.
        if (action != 1 && action != 2 && action != 3)
            action = 3;
        String cmd;

        switch (region) {
            case 0:
                cmd = "2A455443FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF0_23";
                break;
            case 1:
                cmd = "2A4554435D3D705D41475D451E5D48F65D4CCC5D50A300000000000000000000000003041E3A0A03010_23";
                break;
            case 2:
                cmd = "2A4554435D3D705D41475D451E5D48F65D4CCC5D50A300000000000000000000000003041E3A0A03020_23";
                break;
            case 3:
                cmd = "2A4554430000000000005D451E5D48F600000000000000000000000000000000000003041E3A0A03030_23";
                break;
            case 4:
                cmd = "2A4554430000000000005D451E00000000000000000000000000000000000000000003031E3A0A03040_23";
                break;
            case 5:
                cmd = "2A4554430000000000005D451E00000000000000000000000000000000000000000003031E3A0A02050_23";
                break;
            case 6:
                cmd = "2A4554430000000000000000000000000000000000005D5C2900000000000000000007071E3A0A03060_23";
                break;
            case 100:
                cmd = "2A4554435D3D705D41475D451E5D48F65D4CCC5D50A300000000000000000000000000050A3A0B03010_23";
                break;
            case 169:
                cmd = "2A45544300000000000000000000000000000000000000000000000000000000000000000A3A0B01A90_23";
                break;
            default:
                return null;
        }
        // Every '_' in the template is replaced, and each template holds exactly one.
        return cmd.replace("_", String.valueOf(action));
    }

    /**
     * The markers are checked in this order, so "^,co" wins over "^,rc:", and "^,rc:" wins over
     * "^,cc:".
     */
    public static ReceiverCommand parse(String data) {
        // data must not be null; only the first occurrence of a marker counts, and in the co and
        // rc branches the text before it is dropped.
        if (data.indexOf("^,co") >= 0) {
            String ss = normalizeCo(data.substring(data.indexOf("^,co") + 4));
            if (ss == null) {
                return null;
            }
            // The normalized text is handed to DataUtils.hexToBytes and kept as a byte command, so
            // this is the only branch that yields isFile true.
            return new ReceiverCommand(DataUtils.hexToBytes(ss, false));
        } else if (data.indexOf("^,rc:") >= 0) {
            String ss = data.substring(data.indexOf("^,rc:") + 5);
            // E.g. "x^,rc:5,1" gives the text command "@0,5,1".
            return new ReceiverCommand("@0," + ss);
        } else if (data.indexOf("^,cc:") >= 0) {
            int i = data.indexOf("^,cc:");
            // Only the marker is cut out and both sides kept, e.g. "ab^,cc:cd" gives "abcd".
            String ss = data.substring(0, i) + data.substring(i + 5);
            return new ReceiverCommand(ss);
        } else return new ReceiverCommand(data);
    }

    /**
     * The id is the decimal first field, or -1 if it does not parse. The tag is 1 or 2 from the
     * second field's first digit, otherwise 3. "12,2x" gives "^,co12,2".
     */
    private static String normalizeCo(String ss) {
        // split drops trailing empty fields, so "12," yields a single field and tag 3.
        String[] rc = ss.split(",");
        int tag = 3;
        if (rc.length > 1) {
            if (rc[1].startsWith("1"))
                tag = 1;
            else if (rc[1].startsWith("2"))
                tag = 2;
        }
        // A non-numeric first field gives id -1, e.g. "ab,1" gives "^,co-1,1".
        int id =  DataUtils.parseIntOr(rc[0], 10, -1);
        return "^,co" + String.valueOf(id) + "," + String.valueOf(tag);
    }

    /**
     * Versions 1 and 2 both return the shared code array; any other version gives null.
     */
    public static int[] codesFor(int version) {
        switch (version) {
            case 1: return validCodes;
            case 2: return altCodes;
        }
        return null;
    }

    static public boolean isTerminator(int code) {
        return code == 0xff;
    }

    /**
     * The code is looked up as a version, so only 1 and 2 count as known.
     */
    static public boolean isKnown(int code) {
        return codesFor(code) != null;
    }

    public byte[] toBytes() {
        // Text is encoded with the platform default charset.
        return s != null? s.getBytes(): b;
    }
}
