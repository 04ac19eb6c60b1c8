/*
 * Builds binary frames for sending and reads fields from a received hex text frame by fixed
 * character offsets.
 */
package app.license;

import app.util.DataUtils;

public class FrameData {
    final private String data;

    /**
     * Writes the low len bytes of value big-endian, dropping higher bits; writeBytes(0x1234, p, 2,
     * 2) sets p[2] = 0x12 and p[3] = 0x34.
     */
    private static void writeBytes(int value, byte[] str, int offset, int len) {
        if (len > 3) str[offset++] = (byte)(value >>> 24);
        if (len > 2) str[offset++] = (byte)(value >>> 16);
        if (len > 1) str[offset++] = (byte)(value >>> 8);
                     str[offset++] = (byte)(value);
    }

    public static byte[] buildPacket(int number, int type, int serial, int channel, int status, byte[] res) {
        int len = res == null ? 0 : res.length;
        // Layout: '*', type, 2-byte serial, channel, status, 4-byte number, 0xff, 2-byte payload
        // length, payload, then '#', so 14 bytes plus the payload.
        byte[] packet = new byte[14 + len];

        packet[0] = '*';
        writeBytes(type, packet, 1, 1);
        writeBytes(serial, packet, 2, 2);
        writeBytes(channel, packet, 4, 1);
        writeBytes(status, packet, 5, 1);
        writeBytes(number, packet, 6, 4);
        writeBytes(0xff, packet, 10, 1);
        writeBytes(len, packet, 11, 2);
        if (res != null)
            System.arraycopy(res, 0, packet, 13, len);
        packet[packet.length - 1] = '#';

        return packet;
    }

    public FrameData(Packet p) {
        data = new String(p.raw);
    }

    public int getStatus() {
        // Status is hex characters 10 to 18 and frequency 20 to 24; the status offsets match the
        // ones Packet uses.
        return DataUtils.parseIntRange(data, 10, 18, 16, 0);
    }

    public int getType() {
        return DataUtils.parseIntRange(data, 0, 2, 16, 0);
    }

    public int getChannel() {
        return DataUtils.parseIntRange(data, 6, 8, 16, 0);
    }

    public int getFrequency() {
        return DataUtils.parseIntRange(data, 20, 24, 16, 0);
    }

    public int getSerial() {
        return DataUtils.parseIntRange(data, 2, 6, 16, 0);
    }

    public boolean isAck() {
        return getChannel() == 0xe0;
    }
}
