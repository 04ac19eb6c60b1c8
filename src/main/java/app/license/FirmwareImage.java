/*
 * Holds a firmware image as bytes and slices it into framed packets, each positioned and sized by
 * the serial and length read from a FrameData.
 */
package app.license;

import app.util.DataUtils;

public class FirmwareImage extends FileInfo {
    public byte[] data;

    private FirmwareImage(int n, int t, String m, byte[] d) {
        super(n, t, m);
        data = d;
    }

    public static FirmwareImage parse(int n, int t, String m, String data) {
        byte[] d = null;
        // Null text or text under 5000 characters yields no image; text starting with ':' goes
        // through hexToBytes, other text through hexStringToBytes.
        if (data != null && data.length() >= 5000) {
            if (data.startsWith(":")) {
                d = DataUtils.hexToBytes(data, false);
            } else {
                d = DataUtils.hexStringToBytes(data);
            }
        }
        if (d != null) return new FirmwareImage(n, t, m, d);
        return null;
    }

    private boolean isBeyond(int serial, int contentLen) {
        return serial * contentLen >= data.length;
    }

    private byte[] extractPart(int serial, int contentLen, int status) {
        byte[] p = null;
        int length = data.length;
        // Serial is 1-based. Example: 100 bytes with length 16 at serial 7 gives start 96 and size
        // 4, and passes 0xa0 instead of 0x14 because 112 reaches 100.
        int start = (serial - 1) * contentLen;
        boolean lastItem = serial * contentLen >= length;
        int size = Math.min(contentLen, length - start);
        if (size > 0) {
            p = new byte[size];
            System.arraycopy(data, start, p, 0, size);
            p = FrameData.buildPacket(status, kind,
                    serial,
                    lastItem? 0xa0: 0x14,
                    0x10, p);
        }
        return p;
    }

    public int progressOf(FrameData fd) {
        // Example: serial 3, frequency 16 and 480 bytes give 3 * 100 * 16 / 480 = 10.
        return (fd.getSerial() * 100 * fd.getFrequency()) / data.length;
    }

    public byte[] buildStartFrame() {
        return FrameData.buildPacket(this.number, this.kind, 0, 0x10, 0x10, null);
    }

    public byte[] packetFor(FrameData fd) {
        return extractPart(fd.getSerial(), fd.getFrequency(), fd.getStatus());
    }

    public boolean hasMore(FrameData fd) {
        return isBeyond(fd.getSerial(), fd.getFrequency());
    }
}
