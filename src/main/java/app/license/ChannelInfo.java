/*
 * Decodes a status packet of type 0xfa into five two-digit hex fields and turns them into list
 * rows for display. fromPacket is the only way to build one; the other methods derive checks and
 * rows from the parsed fields through ReceiverCommand and powerLevel.
 */
package app.license;

import app.track.DeviceInfoBuilder;
import app.track.ParsedReport;
import app.util.DataUtils;
import app.util.ListItemInfo;

public class ChannelInfo {
    public final int major;
    public final int region;
    public final int channel;
    public final int power;
    public final int code;

    /**
     * Each field is two hex characters of the raw text, at offsets 0, 2, 4, 6 and 8, with 0 as the
     * fallback passed to the parser.
     */
    private ChannelInfo(String s) {
        major = DataUtils.parseIntRange(s, 0, 2, 16, 0);
        region = DataUtils.parseIntRange(s, 2, 4, 16, 0);
        channel = DataUtils.parseIntRange(s, 4, 6, 16, 0);
        power = DataUtils.parseIntRange(s, 6, 8, 16, 0);
        code = DataUtils.parseIntRange(s, 8, 10, 16, 0);
    }

    public static ChannelInfo fromPacket(Packet p) {
        try {
            // Any other type or a non-zero status gives null, and so does any exception, including
            // one from a null packet.
            if (p.type == 0xfa && p.status == 0)
                return new ChannelInfo(p.raw);
        } catch (Exception e) {
            // Ignore all errors silently
        }
        return null;
    }

    public static boolean isValidChannel(int channel) {
        return channel > 0 && channel < 60;
    }

    private static int powerLevel(int power) {
        // Example: 100 is above 81 but not above 122, so it maps to 50; anything below 36 maps to
        // 5.
        if (power > 132) return 100;
        if (power > 122) return 75;
        if (power > 81) return 50;
        if (power > 60) return 30;
        if (power >= 36) return 20;
        return 5;
    }

    public ListItemInfo buildMessage(int ch, String start) {
        return ParsedReport.buildSummaryRow(ch, start, -1, major, getCodeName());
    }

    public ListItemInfo buildTextMessage(String s) {
        return new ListItemInfo(s, DeviceInfoBuilder.formatBar(powerLevel(region), true));
    }

    public ListItemInfo formatMessage(String title, String format) {
        if (ReceiverCommand.isKnown(code))
            return new ListItemInfo(371, title, String.format(format, power));
        return null;
    }

    public String getCodeName() {
        return ReceiverCommand.regionName(code);
    }

    /**
     * Null unless code is 1 or 2, so hasChannels() and ReceiverCommand.isKnown() agree.
     */
    public int[] getChannels() {
        return ReceiverCommand.codesFor(code);
    }

    public boolean isRegionValid() {
        return isValidChannel(region);
    }

    public boolean isDefault() {
        return ReceiverCommand.isTerminator(code);
    }

    public boolean hasChannels() {
        return getChannels() != null;
    }

    public boolean isNewVersion() {
        return major >= 8;
    }
}
