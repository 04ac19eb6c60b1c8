/*
 * Drives five account screens under Robolectric. Each test builds the activity, clicks its views
 * and waits for a dialog, toast or status text through RegistrationActivityTest.await. It then
 * checks the parameters StandIns.server recorded for the command sent. The order test reaches
 * private fields with ReflectionHelpers to advance billing, post a handler message and hand in a
 * purchase directly.
 */
package com.tallero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.util.ListItemInfo;

/**
 * Account info (52), number change (53), order (54), recommend (55) and about (56), each through
 * its screen and the server stand-in. The account is never activated: the licence checks refuse.
 */
@RunWith(AppTestRunner.class)
public class AccountActivitiesTest {

	static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown yet. String.valueOf turns the CharSequence
		// message into a String for equals.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static void awaitDialog(String message) throws InterruptedException {
		RegistrationActivityTest.await(() -> message.equals(dialogMessage()));
		// Asserting again after the wait means a timeout fails with the expected and actual
		// messages side by side.
		assertEquals(message, dialogMessage());
	}

	@Test
	public void accountInfoIsFetchedAndTheMenuFollowsTheLicence() throws Exception {
		AccountInfoActivity screen = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
		assertEquals(screen.getString(R.string.accountinfo_dialog_update), dialogMessage());
		// The update question needs the positive button. Only then is GETINFO sent and the result
		// dialog shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitDialog(screen.getString(R.string.accountinfo_dialog_ok));
		assertTrue(StandIns.server.lastRequest("GETINFO").containsKey("login"));

		ListView rows = screen.findViewById(R.id.account_settings);
		assertEquals("-", ((ListItemInfo) rows.getItemAtPosition(0)).description);
		// Row 1 starts RegistrationActivity.
		rows.performItemClick(null, 1, 1);
		assertEquals(RegistrationActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		// Both menu items stay hidden because the account never passes the licence check.
		assertFalse(menu.findItem(R.id.accountinfo_menu_order).isVisible());
		assertFalse(menu.findItem(R.id.accountinfo_menu_numberchange).isVisible());
	}

	@Test
	public void accountNumberIsChanged() throws Exception {
		AccountNumberChangeActivity screen = Robolectric.buildActivity(AccountNumberChangeActivity.class).setup().get();
		EditText phone = screen.findViewById(R.id.accountnumberchange_phonenumber);
		phone.setText("+35840");
		screen.findViewById(R.id.accountnumberchange_start).performClick();
		// The text "+35840" is refused on the device, before any request is sent.
		assertEquals(screen.getString(R.string.registration_dialog_phonenumberistooshort), dialogMessage());

		phone.setText("+358 40 7654321");
		screen.findViewById(R.id.accountnumberchange_start).performClick();
		awaitDialog(screen.getString(R.string.accountnumberchange_dialog_successful));
		// The number sent has the plus and the spaces removed.
		assertEquals("358407654321", StandIns.server.lastRequest("RESET").get("nl"));
	}

	@Test
	public void orderIsRefusedUnregisteredAndAStorePurchaseIsAnsweredUnpaid() throws Exception {
		ActivityController<AccountOrderActivity> order = Robolectric.buildActivity(AccountOrderActivity.class).setup();
		AccountOrderActivity screen = order.get();
		String refused = screen.getString(R.string.accountorder_dialog_unregisteredlicense);
		awaitDialog(refused);
		// The refused licence leaves the payment method spinner empty.
		assertEquals(0, ((Spinner) screen.findViewById(R.id.accountorder_methods)).getCount());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((EditText) screen.findViewById(R.id.accountorder_xcode)).setText("12345");
		screen.findViewById(R.id.accountorder_xcode_confirm).performClick();
		awaitDialog(refused);
		// The X-code button is also refused, and no XCODE request reaches the server.
		assertNull(StandIns.server.lastRequest("XCODE"));

		// The products come from the server; the real billing library then answers unavailable (3).
		Object billing = ReflectionHelpers.getField(screen, "billingHelper");
		// Polls up to 100 times. Each pass sleeps 50 ms and runs the main looper forward 500 ms so
		// billing callbacks posted to it can run, and state 3 ends the loop.
		for (int i = 0; i < 100 && (int) ReflectionHelpers.<Integer>getField(billing, "state") != 3; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertEquals(3, (int) ReflectionHelpers.<Integer>getField(billing, "state"));
		assertTrue(StandIns.server.lastRequest("GETASTPRDS").containsKey("login"));
		// The purchase the Store button posts (103, behind the licence check), with no product details yet.
		((Handler) ReflectionHelpers.getField(screen, "mHandler")).obtainMessage(103, 1, 0, Boolean.FALSE).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Product not found!", ShadowToast.getTextOfLatestToast());

		// The test's own call hands the app a purchase; the server answers its receipt unpaid.
		Object engine = ReflectionHelpers.getField(billing, "engine");
		PurchasesUpdatedListener store = ReflectionHelpers.getField(engine, "purchaseUpdateListener");
		// Response code 0 is the billing library's OK code, so the app goes on to send the
		// purchase receipt to the server.
		store.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), List.of(new Purchase(
				"{\"productId\":\"ultracom.android.pro1mo\",\"purchaseToken\":\"t1\",\"purchaseState\":1,\"acknowledged\":false}", "")));
		String unpaid = "Backend error!\nultracom.android.pro1mo";
		RegistrationActivityTest.await(() -> unpaid.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(unpaid, ShadowToast.getTextOfLatestToast());
		// The GETASTRCPT request's token parameter must contain the purchase token "t1".
		assertTrue(StandIns.server.lastRequest("GETASTRCPT").get("token").contains("t1"));
		// The order by net opens the order page over https
		assertEquals("https", app.util.IntentFactory.createPayIntent("P1").getData().getScheme());

		// An X-code poll cut short by leaving the screen polls again on return and shows the answer
		// (submitted as the X-code button does past the licence check, which this account never passes).
		ReflectionHelpers.callInstanceMethod(screen, "submitXcode", ClassParameter.from(String.class, "12345"));
		// Pausing and resuming the activity interrupts the poll and restarts it. The wait below
		// then sees the not-found answer.
		order.pause().resume();
		awaitDialog(screen.getString(R.string.accountorder_xcode_error_notfound));
	}

	@Test
	public void recommendationIsSentOncePerNumber() throws Exception {
		RecommendAppActivity screen = Robolectric.buildActivity(RecommendAppActivity.class).setup().get();
		// Submit stays disabled until the terms checkbox is clicked.
		assertFalse(screen.findViewById(R.id.recommendapp_submit).isEnabled());
		screen.findViewById(R.id.recommendapp_accepttco).performClick();
		((EditText) screen.findViewById(R.id.recommendapp_sendername)).setText("Matti");
		((EditText) screen.findViewById(R.id.recommendapp_recipientphone)).setText("+358 40 1112223");
		screen.findViewById(R.id.recommendapp_submit).performClick();
		awaitDialog(screen.getString(R.string.recommendapp_status_ok));
		// The recipient number is sent without the plus and the spaces.
		assertEquals("358401112223", StandIns.server.lastRequest("RECAPP").get("rp"));
		assertEquals("Matti", StandIns.server.lastRequest("RECAPP").get("sn"));

		screen.findViewById(R.id.recommendapp_submit).performClick();
		TextView status = screen.findViewById(R.id.recommendapp_status);
		String again = screen.getString(R.string.recommendapp_status_alreadyrecommended);
		// The second submit to the same number ends in the status text view, not a dialog.
		RegistrationActivityTest.await(() -> again.contentEquals(status.getText()));
		assertEquals(again, status.getText().toString());

		screen.findViewById(R.id.recommendapp_pickcontact).performClick();
		// Picking a contact starts an ACTION_PICK intent.
		assertEquals(Intent.ACTION_PICK, shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void aboutShowsTheVersion() {
		AppInfoActivity screen = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
		// The text view shows the whole label: version name, build and the trailing flag.
		assertEquals("Version 2.2.5-play (build f1d1b19f) -SMS",
				((TextView) screen.findViewById(R.id.appinfo_swversion)).getText().toString());
	}
}
