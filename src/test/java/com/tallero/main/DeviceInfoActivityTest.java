/*
 * Robolectric tests that drive DeviceInfoActivity as a user would: they follow a located dog on
 * the map, open its info screen, then read and tap the settings list, pick options-menu items and
 * press dialog buttons. The helpers openInfo, choose, detail and tap all work on the activity
 * passed to them. Each press acts on the latest alert dialog, so every step must come after the
 * dialog it answers. Results are checked in commands recorded by StandIns.server, in started
 * intents, in toasts and in session fields. Work done on other threads is waited for with
 * FollowDogTest.await before anything is asserted.
 */
package com.tallero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.tallero.main.VhfbtWizardTest.press;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.license.SavedDevice;
import app.session.ChatSession;
import app.track.DeviceInfoBuilder;
import app.track.TrackedDevice;
import com.tallero.main.vhfbt.VHFBTService;
import stubs.AviusReceiver;
import stubs.TrackingServer;

/** A dog's status and remote configuration on DeviceInfoActivity. */
@RunWith(AppTestRunner.class)
// A sandbox of its own (the extra package names none): Robolectric keeps the shadow it first
// found for an activity class across the tests of one sandbox.
@Config(shadows = ManagedDialogs.class, instrumentedPackages = "com.tallero.main.managed")
public class DeviceInfoActivityTest {

	/** The map following a located dog, and the info screen its info button opens. */
	static DeviceInfoActivity openInfo(CanvasActivity map, TrackedDevice d) throws Exception {
		// Centring makes the map follow the dog. The await holds until the dog's state kind is no
		// longer -1, so the info button acts on a dog that has been located.
		map.findViewById(R.id.map_target_center).performClick();
		FollowDogTest.await(() -> d.state.kind != -1);
		map.findViewById(R.id.map_target_info).performClick();
		// Robolectric only records the activity the info button starts; the test checks the
		// intent's target and builds the activity from it with setup(), which runs create, start
		// and resume.
		Intent open = shadowOf(map).getNextStartedActivity();
		assertEquals(DeviceInfoActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(DeviceInfoActivity.class, open).setup().get();
	}

	/** The item as the user reaches it, from the screen's own options menu: a hidden one fails. */
	static void choose(DeviceInfoActivity info, int item) {
		// The item is taken from the menu the activity actually inflated rather than built as a
		// RoboMenuItem, so an item hidden for this device fails here instead of being selected.
		android.view.MenuItem shown = shadowOf(info).getOptionsMenu().findItem(item);
		assertTrue(shown.isVisible());
		info.onOptionsItemSelected(shown);
	}

	/**
	 * Scans the settings adapter for the row whose title equals the given string resource and
	 * returns that row's description. It returns null when no row has that title.
	 */
	static String detail(DeviceInfoActivity info, int title) {
		ListView rows = info.findViewById(R.id.device_settings);
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (info.getString(title).equals(((app.util.ListItemInfo) rows.getAdapter().getItem(i)).title))
				return ((app.util.ListItemInfo) rows.getAdapter().getItem(i)).description;
		return null;
	}

	/**
	 * Rows are matched by adapter item id, not by position, so index is an id such as 207 or
	 * -50000. A matching row is clicked `times` times in a row; an id with no row clicks nothing
	 * and does not fail.
	 */
	static void tap(DeviceInfoActivity info, int index, int times) {
		ListView rows = info.findViewById(R.id.device_settings);
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (rows.getAdapter().getItemId(i) == index)
				for (int n = 0; n < times; n++)
					rows.performItemClick(null, i, index);
	}

	/** The rows read the collar's report; an unknown dog closes the screen. */
	@Test
	public void statusRowsFromTheReport() throws Exception {
		// The latitude 60.25 is what the latitude row later shows with the "N60" prefix.
		TrackedDevice rex = FollowDogTest.dog("+358402000001", "Rex", 60.25, 24.75);
		DeviceInfoActivity info = openInfo(FollowDogTest.follow(rex), rex);
		assertEquals("Rex", info.getSupportActionBar().getTitle());
		android.view.Menu menu = shadowOf(info).getOptionsMenu();
		assertTrue(menu.findItem(R.id.deviceinfo_menu_setalertradius).isVisible());
		// For a dog made without a type argument, the alert radius item shows while factory reset
		// and the data channel item are hidden.
		assertFalse(menu.findItem(R.id.deviceinfo_menu_factoryreset).isVisible());
		assertFalse(menu.findItem(R.id.deviceinfo_menu_vhfbt_setdatachannel).isVisible());
		assertEquals("60m", detail(info, R.string.deviceinfo_list_plusinterval));
		assertTrue(detail(info, R.string.deviceinfo_list_latitude).startsWith("N60"));
		// The "PLUS interval" and "Alert radius" rows each open their own setting
		tap(info, 207, 1);
		assertEquals(info.getString(R.string.deviceinfo_dialog_plusintervaltitle),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The negative button closes the dialog unchanged, so the next latest dialog can only come
		// from the next tap.
		press(AlertDialog.BUTTON_NEGATIVE);
		tap(info, 200, 1);
		assertEquals(info.getString(R.string.deviceinfo_menu_setalertradius),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		// After two taps the latest dialog is still the closed alert radius one, so isShowing is
		// false: two taps open nothing. The tap count carries across calls, and the third tap
		// shows the report's raw sentence.
		tap(info, -50000, 2);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		tap(info, -50000, 1);
		assertEquals(rex.state.sentence, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// No contact has this phone, so the activity finishes during setup.
		Intent unknown = new Intent().putExtra("phone", "+358409999999");
		assertTrue(Robolectric.buildActivity(DeviceInfoActivity.class, unknown).setup().get().isFinishing());
	}

	/** A configuration command through the server (the collar takes it) and by SMS, its text checked. */
	@Test
	public void configurationCommandThroughTheServerAndBySms() throws Exception {
		TrackedDevice rex = FollowDogTest.dog("+358402000002", "Rex", 60.25, 24.75);
		DeviceInfoActivity info = openInfo(FollowDogTest.follow(rex), rex);
		// The server's record of this collar; its commands list collects what the app sends
		// through the server.
		TrackingServer.Device collar = StandIns.server.device("+358402000002");
		info.onOptionsItemSelected(new RoboMenuItem(R.id.deviceinfo_menu_setalertradius));
		AlertDialog radius = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog offers the current radius, 200, in its text field with id 20002.
		assertEquals("200", ((EditText) radius.findViewById(20002)).getText().toString());
		((EditText) radius.findViewById(20002)).setText("350");
		// A positive press shows the "command sent" toast at once, but the command reaches the
		// server on another thread, so the test awaits it.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast(info.getString(R.string.deviceinfo_gprscommandsent)));
		FollowDogTest.await(() -> !collar.commands.isEmpty());
		// The typed 350 appears as 35 in the command (and 500 as 50 below), while the server's
		// collar record reports an alert radius of 350.
		assertTrue(collar.commands.get(0), collar.commands.get(0).matches("1234,A,35,,\\d+,.*"));
		assertEquals(350, collar.alertRadius);

		info.onOptionsItemSelected(new RoboMenuItem(R.id.deviceinfo_menu_setalertradius));
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(20002)).setText("500");
		// The neutral button sends the same command by SMS instead: an smsto intent to the dog's
		// number with the text in sms_body. The server still has exactly one command, so this path
		// does not go through the server.
		press(AlertDialog.BUTTON_NEUTRAL);
		Intent sms = shadowOf(info).getNextStartedActivity();
		assertEquals("smsto:+358402000002", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").matches("1234,A,50,,\\d+,.*"));
		assertEquals(1, collar.commands.size());
	}

	/**
	 * On an online collar's menu, a wrong typed-back code is refused, and so is the reset
	 * of a collar kept without its password (no command can be built); the right code sends the
	 * reset and the map deletes the dog.
	 */
	@Test
	public void factoryResetNeedsTheTypedBackCode() throws Exception {
		// A type 7 dog, for which factory reset is visible on the menu.
		TrackedDevice rex = FollowDogTest.dog(7, "+358402000003", "Rex", 60.25, 24.75);
		CanvasActivity map = FollowDogTest.follow(rex);
		DeviceInfoActivity info = openInfo(map, rex);
		TrackingServer.Device collar = StandIns.server.device("+358402000003");
		// Three attempts on the same screen. The first types a wrong code. The second types the
		// right code but with no password, so no command can be built. The third succeeds and
		// finishes the screen.
		for (int attempt = 0; attempt < 3; attempt++) {
			choose(info, R.id.deviceinfo_menu_factoryreset);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			press(AlertDialog.BUTTON_POSITIVE);
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			// The confirm dialog's message contains the code; removing every non-digit leaves only
			// the code, assuming the message has no other digits.
			String code = shadowOf(confirm).getMessage().toString().replaceAll("\\D", "");
			((EditText) confirm.findViewById(20002)).setText(attempt == 0 ? String.valueOf(10000 - Integer.parseInt(code)) : code);
			// The password is changed after the confirm dialog appears and before the press, so
			// building the command sees null on the second attempt and "1234" otherwise.
			rex.password = attempt == 1 ? null : "1234";
			press(AlertDialog.BUTTON_POSITIVE);
			if (attempt < 2) {
				assertTrue(ShadowToast.showedToast(info.getString(attempt == 0
						? R.string.deviceinfo_error_invalidconfirmationcode : R.string.deviceinfo_failedtosendmessage)));
				assertFalse(info.isFinishing());
			}
		}
		// Only the third, successful attempt finishes the screen.
		assertTrue(info.isFinishing());
		FollowDogTest.await(() -> !collar.commands.isEmpty());
		assertTrue(collar.commands.get(0), collar.commands.get(0).startsWith("1234,X,99,,,,,,CLEARROUTES,"));
		// The result carries the dog's phone under "deletephone". Handing it back to the map with
		// RESULT_OK removes the dog from the session's contacts.
		Intent result = shadowOf(info).getResultIntent();
		assertEquals("+358402000003", result.getStringExtra("deletephone"));
		shadowOf(map).receiveResult(new Intent(map, DeviceInfoActivity.class), Activity.RESULT_OK, result);
		assertEquals(null, TalleRoApplication.getSession().contacts.findDevice("+358402000003"));
	}

	/**
	 * A VHF-BT collar heard through the connected receiver: the debug row takes
	 * "LOG", play tone and standing alert change the session, data channel and repeater mode go to
	 * the receiver, and the TX firmware update with its typed-back code asks the server for the
	 * file (GETVHFBTFW); the RX update is blocked (1120004) until "ADMIN" turns on admin mode.
	 */
	@Test
	@Config(shadows = {ManagedDialogs.class, AviusReceiver.Radio.class})
	public void vhfbtCollarSettingsDebugAndFirmware() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// The receiver with this name and address is set to hear collar 23456 near 60.5, 24.5.
		AviusReceiver.phone(app, true);
		AviusReceiver receiver = new AviusReceiver("AVIUS-0002", "00:11:22:33:44:02", false);
		receiver.collar(23456, 1234, 60.5, 24.5, 90, 4);
		receiver.region = 1; // localised, with a receiver firmware that repeats
		receiver.major = 8;
		// The dog's id "23456" and password "1234" match the collar the receiver hears; the await
		// below shows that the heard position reaches this dog.
		TrackedDevice rex = new TrackedDevice(6, "23456", "Rex", "1234", true, 5, 1, 100, 3, 4, "", null);
		TalleRoApplication.getSession().contacts.addDevice(rex);
		TalleRoApplication.setRecord(new SavedDevice(1, "00:11:22:33:44:02", 0));
		TalleRoApplication.initLicense();
		TalleRoApplication.enableLicense();
		ServiceController<VHFBTService> service = Robolectric.buildService(VHFBTService.class).create();
		// Robolectric does not start services itself. This loop hands every startService intent
		// the app queued, in order, to the one created service; the same loop runs again after the
		// menu actions.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			service.withIntent(i).startCommand(0, 1);
		FollowDogTest.await(() -> rex.state.position != null && TalleRoApplication.isSpecialMode());
		// Registers a TX firmware file on the server so the TX update has a file to ask for.
		StandIns.server.addFirmware("TX001.hex", "0011223344");
		DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class,
				new Intent().putExtra("phone", "23456")).setup().get();
		ChatSession session = TalleRoApplication.getSession();
		// The receiver's battery (full, so no low-battery notice) and data channel, as it sends them
		String battery = detail(info, R.string.deviceinfo_list_vhfbtreceiverbattery_title);
		assertEquals(DeviceInfoBuilder.formatBar(100, true), battery);
		assertEquals(info.getString(R.string.deviceinfo_list_vhfbtdatachannel_message, 1),
				detail(info, R.string.deviceinfo_list_vhfbtdatachannel_title));
		// The battery is full, so no toast repeats its level.
		assertFalse(ShadowToast.showedToast(info.getString(R.string.deviceinfo_list_vhfbtreceiverbattery_title) + ": " + battery));
		android.view.Menu menu = shadowOf(info).getOptionsMenu();
		assertTrue(menu.findItem(R.id.deviceinfo_menu_vhfbt_setdatachannel).isVisible());
		assertTrue(menu.findItem(R.id.deviceinfo_menu_vhfbt_repeatermode).isVisible());
		// For this VHF-BT dog the data channel and repeater items show while alert radius is
		// hidden, the reverse of the first test.
		assertFalse(menu.findItem(R.id.deviceinfo_menu_setalertradius).isVisible());

		// Three taps on debug row -50002 open a text dialog. The lowercase "log" still toggles
		// session.quiet, so the word is matched without regard to case.
		tap(info, -50002, 3);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(20002)).setText("log");
		boolean quiet = session.quiet;
		press(AlertDialog.BUTTON_POSITIVE);
		// Compared with the value read just before the press, so the check holds whichever way
		// quiet started.
		assertEquals(!quiet, session.quiet);

		info.onOptionsItemSelected(new RoboMenuItem(R.id.deviceinfo_menu_vhfbt_playtoneondata));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		press(AlertDialog.BUTTON_POSITIVE);
		// Choosing item 1 of the play-tone list marks the session as needing an update.
		assertTrue(session.needsUpdate);
		info.onOptionsItemSelected(new RoboMenuItem(R.id.deviceinfo_menu_vhfbt_standingalert));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		press(AlertDialog.BUTTON_POSITIVE);
		// Item 2 of the standing alert list makes this collar the standing-alert device with
		// 180000 ms.
		assertEquals(23456, session.standingAlertDevice);
		assertEquals(180000, session.standingAlertTime); // "3 minutes", in ms as StopDetector reads it
		assertEquals(info.getString(R.string.deviceinfo_settingchanged), ShadowToast.getTextOfLatestToast());
		info.onOptionsItemSelected(new RoboMenuItem(R.id.deviceinfo_menu_vhfbt_setdatachannel));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		press(AlertDialog.BUTTON_POSITIVE);
		info.onOptionsItemSelected(new RoboMenuItem(R.id.deviceinfo_menu_vhfbt_repeatermode));
		// The repeater mode needs two confirmations: one positive press on a first dialog, then
		// item 1 of a choice list and another positive press.
		press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		press(AlertDialog.BUTTON_POSITIVE);
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			service.withIntent(i).startCommand(0, 1);
		// The receiver hears the data channel (the second of its region's channels) and the repeater tag
		FollowDogTest.await(() -> receiver.heard.stream().anyMatch(h -> h.startsWith("@1234,^,")));
		assertTrue(receiver.heard.toString(), receiver.heard.contains("@1234,d,2,"));
		assertTrue(receiver.heard.toString(), receiver.heard.stream().anyMatch(h -> h.startsWith("@1234,^,")));

		info.onOptionsItemSelected(new RoboMenuItem(R.id.deviceinfo_menu_vhfbt_updatefirmware_tx));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The TX update asks for a typed-back code, read from the dialog message as in the reset
		// test.
		String code = shadowOf(confirm).getMessage().toString().replaceAll("\\D", "");
		((EditText) confirm.findViewById(20002)).setText(code);
		press(AlertDialog.BUTTON_POSITIVE);
		// Confirming finishes the screen. The firmware request reaches the server later and names
		// the file (fn) and the collar (di).
		assertTrue(info.isFinishing());
		FollowDogTest.await(() -> StandIns.server.lastRequest("GETVHFBTFW") != null);
		assertEquals("TX001.hex", StandIns.server.lastRequest("GETVHFBTFW").get("fn"));
		assertEquals("23456", StandIns.server.lastRequest("GETVHFBTFW").get("di"));

		// The RX update waits for the TX one (1120004) until "ADMIN" on the debug row; then it takes a file name.
		info = Robolectric.buildActivity(DeviceInfoActivity.class, new Intent().putExtra("phone", "23456")).setup().get();
		info.onOptionsItemSelected(new RoboMenuItem(R.id.deviceinfo_menu_vhfbt_updatefirmware_rx));
		assertEquals(info.getString(R.string.deviceinfo_dialog_vhfbt_txshouldbeupdatedfirst),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		tap(info, -50002, 3);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(20002)).setText("admin");
		press(AlertDialog.BUTTON_POSITIVE);
		info.onOptionsItemSelected(new RoboMenuItem(R.id.deviceinfo_menu_vhfbt_updatefirmware_rx));
		// Once admin mode is on, the RX dialog offers the file name RX001.hex, and its request
		// carries dt "1".
		assertEquals("RX001.hex", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(20002)).getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(info.isFinishing());
		FollowDogTest.await(() -> "RX001.hex".equals(StandIns.server.lastRequest("GETVHFBTFW").get("fn")));
		assertEquals("1", StandIns.server.lastRequest("GETVHFBTFW").get("dt"));
		// Undoes enableLicense.
		TalleRoApplication.disableLicense();
	}

	/** The blocked case: with the receiver not connected, a collar-side update is outside the admin range. */
	@Test
	public void collarUpdateWithoutReceiverIsOutsideAdminRange() throws Exception {
		// No receiver is connected in this test; only the dog is added to the session.
		TalleRoApplication.getSession().contacts.addDevice(new TrackedDevice(6, "34567", "Rex", "1234", true, 5, 1, 100, 3, 4, "", null));
		DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class,
				new Intent().putExtra("phone", "34567")).setup().get();
		info.onOptionsItemSelected(new RoboMenuItem(R.id.deviceinfo_menu_vhfbt_updatefirmware_tx));
		assertEquals(info.getString(R.string.deviceinfo_dialog_vhfbt_collar_outside_adminrange),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		// The positive button only closes the notice; no update starts and the screen stays open.
		assertFalse(info.isFinishing());
	}
}
