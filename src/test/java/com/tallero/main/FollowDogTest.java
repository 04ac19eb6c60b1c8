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

import app.session.ChatSession;
import app.track.TrackedDevice;
import stubs.TrackingServer;

/** Following a dog from the map's target panel (jobs 10-15). */
@RunWith(AppTestRunner.class)
public class FollowDogTest {

	/** A GSM collar (type 0) that both the app and the server stand-in know. */
	static TrackedDevice dog(String phone, String name, double lat, double lon) {
		StandIns.server.addDevice(phone, 0, name, "1234", lat, lon);
		TrackedDevice d = new TrackedDevice(0, phone, name, "1234", true, 5, 1, 100, 3, 4, "", null);
		TalleRoApplication.getSession().contacts.addDevice(d);
		return d;
	}

	/** Job 10: a row of the device list and a recent item of the drawer select the dog shown. */
	@Test
	public void listRowAndRecentItemSelectTheDog() throws Exception {
		dog("+358401000001", "Rex", 60.5, 24.5);
		dog("+358401000002", "Musti", 61.0, 25.0);
		CanvasActivity map = SettingsActivityTest.openMap();
		ChatSession session = TalleRoApplication.getSession();
		map.handleMenuAction(2057);
		Intent open = shadowOf(map).getNextStartedActivity();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, open).setup().get();
		RecyclerView rows = list.findViewById(R.id.device_list);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.message_container).performClick();
		Intent result = shadowOf(list).getResultIntent();
		String chosen = result.getStringExtra("selectedphone");
		assertNotNull(chosen);
		shadowOf(map).receiveResult(open, Activity.RESULT_OK, result);
		assertEquals(chosen, session.contacts.currentId);
		assertEquals(1, session.attempts);
		assertEquals(chosen, TalleRoApplication.getDatabase().getPhone(20500));

		String other = chosen.equals("+358401000001") ? "+358401000002" : "+358401000001";
		session.contacts.setCurrentId(other);
		ListView drawer = map.findViewById(R.id.mapcanvas_drawer);
		map.refreshDrawer();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (drawer.getAdapter().getItemId(i) == 20500)
				drawer.performItemClick(null, i, 20500);
		assertEquals(chosen, session.contacts.currentId);
	}

	/** The map with this dog selected and centred on, as the device list leaves it. */
	static CanvasActivity follow(TrackedDevice d) throws Exception {
		CanvasActivity map = SettingsActivityTest.openMap();
		TalleRoApplication.getSession().contacts.setCurrentId(d.phone);
		TalleRoApplication.getSession().setBirthTime(1);
		return map;
	}

	/** Job 11: the centre button locates the dog (GETLOC moves it); a repeat within the wait asks GETLIV. */
	@Test
	public void locateNowMovesTheDogAndARepeatAsksLive() throws Exception {
		TrackedDevice rex = dog("+358401000003", "Rex", 60.25, 24.75);
		CanvasActivity map = follow(rex);
		map.findViewById(R.id.map_target_center).performClick();
		RegistrationActivityTest.await(() -> rex.state.position != null);
		assertEquals(60.25, rex.state.position.latitude, 1e-4);
		assertEquals(24.75, rex.state.position.longitude, 1e-4);
		assertEquals("+358401000003", StandIns.server.lastRequest("GETLOC").get("d0"));
		assertEquals(null, StandIns.server.lastRequest("GETLIV"));
		// The map follows the dog to new tiles: the worker is done with the GETLOC when the user taps again
		RegistrationActivityTest.await(() -> "GETMAP".equals(StandIns.server.lastCommand()));
		map.findViewById(R.id.map_target_center).performClick();
		RegistrationActivityTest.await(() -> StandIns.server.lastRequest("GETLIV") != null);
		assertEquals("3", StandIns.server.lastRequest("GETLIV").get("gm"));
	}
}
