/*
 * Checks that an account record whose check value does not match is never activated, whichever way
 * it reaches the app. The record arrives three ways: as a command reply processed by the session,
 * as stored settings reloaded by the account store's buildQuery, and as an error reply parsed
 * directly. Each route ends by asserting that the account is still not activated.
 */
package com.tallero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import app.track.ServiceAccount;
import app.util.QueryParser;

/** The account check (§C): a record whose check value does not match is never taken as an account. */
@RunWith(AppTestRunner.class)
public class AccountCheckTest {

	/**
	 * The typed security code 12345 equals the last five digits of ts, so matching the code alone
	 * would let the record through; ch holds the same digits and must still be refused.
	 */
	static final String FORGED = "?cmd=INSTALL&login=358401234567&pw=PW1&ts=1700000012345&ex=31536000&app=FULL&co=1&ch=12345";

	@Test
	public void aForgedAccountIsRefused() {
		// A forged INSTALL reply reaches step 2, and the code matches its time stamp; the check refuses it.
		TalleRoApplication.getSession().processCommands(null, new QueryParser(FORGED), 0, false);
		// The screen is built after processCommands has taken the reply, which is why it opens on
		// step 2.
		RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.registration_step2).getVisibility());
		((EditText) screen.findViewById(R.id.registration_securitycode)).setText("12345");
		screen.findViewById(R.id.registration_confirm).performClick();
		// No alert dialog shows the refusal, so the only sign of it is the account's state below.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AppLicenseStore store = TalleRoApplication.getAccountStore();
		assertFalse(store.account.isActivated());

		// The same record, and legacy keys with a wrong check value, in the stored settings: not loaded.
		TalleRoApplication.getPrefs("AppSettings").edit().putString("accdata", FORGED).putInt("lic", 100)
				.putString("pw", "PW1").putLong("ch", 12345).commit();
		// buildQuery reads the stored settings back; a loaded record would have made isActivated
		// true.
		store.buildQuery();
		assertFalse(store.account.isActivated());

		// A refusal parses as its code and activates nothing.
		ServiceAccount refused = ServiceAccount.parse("?cmd=INSTALL&err=906");
		assertEquals(906, refused.status);
		// An error reply carries no ts, so it cannot match any typed code.
		assertFalse(refused.isActivated() || refused.endsWithTimestamp("00000"));
	}
}
