/*
 * Checks the text TrackerCommand.encode produces for each device type and command code. This
 * includes the framed "@...#" form for type 6, dropping the plus from number fields, choosing
 * between J and G by the interval value, and giving "null" text when input is missing or the code
 * is unknown. create adds a sequence number, acknowledgement state, time offset and international
 * number, and for GSM commands a tag and a five-digit checksum.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.util.DataUtils;
import com.tallero.main.AppTestRunner;

/** The text a device command is sent as (the tag prefix comes from the app's account). */
@RunWith(AppTestRunner.class)
public class TrackerCommandTest {

	@Test
	public void commandTextsByTypeAndCode() {
		assertEquals("REQGPRMC", TrackerCommand.encode(2, 201, "+358401", "1234", "me", null));
		assertEquals("?LOC", TrackerCommand.encode(3, 201, "+358401", "1234", "me", "5"));
		// Type 6 (VHF-BT) is framed and, like the cleared codes, carries no tag or checksum
		assertEquals("@1234,+,5,#", TrackerCommand.encode(6, 204, "+358401", "1234", "me", "5"));
		// The value 125 is sent as 12 under letter A.
		assertEquals("@1234,A,12,#", TrackerCommand.encode(6, 200, "+358401", "1234", "me", "125"));
		assertEquals("1234,I,,abc,", TrackerCommand.encode(0, 212, "+358401", "1234", "me", "ABC"));
		// Number-carrying codes drop the plus; configs 1..59 use J with the long or short window
		assertEquals("@1234,J,30:480,358401#", TrackerCommand.encode(6, 207, "+358401", "1234", "me", "30"));
		// The value 60 uses G with no window, while 30 uses J with the 480 window.
		assertEquals("@1234,G,60,358401#", TrackerCommand.encode(6, 207, "+358401", "1234", "me", "60"));
		// Code 390 with 5 also takes J, with the 180 window.
		assertEquals("@1234,J,5:180,358401#", TrackerCommand.encode(6, 390, "+358401", "1234", "me", "5"));
		// Anything missing makes the whole command "null"
		assertEquals("@null#", TrackerCommand.encode(6, 201, "+358401", null, "me", "5"));
		// An unknown code gives the plain text "null" with no framing.
		assertEquals("null", TrackerCommand.encode(0, 999, "+358401", "1234", "me", "5"));
	}

	@Test
	public void gsmCommandsEndWithTagAndChecksum() {
		TrackerCommand c = TrackerCommand.create(0, 201, "358401", "1234", "me", "15");
		// The first group is the body the checksum covers: password, command letter, value, tag
		// and a five-digit field. The second group is the checksum.
		Matcher m = Pattern.compile("(1234,P,15,,me,[FSE]*\\d{3},\\d{5})(\\d{5})").matcher(c.text);
		assertTrue(c.text, m.matches());
		// The checksum is the body's hash mod 89989 plus 10000, so it always falls between 10000
		// and 99988, which is always five digits.
		assertEquals(String.valueOf(DataUtils.hashString(m.group(1)) % 89989L + 10000), m.group(2));
		assertFalse(c.acknowledged);
		assertEquals(201, c.sequence);
		// A number starting with 358 gets a leading '+'.
		assertEquals("+358401", c.getInternationalNumber());
		TrackerCommand req = TrackerCommand.create(2, 201, "0401", "1234", "me", null);
		assertEquals(2000, req.timeOffset);
		// A number that does not start with 358 is returned unchanged.
		assertEquals("0401", req.getInternationalNumber());
		// Type 7 commands are created already acknowledged.
		assertTrue(TrackerCommand.create(7, 201, "1", "1", "", "1").acknowledged);
	}
}
