/*
 * Checks the rows DeviceInfoRows builds for a tracked device by flattening each row to a
 * "title=detail#itemId" string and comparing whole lists. A device with no report gives a single
 * untitled no-data row. Once a parsed L sentence is stored in the device's state, the rows follow
 * that report's fields. Building again with the fifth constructor argument set to true drops only
 * the PLUS interval row.
 */
package app.track;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.tallero.main.AppTestRunner;
import com.tallero.main.DeviceInfoRows;
import com.tallero.main.R;

/** A device's report read into DeviceInfoActivity's status rows. */
@RunWith(AppTestRunner.class)
public class DeviceInfoRowsTest {

	static List<String> rows(DeviceInfoRows r) {
		List<String> out = new ArrayList<>();
		// Puts all three row parts into one string, so a wrong title, detail or command id shows
		// up in one readable list diff.
		for (int i = 0; i < r.getCount(); i++)
			out.add(r.getTitle(i) + "=" + r.getDetail(i) + "#" + r.getItemId(i));
		return out;
	}

	@Test
	public void reportGivesTheRowsAndAReceiverNotConnectedDropsPlusInterval() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		TrackedDevice rex = new TrackedDevice(0, "+358401", "Rex", "1234", true, 5, 1, 100, 3, 4, "", null);
		// The device has not had its state set yet, so the row list has exactly one entry with an
		// empty title and item id 0.
		assertEquals(List.of("=" + res.getString(R.string.deviceinfo_list_nodata) + "#0"),
				rows(new DeviceInfoRows(res, rex, 0, 0, false, false, null)));
		// The state is set directly rather than through applyInfo. A space at column 143 makes the
		// sentence parse as a FullReport.
		rex.state = DeviceInfoBuilder.parseReport(512L, DeviceReportTest.lSentence(' '));
		List<String> gsm = rows(new DeviceInfoRows(res, rex, 0, 0, false, false, null));
		// After the elapsed and locate times (clock and zone dependent): rows with a command id open its dialog
		assertEquals(List.of("Odometer=12.5km#208", "Barks=10 (8 / 31)#0",
				"Bark times=0 (total 0)#0", "Battery=++++-#201", "GSM signal=+++--#0", "PLUS interval=120m#207",
				"Power mode=Normal#201", "Alert radius=31 (Auto)#200", "LED=On#330", "Temperature=20  C#0",
				"Speed=18 km/h#0", "Latitude=N60.30.45,0#-50000", "Longitude=E024.30.00,0#0", "Software version=11#0"),
				gsm.subList(2, gsm.size()));
		// Only the fifth argument differs from the call above, so any difference between the two
		// lists comes from that flag.
		List<String> receiver = rows(new DeviceInfoRows(res, rex, 0, 0, true, false, null));
		// Removing the PLUS row from the first list must leave it equal to the second list, which
		// shows the flag removes just that one row.
		gsm.remove("PLUS interval=120m#207");
		// Both lists are compared from index 1, which leaves out the first, clock-dependent row.
		assertEquals(gsm.subList(1, gsm.size()), receiver.subList(1, receiver.size()));
	}
}
