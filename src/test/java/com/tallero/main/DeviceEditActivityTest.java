/*
 * Covers the device screens: the basic editor for a new or stored dog, and the online editor that
 * reads and writes a collar's configuration on the server. It also covers the APN screen, which
 * builds an SMS command, and the PLUS automatic screen, whose command the server relays. Every
 * test first runs DeviceListActivityTest's startupSent, and most helpers (dialog, message, click,
 * list, row, action, seed, waitFor, pickContact) are that class's static members. Checks are made
 * on the session's contacts, the intents the screens start, and the device records held by
 * StandIns.server.
 */
package com.tallero.main;

import static com.tallero.main.DeviceListActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.track.TrackedDevice;
import stubs.TrackingServer;

@RunWith(AppTestRunner.class)
public class DeviceEditActivityTest {

	@Before
	public void startupSent() throws Exception {
		// Runs the other class's setup on a new instance, so both classes start from the same
		// state.
		new DeviceListActivityTest().startupSent();
	}

	static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** A new dog without a name is refused; with the phone and name picked from the contacts, it is saved and the list is asked for the APN wizard; opened again it is edited in place; opened with another type and password but left unsaved, it keeps its own. */
	@Test
	public void createThenEdit() throws Exception {
		DeviceEditActivity e = Robolectric.buildActivity(DeviceEditActivity.class, new Intent().putExtra("devicetype", 0)).setup().get();
		// A new type-0 dog opens with the phone field prefilled with +358.
		assertEquals("+358", ((EditText) e.findViewById(R.id.deviceedit_phone)).getText().toString());
		// This phone is replaced by the contact pick below, so the saved number comes from the
		// contact.
		type(e, R.id.deviceedit_phone, "040 765 2222");
		type(e, R.id.deviceedit_password, "4321");
		e.onOptionsItemSelected(new RoboMenuItem(R.id.deviceedit_menu_save));
		// A save with an empty name only shows the error; nothing is stored.
		assertEquals(e.getString(R.string.deviceedit_error_nameempty), message(dialog()));
		e.onOptionsItemSelected(new RoboMenuItem(R.id.deviceedit_menu_pickcontact));
		pickContact(e, "Rex", "040 765 1111");
		e.onOptionsItemSelected(new RoboMenuItem(R.id.deviceedit_menu_save));
		Intent result = shadowOf(e).getResultIntent();
		String phone = result.getStringExtra("phone");
		TrackedDevice rex = TalleRoApplication.getSession().contacts.findDevice(phone);
		assertEquals("Rex", rex.name);
		// The contact's "040 765 1111" is stored as 358407651111: spaces are dropped and the
		// leading 0 becomes 358.
		assertEquals("358407651111", phone);
		assertEquals("4321", rex.password);
		assertTrue(result.getBooleanExtra("showAPNwizard", false));
		DeviceEditActivity edit = Robolectric.buildActivity(DeviceEditActivity.class, new Intent().putExtra("phone", phone)).setup().get();
		assertEquals("Rex", ((EditText) edit.findViewById(R.id.deviceedit_name)).getText().toString());
		type(edit, R.id.deviceedit_name, "Rexi");
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.deviceedit_menu_save));
		assertTrue(edit.isFinishing());
		assertEquals("Rexi", TalleRoApplication.getSession().contacts.findDevice(phone).name);
		// Editing changed the name in place: there is still exactly one dog.
		assertEquals(1, TalleRoApplication.getSession().contacts.size());
		// Opened with another type and password and left unsaved, the stored dog keeps its own
		DeviceEditActivity left = Robolectric.buildActivity(DeviceEditActivity.class, new Intent().putExtra("phone", phone)
				.putExtra("devicetype", 5).putExtra("password", "9999")).setup().get();
		// The form shows the password from the intent, yet finishing without a save leaves the
		// stored type 0 and password 4321.
		assertEquals("9999", ((EditText) left.findViewById(R.id.deviceedit_password)).getText().toString());
		left.finish();
		assertEquals(0, TalleRoApplication.getSession().contacts.findDevice(phone).deviceType);
		assertEquals("4321", TalleRoApplication.getSession().contacts.findDevice(phone).password);
	}

	/** A type-0 collar with an M2M number is saved only once the R10 confirmation is answered Yes. */
	@Test
	public void m2mNumberAsksTheR10Confirmation() throws Exception {
		DeviceEditActivity e = Robolectric.buildActivity(DeviceEditActivity.class, new Intent().putExtra("devicetype", 0)).setup().get();
		// The number becomes 358401234567890, the key the lookups below use.
		type(e, R.id.deviceedit_phone, "+358 40 1234 567890");
		type(e, R.id.deviceedit_password, "4321");
		type(e, R.id.deviceedit_name, "Iot");
		e.onOptionsItemSelected(new RoboMenuItem(R.id.deviceedit_menu_save));
		android.app.AlertDialog confirm = dialog();
		assertEquals(e.getString(R.string.deviceedit_error_R10confirmation), message(confirm));
		// Nothing is stored while the confirmation is still open.
		assertNull(TalleRoApplication.getSession().contacts.findDevice("358401234567890"));
		click(confirm, android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals("Iot", TalleRoApplication.getSession().contacts.findDevice("358401234567890").name);
		assertTrue(e.isFinishing());
	}

	/** The list's edit of a located online collar opens the online editor, which loads the configuration (GETDEVCFG) and saves changed values to the server (PUTDEVCFG). */
	@Test
	public void onlineEditorLoadsAndSaves() throws Exception {
		TrackedDevice ressu = FollowDogTest.dog(7, "70002222", "Ressu", 61.2, 24.1);
		TrackingServer.Device d = StandIns.server.device("70002222");
		d.adminPassword = "9999";
		// Setting admin1 to the account's own login ties the collar to this account on the server.
		d.admin1 = TalleRoApplication.getAccountStore().account.login;
		CanvasActivity map = FollowDogTest.follow(ressu);
		map.findViewById(R.id.map_target_center).performClick();
		// The dog must have a valid state before the list offers the online editor.
		FollowDogTest.await(() -> ressu.state.valid);
		map.handleMenuAction(2057);
		DeviceListActivity list = list(shadowOf(map).getNextStartedActivity());
		action(list, R.id.devicelist_actionmode_edit, row(list, "70002222"));
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(DeviceEdit2Activity.class.getName(), open.getComponent().getClassName());
		DeviceEdit2Activity e = Robolectric.buildActivity(DeviceEdit2Activity.class, open).setup().get();
		// The password field filling in shows that the configuration has arrived.
		waitFor(() -> ((EditText) e.findViewById(R.id.deviceedit2_password)).getText().toString().equals("1234"));
		assertEquals("Ressu", ((EditText) e.findViewById(R.id.deviceedit2_name)).getText().toString());
		// Admin phone 1 holds the account's own login and cannot be edited.
		assertFalse(e.findViewById(R.id.deviceedit2_adminphone1).isEnabled());
		type(e, R.id.deviceedit2_name, "Rekku");
		type(e, R.id.deviceedit2_adminphone2, "0401112233");
		e.onOptionsItemSelected(new RoboMenuItem(R.id.deviceedit2_menu_save));
		assertTrue(e.isFinishing());
		assertEquals("Rekku", TalleRoApplication.getSession().contacts.findDevice("70002222").name);
		waitFor(() -> "Rekku".equals(d.name));
		// "0401112233" is sent as 358401112233, in the same form as the stored phones.
		assertEquals("358401112233", d.admin2);
		// The admin password was not edited, so the server keeps 9999.
		assertEquals("9999", d.adminPassword);
	}

	/** The APN command text: the typed APN goes by SMS as command 210 (lower case, no tag), the tag is kept, and "start PLUS" sends 207 "60" when the screen comes back. */
	@Test
	public void apnBySms() throws Exception {
		TrackedDevice dog = seed(0, "+358405550000", "Apu", false);
		ActivityController<DeviceAPNActivity> c = Robolectric.buildActivity(DeviceAPNActivity.class, new Intent().putExtra("phone", "+358405550000")).setup();
		DeviceAPNActivity a = c.get();
		type(a, R.id.deviceapn_apnvalue, "Internet.Test");
		((CheckBox) a.findViewById(R.id.deviceapn_startplus)).setChecked(true);
		a.findViewById(R.id.deviceapn_submit).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("smsto:+358405550000", sms.getDataString());
		// The APN is sent in lower case in the SMS body.
		assertEquals("1234,I,,internet.test,", sms.getStringExtra("sms_body"));
		// The dog's tag keeps the APN as it was typed, in its original case.
		assertEquals("Internet.Test", dog.getTag());
		// Pause and resume stand for returning from the SMS app; only then is the second SMS
		// started.
		c.pause().resume();
		assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("sms_body").startsWith("1234,G,60,"));

		// An M2M collar's screen offers the M2M operators, whose APN the pick fills in
		seed(0, "358401234567890", "Iot", false);
		DeviceAPNActivity m2m = Robolectric.buildActivity(DeviceAPNActivity.class, new Intent().putExtra("phone", "358401234567890")).setup().get();
		Spinner operators = m2m.findViewById(R.id.deviceapn_network);
		// This collar's screen offers two operators; picking the one at position 1 fills the APN
		// field.
		assertEquals(2, operators.getAdapter().getCount());
		operators.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("internet.telia.iot", ((EditText) m2m.findViewById(R.id.deviceapn_apnvalue)).getText().toString());
	}

	/** PLUS automatic, from an online collar's DeviceInfo menu, relays command 304 with the chosen speed range and bark limit through the server (GETLOC dco). */
	@Test
	public void plusAutoRelayed() throws Exception {
		TrackedDevice pate = FollowDogTest.dog(7, "70003333", "Pate", 61.3, 24.2);
		TrackingServer.Device d = StandIns.server.device("70003333");
		DeviceInfoActivity info = DeviceInfoActivityTest.openInfo(FollowDogTest.follow(pate), pate);
		DeviceInfoActivityTest.choose(info, R.id.deviceinfo_menu_setplusauto);
		DevicePlusAutoActivity a = Robolectric.buildActivity(DevicePlusAutoActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		((Spinner) a.findViewById(R.id.deviceplusauto_speedrange)).setSelection(2);
		((Spinner) a.findViewById(R.id.deviceplusauto_barklimit)).setSelection(2);
		// Idling delivers the spinners' selection callbacks before submit reads them.
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.deviceplusauto_submit).performClick();
		assertTrue(a.isFinishing());
		// The server records the relayed command; waiting for it shows the relay happened.
		waitFor(() -> !d.commands.isEmpty());
		// The picks at position 2 of both spinners appear as "5 15 10" in the relayed command.
		assertTrue(d.commands.get(0), d.commands.get(0).startsWith("1234,U,5 15 10,"));
	}
}
