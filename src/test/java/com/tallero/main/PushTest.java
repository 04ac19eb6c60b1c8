/*
 * Tests how TalleRoFirebaseMessagingService handles incoming messages and new tokens, plus the map
 * screen's position poller and its account-info refresh. Messages are built as Bundles of
 * key/value pairs and handed to a newly created service. Dogs are registered in the session's
 * contacts. Results are read from a dog's tracked state, from posted notifications, or from the
 * last request StandIns.server recorded. Tests that wait on background threads poll with await,
 * which mixes real sleeps with main-looper time.
 */
package com.tallero.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

import com.google.firebase.messaging.RemoteMessage;

import app.track.TrackedDevice;

/** Push messages, dog alerts, background polling and the 30-minute report. */
@RunWith(AppTestRunner.class)
public class PushTest {

	/**
	 * Up to 150 rounds of a 100 ms sleep and 100 ms of looper time, about 15 s; it returns quietly
	 * on timeout, so callers assert afterwards.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** As FCM hands a message to the service: its keys and values in a Bundle. */
	static void push(String... pairs) {
		// pairs is read two at a time, key then value; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		Bundle b = new Bundle();
		for (int i = 0; i < pairs.length; i += 2)
			b.putString(pairs[i], pairs[i + 1]);
		// A new service per push, so nothing kept by an earlier service object carries over; the
		// message is handled synchronously on the test thread.
		Robolectric.buildService(TalleRoFirebaseMessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage(b));
	}

	static TrackedDevice dog(String phone, String name) {
		// Adding the device to the session's contacts lets messages carrying its phone find it;
		// the other constructor arguments are the same for every dog.
		TrackedDevice d = new TrackedDevice(0, phone, name, "", true, 100, 0, 10, 0, 2, "", "");
		TalleRoApplication.getSession().contacts.addDevice(d);
		return d;
	}

	/** A compact collar report (X5) at this latitude and longitude. */
	static String report(String lat, String lon) {
		// lat and lon sit between a fixed prefix and suffix; callers pass 11-character values such
		// as "061.5000000", which the asserts read back as 61.5.
		return "X50020261215120000" + lat + lon + "000000000006400";
	}

	/** A GSM collar's L sentence with this event at column 33. */
	static String event(char code) {
		// The prefix is 33 characters, so code lands at index 33 (counting from 0), followed by
		// 120 zeros.
		return "L120000A6130.000N02342.000E000000" + code + "0".repeat(120);
	}

	static List<Notification> notifications() {
		NotificationManager m = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		return shadowOf(m).getAllNotifications();
	}

	/** A data push with two LOC segments moves both dogs. */
	@Test
	public void pushWithTwoPositionsMovesBothDogs() {
		// Both LOC commands are joined in one "da" value, each starting at its own "?cmd=".
		TrackedDevice rex = dog("35850000201", "Rex"), bella = dog("35850000202", "Bella");
		push("da", "?cmd=LOC&ph=35850000201&da=" + report("061.5000000", "023.7000000") + "&el=5"
				+ "?cmd=LOC&ph=35850000202&da=" + report("062.2500000", "025.7500000") + "&el=5");
		// The 1e-4 degree tolerance absorbs rounding when the position is parsed.
		assertEquals(61.5, rex.state.position.latitude, 1e-4);
		assertEquals(23.7, rex.state.position.longitude, 1e-4);
		assertEquals(62.25, bella.state.position.latitude, 1e-4);
		assertEquals(25.75, bella.state.position.longitude, 1e-4);
		assertNotNull(rex.current);
		assertNotNull(bella.current);
	}

	/** A notification payload becomes a system notification that opens the map. */
	@Test
	public void notificationPushOpensTheMap() {
		// Keys with the gcm.n. prefix are how FCM carries a notification payload in the message
		// bundle.
		push("gcm.n.e", "1", "gcm.n.title", "Rex", "gcm.n.body", "Rex is home");
		Notification n = notifications().get(0);
		assertEquals("Rex is home", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("UC_34984", n.getChannelId());
		// contentIntent is a PendingIntent; its shadow returns the Intent it wraps.
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(CanvasActivity.class.getName(), opens.getComponent().getClassName());
	}

	/** A bark status from a dog becomes the insistent alarm on its channel; so do A and K. */
	@Test
	public void barkStatusPostsAlarm() {
		dog("35850000203", "Rex");
		push("ph", "35850000203", "me", event('B'), "el", "5");
		Notification n = notifications().get(0);
		assertEquals("UC_34984", n.getChannelId());
		// Masking with FLAG_INSISTENT checks that bit alone, whatever other flags are set.
		assertEquals(Notification.FLAG_INSISTENT, n.flags & Notification.FLAG_INSISTENT);
		assertEquals(title(R.string.dogpsdata_dialog_barkalert), n.extras.getString(Notification.EXTRA_TITLE));
		// Each later push for the same dog has to change the title that get(0) returns.
		push("ph", "35850000203", "me", event('A'), "el", "5");
		assertEquals(title(R.string.dogpsdata_dialog_alertradiusalert), notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		push("ph", "35850000203", "me", event('K'), "el", "5");
		assertEquals(title(R.string.dogpsdata_dialog_standalert), notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	static String title(int id) {
		// Fills the string's one argument with "Rex", the name the tests give their dog.
		return RuntimeEnvironment.getApplication().getString(id, "Rex");
	}

	/** A status with an event code that is no alert posts nothing. */
	@Test
	public void unknownStatusCodeDoesNothing() {
		dog("35850000204", "Rex");
		push("ph", "35850000204", "me", event('X'), "el", "5");
		assertTrue(notifications().isEmpty());
	}

	/** A status needs the sender ("ph"); a push carrying commands ("da") has its "me" ignored. */
	@Test
	public void statusNeedsSenderAndNoCommands() {
		TrackedDevice rex = dog("35850000206", "Rex");
		// With no "ph", the first push posts nothing. The second carries a LOC in "da", so its
		// bark is not acted on, but the LOC still moves the dog.
		push("me", event('B'), "el", "5");
		push("ph", "35850000206", "me", event('B'), "el", "5", "da", "?cmd=LOC&ph=35850000206&da="
				+ report("061.5000000", "023.7000000") + "&el=5");
		assertTrue(notifications().isEmpty());
		assertEquals(61.5, rex.state.position.latitude, 1e-4);
	}

	/** A new token reaches the server as PUTFBID. */
	@Test
	public void newTokenReachesServer() throws Exception {
		// Type-40 requests share one queue key: the start's PUTSTATS is answered and taken off first.
		await(() -> StandIns.server.lastRequest("PUTSTATS") != null);
		// The extra half second after PUTSTATS is seen gives the queue time to drop it before
		// PUTFBID is queued behind it.
		Thread.sleep(500);
		Robolectric.buildService(TalleRoFirebaseMessagingService.class).create().get().onNewToken("tok-1");
		await(() -> StandIns.server.lastRequest("PUTFBID") != null);
		assertEquals("tok-1", StandIns.server.lastRequest("PUTFBID").get("fbid"));
	}

	/**
	 * While the map is paused the poller asks for the dog's position, but only once the
	 * app is online: offline it looks again every 10 s.
	 */
	@Test
	public void pollerAsksWhileMapPausedOnceOnline() throws Exception {
		StandIns.server.addDevice("35850000205", 0, "Rex", "", 61.5, 23.7);
		ActivityController<CanvasActivity> c = Robolectric.buildActivity(CanvasActivity.class).setup();
		CanvasActivity a = c.get();
		dog("35850000205", "Rex");
		// The current id, plus the result for request code 10000 carrying the phone as
		// selectedphone, pick the dog; the tracking menu item then turns tracking on.
		a.appState.contacts.setCurrentId("35850000205");
		a.onActivityResult(10000, android.app.Activity.RESULT_OK, new Intent().putExtra("selectedphone", "35850000205"));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.canvas_menu_tracking));
		c.pause();
		Thread.sleep(1000);
		// Back on the map the next position is due at once (onResume); the map is paused again
		// before the map thread, asleep while paused, asks for it.
		Map<String, String> asked = StandIns.server.lastRequest("GETLOC");
		// The online network info is kept so it can be put back; setting null makes the app
		// offline.
		ShadowConnectivityManager net = shadowOf(a.getSystemService(ConnectivityManager.class));
		NetworkInfo online = a.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		net.setActiveNetworkInfo(null);
		c.resume();
		Thread.sleep(2);
		c.pause();
		// If the deadline is still the same after a second offline, no request went out and the
		// poller only checked again.
		long due = a.appState.deadline;
		Thread.sleep(1000);
		assertEquals(due, a.appState.deadline);
		net.setActiveNetworkInfo(online);
		// Compared by reference: each new GETLOC request is recorded as a new map object.
		await(() -> StandIns.server.lastRequest("GETLOC") != asked);
		assertNotSame(asked, StandIns.server.lastRequest("GETLOC"));
		assertEquals("35850000205", StandIns.server.lastRequest("GETLOC").get("d0"));
	}

	/**
	 * The map thread's 30-minute report (2063) asks the server for the account info again,
	 * and the INFO reply is stored with its time.
	 */
	@Test
	public void reportAsksForAccountInfo() throws Exception {
		CanvasActivity a = Robolectric.buildActivity(CanvasActivity.class).setup().get();
		Map<String, String> before = StandIns.server.lastRequest("GETINFO");
		// Mode 0 is MODE_PRIVATE; optts holds the time stored with the last INFO reply.
		SharedPreferences prefs = a.getSharedPreferences("AppSettings", 0);
		long stored = prefs.getLong("optts", 0);
		// The handler the map thread posts to, as CanvasActivity sets it up.
		new CanvasMessageHandler(a, a).sendEmptyMessage(2063);
		// Waits until optts changes; the assert below then shows a later time was stored.
		await(() -> prefs.getLong("optts", 0) != stored);
		assertNotSame(before, StandIns.server.lastRequest("GETINFO"));
		assertTrue(prefs.getLong("optts", 0) > stored);
	}
}
