/*
 * Drives the registration screen first with a phone number that is too short and then with a full
 * one. It checks the local validation dialog, the status text shown when the server refuses, and
 * the GETREG3 request the server recorded. Its await is reused by other tests as a general polling
 * helper.
 */
package com.tallero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Map;
import java.util.function.BooleanSupplier;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Registration: the licence server refuses, and the app's own refusal text shows. */
@RunWith(AppTestRunner.class)
public class RegistrationActivityTest {

	/**
	 * Up to 100 rounds of a 100 ms sleep and an idle that runs only messages already due, about 10
	 * s in all; it never fails on timeout.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void registrationIsRefusedWithTheAppsText() throws Exception {
		RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		((Spinner) screen.findViewById(R.id.registration_country)).setSelection(1);
		// Runs the spinner's selection callback, which fills the phone field with the country
		// prefix checked below.
		ShadowLooper.idleMainLooper();
		EditText phone = screen.findViewById(R.id.registration_phonenumber);
		assertEquals("+358", phone.getText().toString());
		// Too short, so it is rejected locally with a dialog and nothing is sent.
		phone.setText("+35840");
		screen.findViewById(R.id.registration_submit).performClick();
		assertEquals(screen.getString(R.string.registration_dialog_phonenumberistooshort),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		phone.setText("+358 40 1234567");
		screen.findViewById(R.id.registration_submit).performClick();
		TextView status = screen.findViewById(R.id.registration_status);
		String refused = screen.getString(R.string.registration_failed_licenseexpired);
		await(() -> refused.contentEquals(status.getText()));
		assertEquals(refused, status.getText().toString());
		Map<String, String> sent = StandIns.server.lastRequest("GETREG3");
		assertNotNull(sent);
		// The number goes out without "+" and spaces: "+358 40 1234567" becomes "358401234567".
		assertEquals("358401234567", sent.get("ap"));
		assertEquals("FIN", sent.get("cc"));
		assertEquals("DEFAULT", sent.get("lic"));
	}

	/**
	 * Returns the typed ShadowAlertDialog, because Shadows.shadowOf is not statically imported in
	 * this file.
	 */
	private static org.robolectric.shadows.ShadowAlertDialog shadowOf(android.app.AlertDialog d) {
		return org.robolectric.Shadows.shadowOf(d);
	}
}
