/*
 * Checks the order DeviceStore.listNearby gives devices and the index of the current one. The sort
 * key is the shown name compared without case. A device with no name uses its phone as the shown
 * name, and equal names fall back to phone order.
 */
package app.track;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

public class NameComparatorTest {

	private static TrackedDevice device(String phone, String name) {
		return new TrackedDevice(0, phone, name, "1234", true, 5, 1, 100, 3, 2, "", null);
	}

	@Test
	public void devicesSortByShownNameIgnoringCaseThenPhone() {
		DeviceStore store = new DeviceStore();
		// The store's devices table is replaced with a fresh Hashtable before any device is added.
		store.devices = new Hashtable<String, TrackedDevice>();
		store.addDevice(device("300", "bella"));
		store.addDevice(device("200", "Rex"));
		store.addDevice(device("100", "rex"));
		store.addDevice(device("150", null));
		store.addDevice(device("400", "Aatu"));
		store.setCurrentId("200");
		DeviceList list = store.listNearby(0, null);
		StringBuilder order = new StringBuilder();
		for (TrackedDevice d : list.devices)
			order.append(d.phone).append(' ');
		// A device without a name is shown, and sorted, by its phone
		assertEquals("150 400 300 100 200 ", order.toString());
		// The current device (phone 200) ends up last in the sorted list, at index 4. Its name
		// ties with phone 100's when case is ignored, and 100 sorts first.
		assertEquals(4, list.selectedIndex);
	}
}
