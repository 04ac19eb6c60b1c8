/*
 * Follows a dog from the map: the device list and drawer select it, the target panel's buttons
 * locate it, text it, call it and load its route, and its info rows send settings. dog registers
 * the same collar with StandIns.server and the session's contacts, and follow opens the map with
 * it selected and the start notice dismissed. Work runs on the app's threads, so await polls a
 * condition while draining the main looper. Requests are checked through what StandIns.server
 * records.
 */
package com.tallero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.session.ChatSession;
import app.track.TrackedDevice;
import stubs.TrackingServer;

/** Following a dog from the map's target panel. */
@RunWith(AppTestRunner.class)
public class FollowDogTest {

	/** Waits (up to 30 s, the machine is shared) on the app's threads until the condition holds. */
	static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds of 100 ms. It returns silently on timeout, so the assertion after it
		// is what reports a failure.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			// Idling the main looper runs UI work that background replies have posted.
			ShadowLooper.idleMainLooper();
		}
	}

	/** A GSM collar (type 0) that both the app and the server stand-in know. */
	static TrackedDevice dog(String phone, String name, double lat, double lon) {
		// Type 0 is the GSM collar.
		return dog(0, phone, name, lat, lon);
	}

	/** A collar of this type (0 GSM, 7 online) that both the app and the server stand-in know. */
	static TrackedDevice dog(int type, String phone, String name, double lat, double lon) {
		// The password "1234" given here is the one the later SMS and server commands start with.
		StandIns.server.addDevice(phone, type, name, "1234", lat, lon);
		// The app's copy uses the same type, phone, name and password as the server's, so requests
		// for it are answered.
		TrackedDevice d = new TrackedDevice(type, phone, name, "1234", true, 5, 1, 100, 3, 4, "", null);
		// Adding it to the session's contacts makes it appear in the device list and the map.
		TalleRoApplication.getSession().contacts.addDevice(d);
		return d;
	}

	/** A row of the device list and a recent item of the drawer select the dog shown. */
	@Test
	public void listRowAndRecentItemSelectTheDog() throws Exception {
		// Two dogs give the list two rows, so picking one is a real choice.
		dog("+358401000001", "Rex", 60.5, 24.5);
		dog("+358401000002", "Musti", 61.0, 25.0);
		CanvasActivity map = SettingsActivityTest.openMap();
		ChatSession session = TalleRoApplication.getSession();
		// The menu action starts the device list; its intent is taken next and used to build that
		// screen.
		map.handleMenuAction(2057);
		Intent open = shadowOf(map).getNextStartedActivity();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, open).setup().get();
		RecyclerView rows = list.findViewById(R.id.device_list);
		// The RecyclerView is measured and laid out by hand, or it has no view holders to click.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		// Clicks the message area of the second row, which sets the result with the chosen phone.
		rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.message_container).performClick();
		Intent result = shadowOf(list).getResultIntent();
		String chosen = result.getStringExtra("selectedphone");
		assertNotNull(chosen);
		// The result is handed back to the map, which selects the dog, turns centring on and
		// records it among the recent phones.
		shadowOf(map).receiveResult(open, Activity.RESULT_OK, result);
		assertEquals(chosen, session.contacts.currentId);
		assertEquals(1, session.centerMode);
		assertEquals(chosen, TalleRoApplication.getRecentPhones().getPhone(20500));

		// The other dog is selected so that the drawer click has to switch back.
		String other = chosen.equals("+358401000001") ? "+358401000002" : "+358401000001";
		session.contacts.setCurrentId(other);
		ListView drawer = map.findViewById(R.id.mapcanvas_drawer);
		// Drawer rows are found by item id 20500, the id under which the recent phone was checked
		// above.
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (drawer.getAdapter().getItemId(i) == 20500)
				drawer.performItemClick(null, i, 20500);
		assertEquals(chosen, session.contacts.currentId);
	}

	/** The map with this dog selected and centred on, as the device list leaves it. */
	static CanvasActivity follow(TrackedDevice d) throws Exception {
		CanvasActivity map = SettingsActivityTest.openMap();
		// Selects the dog and centring mode 1, the state the device list result leaves.
		TalleRoApplication.getSession().contacts.setCurrentId(d.phone);
		TalleRoApplication.getSession().setCenterMode(1);
		// The start left a notice on the map (storage not available before the permission); OK it
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The notice is dismissed with OK so later dialogs read by getLatestAlertDialog are the
		// ones the panel opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		return map;
	}

	/** The centre button locates the dog (GETLOC moves it); a repeat within the wait asks GETLIV. */
	@Test
	public void locateNowMovesTheDogAndARepeatAsksLive() throws Exception {
		TrackedDevice rex = dog("+358401000003", "Rex", 60.25, 24.75);
		CanvasActivity map = follow(rex);
		// The first tap sends GETLOC, and the reply sets the dog's position to where the server
		// placed it.
		map.findViewById(R.id.map_target_center).performClick();
		await(() -> rex.state.position != null);
		assertEquals(60.25, rex.state.position.latitude, 1e-4);
		assertEquals(24.75, rex.state.position.longitude, 1e-4);
		assertEquals("+358401000003", StandIns.server.lastRequest("GETLOC").get("d0"));
		// The map follows the dog to new tiles: the worker is done with the GETLOC when the user taps again
		await(() -> "GETMAP".equals(StandIns.server.lastCommand()));
		// The second tap asks GETLIV instead, with gm "3" in the request.
		map.findViewById(R.id.map_target_center).performClick();
		await(() -> StandIns.server.lastRequest("GETLIV") != null
				&& "+358401000003".equals(StandIns.server.lastRequest("GETLIV").get("d0")));
		assertEquals("+358401000003", StandIns.server.lastRequest("GETLIV").get("d0"));
		assertEquals("3", StandIns.server.lastRequest("GETLIV").get("gm"));
	}

	/** Locate by SMS hands the SMS app command 250; the call button dials the collar. */
	@Test
	public void locateBySmsAndCallTheCollar() throws Exception {
		TrackedDevice rex = dog("+358401000004", "Rex", 60.25, 24.75);
		CanvasActivity map = follow(rex);
		// The SMS intent targets the collar's number, and its body begins with the password and
		// the L command.
		map.findViewById(R.id.map_target_locatesms).performClick();
		Intent sms = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:+358401000004", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("1234,L,,"));
		// The call button only opens the dialler with the number; it does not place the call.
		map.findViewById(R.id.map_target_call).performClick();
		Intent dial = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+358401000004", dial.getDataString());
	}

	/** The route screen asks GETTRK for the chosen hour; the reply draws a route of several points. */
	@Test
	public void routeForAnHourLoadsSeveralPoints() throws Exception {
		TrackedDevice rex = dog("+358401000005", "Rex", 60.25, 24.75);
		TrackingServer.Device collar = StandIns.server.device("+358401000005");
		// The collar's start is set three hours back, so it has history for the hour asked; speed
		// 6 makes its reports move.
		collar.start -= 3 * 3600_000L;
		collar.speed = 6;
		CanvasActivity map = follow(rex);
		map.findViewById(R.id.map_target_gettrack).performClick();
		DeviceRouteActivity route = Robolectric.buildActivity(DeviceRouteActivity.class,
				shadowOf(map).getNextStartedActivity()).setup().get();
		((android.widget.SeekBar) route.findViewById(R.id.deviceroute_lengthmins)).setProgress(2);
		// Read before loading, so the sent end time can be bounded around it.
		long now = System.currentTimeMillis() / 1000;
		route.findViewById(R.id.deviceroute_load).performClick();
		// The route screen closes at once; the track loads on the app's threads afterwards.
		assertTrue(route.isFinishing());
		// The toast count is size - 1, since the last report is added on top of the track points.
		await(() -> rex.size() > 1 && ShadowToast.showedToast(
				route.getString(R.string.dogpsdata_dialog_trackloaded, String.valueOf(rex.size() - 1))));
		java.util.Map<String, String> sent = StandIns.server.lastRequest("GETTRK");
		assertEquals("60", sent.get("tle"));
		assertEquals("1234", sent.get("p0"));
		// The end time is the next minute, in epoch seconds
		long tti = Long.parseLong(sent.get("tti"));
		// The end time is a whole minute within one minute of now.
		assertTrue(tti > now - 60 && tti <= now + 60 && tti % 60 == 0);
		// A report a minute over the hour that ends now, and the last report (TD) on top
		assertTrue(rex.size() >= 59 && rex.size() <= 61);
		assertTrue(ShadowToast.showedToast(route.getString(R.string.dogpsdata_dialog_trackloaded, String.valueOf(rex.size() - 1))));
	}

	/** The panel's info row with this command, clicked. */
	static void tapRow(CanvasActivity map, int command) {
		// Rows are matched by item id, not by position, since the panel's rows vary with what the
		// dog has reported.
		ListView rows = map.findViewById(R.id.target_deviceinfo);
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (rows.getAdapter().getItemId(i) == command) {
				rows.performItemClick(null, i, command);
				return;
			}
		// Fails loudly when the panel has no such row, rather than tapping the wrong one.
		throw new AssertionError("no row " + command);
	}

	/** A panel row's setting goes through the server (the next report shows it) or by SMS. */
	@Test
	public void quickSettingsThroughTheServerAndBySms() throws Exception {
		TrackedDevice rex = dog("+358401000006", "Rex", 60.25, 24.75);
		TrackingServer.Device collar = StandIns.server.device("+358401000006");
		// Interval 1 makes the collar report often enough for the setting to show in the next
		// report.
		collar.interval = 1;
		CanvasActivity map = follow(rex);
		map.findViewById(R.id.map_target_center).performClick();
		// Waits until the first located report has filled the state, with distance 60 and sector
		// 0.
		await(() -> rex.state.getDistance() == 60);
		assertEquals(0, rex.state.getSectorIndex());
		ListView rows = map.findViewById(R.id.target_deviceinfo);
		await(() -> rows.getAdapter().getCount() > 1);
		// The battery row opens the power mode choice (201)
		tapRow(map, 201);
		android.app.AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the third power mode; OK sends it through the server, which acknowledges with a
		// toast.
		shadowOf(choice).clickOnItem(2);
		choice.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedToast(map.getString(R.string.deviceinfo_gprscommandsent)));
		await(() -> !collar.commands.isEmpty());
		// The collar's first queued command carries the password, P and mode 2.
		assertTrue(collar.commands.get(0), collar.commands.get(0).startsWith("1234,P,2,"));
		// Gives the collar time for its next report, which carries the new mode.
		Thread.sleep(1500); // the collar's next report
		map.findViewById(R.id.map_target_center).performClick();
		// Sector index 2 is the new power mode as the next report shows it.
		await(() -> rex.state.getSectorIndex() == 2);
		assertEquals(2, rex.state.getSectorIndex());
		// The "PLUS interval" row opens the PLUS interval choice (207): 30 s goes out as "J,30:480"
		tapRow(map, 207);
		choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.deviceinfo_dialog_plusintervaltitle), shadowOf(choice).getTitle().toString());
		// The third PLUS interval choice is 30 s, and the collar's second command starts
		// "1234,J,30:480,".
		shadowOf(choice).clickOnItem(2);
		choice.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> collar.commands.size() > 1);
		assertTrue(collar.commands.get(1), collar.commands.get(1).startsWith("1234,J,30:480,"));

		tapRow(map, 208);
		android.app.AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button sends the O setting by SMS instead of through the server.
		input.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		Intent sms = shadowOf(map).getNextStartedActivity();
		assertEquals("smsto:+358401000006", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("1234,O,0,"));
		// The SMS path adds nothing to the collar's commands, so there are still only two.
		assertEquals(2, collar.commands.size());
	}

	/** Route length in 30-minute steps (at least 2 min) and the picked end time in epoch seconds. */
	@Test
	public void routeLengthAndEndTimeArithmetic() throws Exception {
		dog("+358401000007", "Rex", 60.25, 24.75);
		// The route screen is opened directly with the phone extra, without the map.
		DeviceRouteActivity route = Robolectric.buildActivity(DeviceRouteActivity.class,
				new Intent().putExtra("phone", "+358401000007")).setup().get();
		android.widget.SeekBar length = route.findViewById(R.id.deviceroute_lengthmins);
		android.widget.TextView shown = route.findViewById(R.id.deviceroute_lengthvalue);
		length.setProgress(3);
		assertEquals("1 h, 30 min", shown.getText().toString());
		length.setProgress(1);
		assertEquals("30 min", shown.getText().toString());
		// Progress 0 is the two-minute minimum instead of 0 minutes.
		length.setProgress(0);
		assertEquals("2 min", shown.getText().toString());
		route.findViewById(R.id.deviceroute_date).performClick();
		android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		// Picker months count from 0, as Calendar's do, so month 6 here and in the expected
		// Calendar below agree.
		date.updateDate(2024, 6, 21);
		date.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
		route.findViewById(R.id.deviceroute_endtime).performClick();
		android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowAlertDialog.getLatestDialog();
		time.updateTime(9, 5);
		time.getButton(android.app.TimePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The picked time shows as hour, colon and two-digit minute.
		assertEquals("9:05", ((android.widget.EditText) route.findViewById(R.id.deviceroute_endtime)).getText().toString());
		route.findViewById(R.id.deviceroute_load).performClick();
		await(() -> StandIns.server.lastRequest("GETTRK") != null
				&& "+358401000007".equals(StandIns.server.lastRequest("GETTRK").get("d0")));
		java.util.Calendar end = java.util.Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so the expected value is the exact picked
		// minute in local time.
		end.clear();
		end.set(2024, 6, 21, 9, 5);
		// tti is the picked end in epoch seconds, without rounding to the next minute.
		assertEquals(String.valueOf(end.getTimeInMillis() / 1000), StandIns.server.lastRequest("GETTRK").get("tti"));
		// Progress 0 goes out as tle "2".
		assertEquals("2", StandIns.server.lastRequest("GETTRK").get("tle"));
	}
}
