/*
 * Drives DeviceSearchActivity through its form the way a user would and checks the status text,
 * the requests StandIns.server records and the result the screen returns. retrieve types into both
 * fields and presses the button, status reads the message shown, and search opens the screen for
 * one device type. Each test starts from the same signed-in state that DeviceListActivityTest
 * prepares.
 */
package com.tallero.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class DeviceSearchActivityTest {

	/**
	 * Reuses DeviceListActivityTest's setup, so the session and StandIns.server are ready before
	 * the search screen is built.
	 */
	@Before
	public void startupSent() throws Exception {
		new DeviceListActivityTest().startupSent();
	}

	/**
	 * Both fields are rewritten on every call, so an empty password string clears what an earlier
	 * step typed.
	 */
	static void retrieve(DeviceSearchActivity s, String id, String password) {
		((EditText) s.findViewById(R.id.devicesearch_deviceid)).setText(id);
		((EditText) s.findViewById(R.id.devicesearch_password)).setText(password);
		s.findViewById(R.id.devicesearch_retrieve).performClick();
	}

	static String status(DeviceSearchActivity s) {
		return ((TextView) s.findViewById(R.id.devicesearch_status)).getText().toString();
	}

	/**
	 * setup() runs the activity through create, start and resume, so its views exist when the
	 * helpers look them up.
	 */
	static DeviceSearchActivity search(int type) {
		return Robolectric.buildActivity(DeviceSearchActivity.class, new Intent().putExtra("devicetype", type)).setup().get();
	}

	/** A too-short id is refused; the server's -2 asks for the password; a wrong one is told; the right one returns the id. */
	@Test
	public void findWithPasswordStep() throws Exception {
		// The device is known to the server under type 7 with password "8765", matching the type
		// the screen is opened with.
		StandIns.server.addDevice("70005555", 7, "Hurtta", "8765", 61.0, 24.0);
		DeviceSearchActivity s = search(7);
		retrieve(s, "7005", "");
		assertEquals(s.getString(R.string.devicesearch_error_deviceidempty), status(s));
		// The space inside the id is dropped before sending: "7000 5555" goes out as ph
		// "70005555".
		retrieve(s, "7000 5555", "");
		DeviceListActivityTest.waitFor(() -> s.findViewById(R.id.devicesearch_password_section).getVisibility() == View.VISIBLE);
		assertEquals("70005555", StandIns.server.lastRequest("GETDEVCFG").get("ph"));
		// A two-character password is refused on the phone with the "password empty" message.
		retrieve(s, "70005555", "87");
		assertEquals(s.getString(R.string.devicesearch_error_passwordempty), status(s));
		retrieve(s, "70005555", "1111");
		DeviceListActivityTest.waitFor(() -> s.getString(R.string.devicesearch_error_incorrectpassword).equals(status(s)));
		retrieve(s, "70005555", "8765");
		// Only the right password ends the screen, so the result intent is read after it finishes.
		DeviceListActivityTest.waitFor(s::isFinishing);
		Intent result = shadowOf(s).getResultIntent();
		assertEquals("70005555", result.getStringExtra("deviceid"));
		assertEquals("8765", result.getStringExtra("usedpassword"));
	}

	/** Ids starting with 0 are phone numbers put into international form; an unknown one is not found. */
	@Test
	public void zeroIdNormalisedAndNotFound() throws Exception {
		// Type -1 is passed through unchanged and sent as ty "-1".
		DeviceSearchActivity s = search(-1);
		retrieve(s, "040 765 4321", "");
		DeviceListActivityTest.waitFor(() -> s.getString(R.string.devicesearch_error_notfound).equals(status(s)));
		// "040 765 4321" loses its spaces and its leading 0 becomes 358, giving "358407654321".
		assertEquals("358407654321", StandIns.server.lastRequest("GETDEVCFG").get("ph"));
		assertEquals("-1", StandIns.server.lastRequest("GETDEVCFG").get("ty"));
	}
}
