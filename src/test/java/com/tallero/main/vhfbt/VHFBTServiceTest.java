package com.tallero.main.vhfbt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.license.FirmwareImage;
import app.license.SavedDevice;
import app.track.ParsedReport;
import app.track.StopDetector;
import app.session.ChatSession;
import com.tallero.main.StandIns;
import stubs.TrackingServer;
import app.track.TrackedDevice;
import com.tallero.main.AppTestRunner;
import com.tallero.main.R;
import com.tallero.main.TalleRoApplication;
import stubs.AviusReceiver;

@RunWith(AppTestRunner.class)
@Config(shadows = AviusReceiver.Radio.class)
public class VHFBTServiceTest {

	/**
	 * Puts the dog in the session's contacts, so reports with this serial and pin have a dog to
	 * move. The dog is returned so the test can watch its state.position.
	 */
	static TrackedDevice dog(String serial, String pin) {
		TrackedDevice d = new TrackedDevice(6, serial, "Rex", pin, true, 5, 1, 100, 3, 4, "", null);
		TalleRoApplication.getSession().contacts.addDevice(d);
		return d;
	}

	/** Waits on the app's and the receiver's threads until the condition holds (at most 8 s). */
	public static boolean until(java.util.function.BooleanSupplier done) throws InterruptedException {
		// 80 rounds of 100 ms sleep plus 100 ms of main looper time, about 8 s. The check after
		// the loop decides the result, so a condition that turns true in the last round still
		// passes.
		for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		return done.getAsBoolean();
	}

	/** Hands the service the commands the app started it with, as the system does. */
	public static void deliver(ServiceController<VHFBTService> service) {
		Application app = RuntimeEnvironment.getApplication();
		// The queue is emptied in order, so a later deliver hands over only commands queued since
		// this call.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			service.withIntent(i).startCommand(0, 1);
	}

	/**
	 * The service starts over SPP, a collar report moves the dog, the service stops. Six
	 * collars' reports come in one burst longer than one read, so one report spans two reads.
	 */
	@Test
	public void collarReportMovesTheDog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AviusReceiver.phone(app, true);
		AviusReceiver receiver = new AviusReceiver("AVIUS-0001", "00:11:22:33:44:01", false);
		AviusReceiver.Collar collar = receiver.collar(12345, 1234, 60.5, 24.5, 90, 4);
		TrackedDevice rex = dog("12345", "1234");
		TrackedDevice[] pack = new TrackedDevice[5];
		// Serials 12346 to 12350 with pins 1235 to 1239, each paired with a dog of the same serial
		// and pin.
		for (int i = 0; i < 5; i++) {
			receiver.collar(12346 + i, 1235 + i, 60.6, 24.6, 0, 2);
			pack[i] = dog(String.valueOf(12346 + i), String.valueOf(1235 + i));
		}
		TalleRoApplication.setRecord(new SavedDevice(1, "00:11:22:33:44:01", 0));
		TalleRoApplication.initLicense();
		TalleRoApplication.enableLicense();
		ServiceController<VHFBTService> service = Robolectric.buildService(VHFBTService.class).create();
		// The start command queued by enableLicense reaches the service only here.
		deliver(service);
		assertEquals(app.getString(R.string.vhfbt_service_started), ShadowToast.getTextOfLatestToast());
		assertTrue(until(() -> rex.state.position != null));
		assertEquals(collar.lat, rex.state.position.latitude, 1e-4);
		assertEquals(collar.lon, rex.state.position.longitude, 1e-4);
		for (TrackedDevice d : pack)
			assertTrue(until(() -> d.state.position != null));
		// Special mode is on while the link is up. disableLicense leaves a command that the next
		// deliver hands over, and destroy ends with the stopped toast.
		assertTrue(TalleRoApplication.isSpecialMode());
		TalleRoApplication.disableLicense();
		deliver(service);
		service.destroy();
		assertEquals(app.getString(R.string.vhfbt_service_stopped), ShadowToast.getTextOfLatestToast());
	}

	/** Command 64: the toggle starts a stopped service on the receiver it carries and stops a running one. */
	@Test
	public void toggleStartsAndStops() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AviusReceiver.phone(app, true);
		new AviusReceiver("AVIUS-0001", "00:11:22:33:44:01", false);
		SavedDevice saved = new SavedDevice(1, "00:11:22:33:44:01", 0);
		TalleRoApplication.setRecord(saved);
		TalleRoApplication.initLicense();
		// The saved receiver rides in the toggle intent through addToIntent, so the service knows
		// which receiver to open.
		Intent toggle = saved.addToIntent(VHFBTService.createCommandIntent(app, 64, ""));
		ServiceController<VHFBTService> service = Robolectric.buildService(VHFBTService.class).create();
		service.withIntent(toggle).startCommand(0, 1);
		assertEquals(app.getString(R.string.vhfbt_service_started), ShadowToast.getTextOfLatestToast());
		assertTrue(until(TalleRoApplication::isSpecialMode));
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		// The same toggle, given as start id 2 while the service runs, makes the service stop
		// itself.
		service.withIntent(toggle).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		// An intent without extras carries no receiver
		assertNull(SavedDevice.fromIntent(new Intent()));
	}

	/** Starts the service with a saved receiver, as the map's toolbar does, and waits for the link. */
	public static ServiceController<VHFBTService> connect(String address, int type) throws Exception {
		// The callers pass type 1 for the classic receiver and type 2 for the LE one. A foreground
		// notification and special mode mark the link as up.
		TalleRoApplication.setRecord(new SavedDevice(type, address, 0));
		TalleRoApplication.initLicense();
		TalleRoApplication.enableLicense();
		ServiceController<VHFBTService> service = Robolectric.buildService(VHFBTService.class).create();
		deliver(service);
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		assertTrue(until(TalleRoApplication::isSpecialMode));
		return service;
	}

	/** Over BLE: a firmware image goes to the receiver in chunks, and reports are logged to the server. */
	@Test
	public void firmwareAndLogsOverBle() throws Exception {
		AviusReceiver.phone(RuntimeEnvironment.getApplication(), true);
		AviusReceiver receiver = new AviusReceiver("AVIUS-0002", "00:11:22:33:44:02", true);
		receiver.collar(12345, 1234, 60.5, 24.5, 90, 4);
		dog("12345", "1234");
		ChatSession session = TalleRoApplication.getSession();
		session.repeaterMode = 1;
		ServiceController<VHFBTService> service = connect("00:11:22:33:44:02", 2);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.vhfbt_service_started_ble), ShadowToast.getTextOfLatestToast());
		TrackingServer.Account account = StandIns.server.account(TalleRoApplication.getAccountStore().account.login);
		assertTrue(until(() -> session.channelInfo != null && account != null && !account.logs.isEmpty()));
		assertTrue(account.logs.get(0).contains("3039"));

		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 2600; i++)
			hex.append(String.format("%02X", i * 7 & 0xFF));
		session.firmware = FirmwareImage.parse(12345, 2, "TX001.hex", hex.toString());
		// The image is set on the session, and deliver passes the resulting queued command to the
		// running service so the upload starts.
		TalleRoApplication.refreshNet();
		deliver(service);
		assertTrue(until(() -> receiver.firmware != null));
		assertArrayEquals(session.firmware.data, receiver.firmware);
		assertTrue(until(() -> session.channelInfo.major == 8));
		service.destroy();
	}

	/** Stand alert: three still fixes within 10 m alert only once the set time (ms, as reports are timed) has passed. */
	@Test
	public void standAlertWaitsForTheSetTime() {
		int oneMinute = RuntimeEnvironment.getApplication().getResources().getIntArray(R.array.vhfbt_standingalert_values)[1];
		String still = "X65A0000410000003039000229E4E000E04DE02D00000C223800000000060001036400000000000004000500180715";
		StopDetector detector = new StopDetector();
		for (long t : new long[] { 0, 20000, 40000 })
			assertFalse(detector.update(ParsedReport.parse(t, still, 1), oneMinute));
		assertTrue(detector.update(ParsedReport.parse(70000, still, 1), oneMinute));
	}
}
