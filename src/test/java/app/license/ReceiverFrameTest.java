/*
 * Tests the receiver protocol with fixed frames: ChunkAssembler rebuilds '*'-to-'#' frames from
 * 20-character notifications, ChannelInfo and Packet read them, FirmwareImage serves the chunks
 * FrameData requests, and ChunkedPayload splits outgoing bytes.
 */
package app.license;

import static org.junit.Assert.*;

import org.junit.Test;

import app.ble.gatt.ChunkedPayload;
import app.util.DataUtils;

/** The receiver's frames: reassembly and checks of what it sends, and the firmware in chunks. */
public class ReceiverFrameTest {

	static final String CHANNEL = "*080503800100000000FA#",
			REPORT = "*5A0000410000003039000229E4E000E04DE02D05000C223800000000060001036400000000000004000500180715#";

	@Test
	public void framesReassembleFromNotificationsAndAreChecked() {
		ChunkAssembler assembler = new ChunkAssembler();
		// The stream ends with the first 10 characters of a third frame, so the assembler must
		// keep a partial frame buffered across feeds.
		String stream = CHANNEL + REPORT + CHANNEL.substring(0, 10);
		java.util.List<String> frames = new java.util.ArrayList<>();
		for (int i = 0; i < stream.length(); i += 20) {
			String[] done = assembler.feed(stream.substring(i, Math.min(stream.length(), i + 20)));
			if (done != null)
				for (String f : done)
					if (!f.isEmpty())
						frames.add(f);
		}
		// Completed frames keep the leading '*' but lose the closing '#'; the remaining 12
		// characters then complete the buffered third frame.
		assertEquals(java.util.List.of(CHANNEL.substring(0, 21), REPORT.substring(0, REPORT.length() - 1)), frames);
		assertArrayEquals(new String[] { "*080503800100000000FA" }, assembler.feed(CHANNEL.substring(10)));

		ChannelInfo channel = ChannelInfo.fromPacket(new Packet(CHANNEL.substring(1, 21)));
		assertEquals(5, channel.region);
		assertEquals("FI", channel.getCodeName());
		assertFalse(channel.isDefault());
		assertNull(ChannelInfo.fromPacket(new Packet("080503800100000001FA")));
		Packet report = new Packet(REPORT.substring(1, REPORT.length() - 1));
		assertEquals(0, report.type);
		assertEquals(12345, report.status);
		assertEquals("X6" + report.raw, report.prefixedWith("X6"));
		Packet other = new Packet("080503800100000000AB");
		assertEquals(0xCC, other.type);
		assertNull(other.prefixedWith("X6"));
	}

	@Test
	public void firmwareGoesOutInTheChunksTheReceiverAsks() {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 2500; i++)
			hex.append(String.format("%02X", i & 0xFF));
		// 2500 bytes cycling from 00 to FF give 5000 hex characters; the shorter call, with 4998
		// characters, returns null.
		FirmwareImage image = FirmwareImage.parse(12345, 2, null, hex.toString());
		assertEquals("2A020000101000003039FF000023", DataUtils.toHex(image.buildStartFrame(), 0, 99));
		assertNull(FirmwareImage.parse(1, 2, null, hex.substring(0, 4998)));

		FrameData first = new FrameData(new Packet("020001141000000007FF03E8"));
		assertFalse(first.isAck());
		byte[] part = image.packetFor(first);
		// A request yields a 14-byte header plus 1000 image bytes; part[13] is 0, the image byte
		// at offset 0, and progress 40 equals 1000 of 2500 bytes as a percentage.
		assertEquals(14 + 1000, part.length);
		assertEquals("2A020001141000000007FF03E8", DataUtils.toHex(part, 0, 13));
		assertEquals(0, part[13]);
		assertEquals('#', part[part.length - 1]);
		assertFalse(image.hasMore(first));
		assertEquals(40, image.progressOf(first));

		FrameData last = new FrameData(new Packet("020003141000000007FF03E8"));
		part = image.packetFor(last);
		// The last request gives the remaining 500 bytes, and part[13] equals image byte 2000, so
		// this chunk starts at offset 2000.
		assertEquals(14 + 500, part.length);
		assertEquals(0xA0, part[4] & 0xFF);
		assertEquals((byte) 2000, part[13]);
		assertTrue(image.hasMore(last));
		assertTrue(new FrameData(new Packet("020003E01000000007FF03E8")).isAck());

		// 45 bytes in chunks of 20 come out as 20, 20 and 5, and advance returns true while
		// another chunk follows.
		ChunkedPayload payload = new ChunkedPayload("FWDA", true, new byte[45], 20);
		int[] sizes = new int[3];
		for (int i = 0; i < 3; i++) {
			sizes[i] = payload.currentChunk().length;
			assertEquals(i < 2, payload.advance());
		}
		assertArrayEquals(new int[] { 20, 20, 5 }, sizes);
	}
}
