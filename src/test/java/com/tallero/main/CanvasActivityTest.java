/*
 * Drives the real CanvasActivity end to end under AppTestRunner. Each test opens the activity and,
 * when it needs the map, creates the map surface by hand, which starts the map thread. Tests then
 * alternate real sleeps with main-looper idling, so that the map thread's work and the main-thread
 * messages it posts both advance. Server traffic is seen through StandIns.server.lastRequest,
 * compared by identity before and after an action. The static field shown carries over between
 * tests so each surface call can stop the previous map thread. Dialogs are read as the latest
 * AlertDialog and answered by clicking their buttons.
 */
package com.tallero.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.billing.NetResult;
import app.track.Position;
import app.track.TrackedDevice;

/** The map screen, through the real CanvasActivity. */
@RunWith(AppTestRunner.class)
public class CanvasActivityTest {

	/**
	 * setup() takes the activity through create, start, resume and visible, so its views and menu
	 * exist when this returns.
	 */
	static CanvasActivity open() {
		return Robolectric.buildActivity(CanvasActivity.class).setup().get();
	}

	/** The map whose thread the last call started. */
	private static CanvasView shown;

	/**
	 * The system creates the map's surface; here the test does, which starts the map thread. The
	 * map an earlier test left running stops drawing first, as when its screen goes, so that its
	 * thread posts nothing to the screens of a test that has ended.
	 */
	static CanvasView surface(CanvasActivity a) {
		if (shown != null) {
			shown.stopRendering();
		}
		// The new map is recorded before its thread starts, so the next call can stop it even if
		// this test fails midway.
		CanvasView map = shown = a.getMapCanvas();
		SurfaceHolder holder = shadowOf(map).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : shadowOf(map).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(holder);
			// Each callback is told the surface is 480 by 800 pixels; touch coordinates in the
			// tests, such as the zoom column tap in scaleChoice, are computed from these sizes.
			c.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		}
		return map;
	}

	/**
	 * The real sleep lets the map thread run; idling then runs what it posted and any main-looper
	 * messages due within 100 ms. So idle(3) advances about 300 ms of both clocks.
	 */
	static void idle(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static int icon(CanvasActivity a, int item) {
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		// getCreatedFromResId gives the drawable resource the icon was made from, which tests
		// compare with R.drawable constants.
		return shadowOf(toolbar.getMenu().findItem(item).getIcon()).getCreatedFromResId();
	}

	static AlertDialog dialog() {
		// Returns null when no dialog has been shown yet; the cast assumes the latest dialog is an
		// AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted, such as dismissing the dialog and starting an
		// activity, before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/** A GPS fix from the system's location service, then the main looper runs on for 3 s. */
	static void fix(CanvasActivity a, double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		// simulateLocation delivers the fix to the listeners registered with the location service.
		shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(fix);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
	}

	/** The map thread draws and asks the server (GETMAP) for its tiles; a drag pans it. */
	@Test
	public void mapShowsTilesFromServer() throws Exception {
		// lastRequest is compared by reference, so any newly recorded GETMAP counts, even one
		// whose fields match the old one; a null before the first request works the same way.
		Map<String, String> before = StandIns.server.lastRequest("GETMAP");
		CanvasActivity a = open();
		surface(a);
		// Waits at most 50 rounds of about 100 ms, roughly 5 s, for the map thread to request a
		// tile.
		for (int i = 0; i < 50 && StandIns.server.lastRequest("GETMAP") == before; i++)
			idle(1);
		Map<String, String> tile = StandIns.server.lastRequest("GETMAP");
		assertNotSame(before, tile);
		// A drag to the left pans the map east.
		float east = a.getMapCanvas().getMapDb().getCenter().longitude;
		// A drag from x=200 to x=100 at the same height moves 100 px left; the idles between
		// events let the map thread take each one.
		a.getMapCanvas().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
		idle(2);
		a.getMapCanvas().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 300, 0));
		idle(2);
		a.getMapCanvas().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));
		idle(3);
		assertTrue(a.getMapCanvas().getMapDb().getCenter().longitude > east);
	}

	/** Own GPS on (permission, fix, toast, icon) and off again. */
	@Test
	public void gpsOnAndOff() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		CanvasActivity a = open();
		assertEquals(R.drawable.ab_gps_off, icon(a, R.id.canvas_menu_gps));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.canvas_menu_gps));
		assertEquals(text(R.string.canvas_gps_on), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ab_gps_searching, icon(a, R.id.canvas_menu_gps));
		fix(a, 60.2, 24.9);
		idle(3);
		assertEquals(104, a.appState.connState);
		assertEquals(R.drawable.ab_gps_on, icon(a, R.id.canvas_menu_gps));
		assertNotNull(a.appState.ownTrack.current);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.canvas_menu_gps));
		assertEquals(0, a.appState.connState);
		assertEquals(R.drawable.ab_gps_off, icon(a, R.id.canvas_menu_gps));
	}

	/** PLUS tracking on sends GETLOC for the selected dog, whose reported position shows; off again. */
	@Test
	public void plusTrackingOnAndOff() throws Exception {
		// addDevice returns the server's record, whose speed is set to 12 here.
		StandIns.server.addDevice("PLUS01", 7, "Rex", "1234", 60.25, 24.75).speed = 12;
		CanvasActivity a = open();
		surface(a);
		// As DeviceEditActivity adds the dog and DeviceListActivity selects it.
		a.appState.contacts.addDevice(new TrackedDevice(7, "PLUS01", "Rex", "1234", true, 5, 1, 100, 3, 2, "", null));
		a.appState.contacts.setCurrentId("PLUS01");
		// Menu action 2057 starts an activity; the result fed back below names PLUS01 as the
		// selected phone.
		a.handleMenuAction(2057);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), android.app.Activity.RESULT_OK,
				new Intent().putExtra("selectedphone", "PLUS01"));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.canvas_menu_tracking));
		assertEquals(text(R.string.canvas_plustracking_on), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ab_tracking_on, icon(a, R.id.canvas_menu_tracking));
		TrackedDevice dog = a.appState.contacts.findDevice("PLUS01");
		// Waits at most 50 rounds for the dog to get a position from the server's reply.
		for (int i = 0; i < 50 && dog.current == null; i++)
			idle(1);
		assertEquals("PLUS01", StandIns.server.lastRequest("GETLOC").get("d0"));
		idle(3);
		// The dog's position is converted to latitude and longitude in EPSG:4326 and must match
		// the server's 60.25 to within 1e-4 degrees.
		assertEquals(60.25, Position.transform(dog.current, 4326).latitude, 1e-4);
		assertTrue(((TextView) a.findViewById(R.id.target_name)).getText().toString().contains("Rex"));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.canvas_menu_tracking));
		assertEquals(text(R.string.canvas_plustracking_off), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ab_tracking_off, icon(a, R.id.canvas_menu_tracking));
	}

	/** A non-number is refused on the screen; a valid (western) lat/lon returns RESULT_OK and the map moves there. */
	@Test
	public void goToCoordinates() throws Exception {
		CanvasActivity a = open();
		surface(a);
		idle(5);
		a.findViewById(R.id.map_fab).performClick();
		a.findViewById(R.id.map_coordinatesearch).performClick();
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		CoordinateActivity c = Robolectric.buildActivity(CoordinateActivity.class, asked).setup().get();
		EditText lat = c.findViewById(R.id.coordinate_sourcelat), lon = c.findViewById(R.id.coordinate_sourcelon);
		// "6O.5" has a letter O in place of a zero, so it is not a number and the screen stays
		// open.
		lat.setText("6O.5");
		c.findViewById(R.id.coordinate_moveto).performClick();
		assertEquals(text(R.string.coordinate_dialog_invalidlatlon), ((TextView) c.findViewById(R.id.coordinate_status)).getText().toString());
		assertFalse(c.isFinishing());
		lat.setText("40.2");
		// A negative longitude is west of Greenwich; it checks that the sign survives the round
		// trip.
		lon.setText("-3.5");
		c.findViewById(R.id.coordinate_moveto).performClick();
		assertTrue(c.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(c).getResultCode());
		// The result the coordinate screen set is delivered to the map, as the system would do
		// when that screen finishes.
		shadowOf(a).receiveResult(asked, android.app.Activity.RESULT_OK, shadowOf(c).getResultIntent());
		idle(5);
		Position centre = Position.transform(a.getMapCanvas().getMapDb().getCenter(), 4326);
		assertEquals(40.2, centre.latitude, 0.01);
		assertEquals(-3.5, centre.longitude, 0.01);
	}

	/** A tap on the map's scale button opens dialog 2051; the chosen scale is applied. */
	@Test
	public void scaleChoice() throws Exception {
		CanvasActivity a = open();
		CanvasView map = surface(a);
		idle(5);
		// The zoom column (48x48, three buttons) sits 20 px from the right edge, centred: its middle button is 2051.
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 436, 400, 0));
		idle(2);
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 436, 400, 0));
		idle(6);
		// The map's own thread takes the tap: on a loaded machine the list may come later
		RegistrationActivityTest.await(() -> dialog() != null && dialog().getListView() != null);
		AlertDialog scales = dialog();
		assertTrue(scales.isShowing());
		double shown = scaleLineMetres(a), scale = viewScale(a);
		// Picks 5 if the map is at level 3 and 3 otherwise, so the chosen level always differs
		// from the current one.
		int level = a.getMapCanvas().getMapDb().level == 3 ? 5 : 3;
		// The list position passed equals the level, so item 3 selects level 3 and item 5 selects
		// level 5.
		scales.getListView().performItemClick(null, level, level);
		idle(3);
		RegistrationActivityTest.await(() -> a.getMapCanvas().getMapDb().level == level);
		assertEquals(level, a.getMapCanvas().getMapDb().level);
		// The scale text follows the view's scale (ground metres per pixel) across a line of one length
		double expected = shown * viewScale(a) / scale;
		assertEquals(expected, scaleLineMetres(a), expected * 0.02);
	}

	static double viewScale(CanvasActivity a) {
		// The map thread's viewport is reached through its private field overlay by reflection,
		// because the test cannot get to it otherwise.
		CompassMapOverlay view = org.robolectric.util.ReflectionHelpers.getField(a.getMapCanvas().getThread(), "overlay");
		return view.getViewport().scale;
	}

	static double scaleLineMetres(CanvasActivity a) {
		String text = ((android.widget.TextView) a.findViewById(R.id.map_scaleline)).getText().toString();
		// "1.5km" gives 1500 and "200m" gives 200. "km" is tested first because "1.5km" also ends
		// in "m".
		return text.endsWith("km") ? Double.parseDouble(text.replace("km", "")) * 1000 : Double.parseDouble(text.replace("m", ""));
	}

	/** The FAB shows the hotspot bar; its reload asks (dialog 120) and Yes rebuilds the map's tiles from the server. */
	@Test
	public void reloadMap() throws Exception {
		CanvasActivity a = open();
		surface(a);
		idle(10);
		a.findViewById(R.id.map_fab).performClick();
		assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.map_hotspot_buttons).getVisibility());
		a.findViewById(R.id.map_reload).performClick();
		AlertDialog reload = dialog();
		assertEquals(text(R.string.canvas_mapreload_message), shadowOf(reload).getMessage().toString());
		Map<String, String> before = StandIns.server.lastRequest("GETMAP");
		press(reload, DialogInterface.BUTTON_POSITIVE);
		// Waits up to 30 rounds, about 3 s, for a new GETMAP after Yes.
		for (int i = 0; i < 30 && StandIns.server.lastRequest("GETMAP") == before; i++)
			idle(1);
		assertNotSame(before, StandIns.server.lastRequest("GETMAP"));
	}

	/** With own GPS on, a tap on the toolbar asks (dialog 134) and Yes zeroes the trip odometer. */
	@Test
	public void resetTripOdometer() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		CanvasActivity a = open();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.canvas_menu_gps));
		fix(a, 60.2, 24.9);
		// The second fix is 0.001 degrees of latitude north, about 111 m, so the track gains
		// distance before the reset.
		fix(a, 60.201, 24.9);
		assertTrue(a.appState.ownTrack.getPendingCount() > 100);
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		toolbar.performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, a.appState.ownTrack.getPendingCount());
		assertEquals(text(R.string.canvas_dialog_resetodo_confirm), ShadowToast.getTextOfLatestToast());
		// After the reset the toolbar subtitle must show the pending value freshly described.
		assertEquals(a.appState.ownTrack.describePending(), toolbar.getSubtitle());
	}

	/** Once own GPS has a fix, the GPS indicator puts the map in follow mode: it centres on each own fix. */
	@Test
	public void followOwnPosition() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		CanvasActivity a = open();
		surface(a);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.canvas_menu_gps));
		fix(a, 45.5, -73.6);
		// The indicator is tapped only after the first fix, and follow mode must then centre on
		// the second fix, 0.1 degrees further north.
		a.findViewById(R.id.map_gpsindicator).performClick();
		fix(a, 45.6, -73.6);
		idle(6);
		Position centre = Position.transform(a.getMapCanvas().getMapDb().getCenter(), 4326);
		assertEquals(45.6, centre.latitude, 0.01);
		assertEquals(-73.6, centre.longitude, 0.01);
	}

	/** Back asks (dialog 103); No stays, Yes finishes the map screen. */
	@Test
	public void exitAsksFirst() throws Exception {
		CanvasActivity a = open();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = dialog();
		assertEquals(text(R.string.canvas_exit_want2quit), shadowOf(exit).getMessage().toString());
		press(exit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A second Back opens a new exit dialog, so dialog() is read again before Yes is pressed.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	/** A server message shows in dialog 110 over the map; OK drops it from the queue and the map goes on. */
	@Test
	public void serverMessageShowsOnce() throws Exception {
		CanvasActivity a = open();
		surface(a);
		a.appState.onResult(new NetResult("Collar battery low"));
		idle(6);
		AlertDialog info = dialog();
		assertEquals("Collar battery low", shadowOf(info).getMessage().toString());
		press(info, DialogInterface.BUTTON_POSITIVE);
		// pollMessage(false) returning null shows that OK emptied the queue; no activity was
		// started as a side effect.
		assertNull(a.appState.pollMessage(false));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Each drawer item of a new (unregistered) account opens its screen, or dialog 132 for "add device". */
	@Test
	public void drawerItemsOpenTheirScreens() throws Exception {
		CanvasActivity a = open();
		ListView drawer = a.findViewById(R.id.mapcanvas_drawer);
		List<String> opened = new ArrayList<>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			long id = drawer.getAdapter().getItemId(i);
			// Items with an id of zero or less open nothing and are skipped.
			if (id <= 0)
				continue;
			// The latest dialog is noted before the click; if a different one is latest
			// afterwards, the item opened a dialog.
			Dialog shown = ShadowAlertDialog.getLatestDialog();
			drawer.performItemClick(null, i, id);
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null) {
				// resolveActivity returning non-null proves the started screen is declared in the
				// app; the class name is the failure message.
				assertNotNull(next.getComponent().getClassName(), a.getPackageManager().resolveActivity(next, 0));
				// The regex strips everything up to the last dot, leaving the simple class name.
				opened.add(next.getComponent().getClassName().replaceAll(".*\\.", ""));
			} else if (ShadowAlertDialog.getLatestDialog() != shown) {
				opened.add(shadowOf(dialog()).getTitle().toString());
			}
		}
		// The expected list is in drawer order, with the add-device dialog's title in place of a
		// screen.
		assertEquals(Arrays.asList("RegistrationActivity", "DeviceListActivity", text(R.string.canvas_deviceadd_selecttype_title),
				"LandmarksListActivity", "DrawingListActivity", "SettingsActivity", "AccountInfoActivity", "AppInfoActivity"), opened);
	}

	/** A not yet activated account is welcomed once (dialog 130); Yes opens registration. */
	@Test
	public void welcomeOnNotActivatedAccount() throws Exception {
		CanvasActivity a = open();
		AlertDialog welcome = dialog();
		assertEquals(text(R.string.canvas_unregistered_title), shadowOf(welcome).getTitle().toString());
		press(welcome, DialogInterface.BUTTON_POSITIVE);
		assertEquals(RegistrationActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// A second map screen must not welcome again: the latest dialog is still the same object.
		Robolectric.buildActivity(CanvasActivity.class).setup();
		assertSame(welcome, dialog());
	}
}
