package com.tallero.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.bluetooth.discovery.DiscoveredDevice;
import app.license.SavedDevice;
import app.session.ChatSession;
import com.tallero.main.vhfbt.VHFBTCountryActivity;
import com.tallero.main.vhfbt.VHFBTDeviceScanActivity;
import com.tallero.main.vhfbt.VHFBTService;
import com.tallero.main.vhfbt.VHFBTServiceTest;
import stubs.AviusReceiver;

/** The VHF-BT receiver wizard from the map, the scan screen and Settings. */
@RunWith(AppTestRunner.class)
@Config(shadows = AviusReceiver.Radio.class)
public class VhfbtWizardTest {

	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Calls the handler directly with a fake menu item, so no options menu has to be inflated or
	 * shown.
	 */
	static void tapToolbar(CanvasActivity map) {
		map.onOptionsItemSelected(new RoboMenuItem(R.id.canvas_menu_vhfbt));
	}

	/** The command the app last started the receiver service with (16 start, 32 stop). */
	int serviceCommand() {
		// Each call takes the next queued start intent, so consecutive calls see the app's
		// commands in order. The result is -1 when nothing was started or the intent has no
		// vhfbt_cmd extra.
		Intent i = shadowOf(app).getNextStartedService();
		return i == null ? -1 : i.getIntExtra("vhfbt_cmd", -1);
	}

	/**
	 * Idling the main looper after the click lets posted work, such as a following dialog or a
	 * started activity, run before the caller asserts. The pressed dialog is returned because the
	 * latest dialog may already be a new one.
	 */
	static AlertDialog press(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	/** The four cases of the toolbar button. */
	@Test
	public void toolbarConnectsAndDisconnects() throws Exception {
		AviusReceiver.phone(app, false);
		CanvasActivity map = SettingsActivityTest.openMap();
		TalleRoApplication.initLicense(); // VHF-BT activated (dialog 5778)
		tapToolbar(map);
		// First case: with the adapter off, the tap asks to enable Bluetooth, using request code
		// 5777.
		IntentForResult enable = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		assertEquals(5777, enable.requestCode);

		// The adapter is switched on before RESULT_OK arrives, as after a user's consent. With no
		// saved receiver yet, the map then opens the scan screen with request code 9035.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(map).receiveResult(enable.intent, Activity.RESULT_OK, null);
		IntentForResult scan = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(VHFBTDeviceScanActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(9035, scan.requestCode);

		// Third and fourth cases: with a saved receiver, one tap starts the service (16) and the
		// next stops it (32).
		TalleRoApplication.setRecord(new SavedDevice(1, "00:11:22:33:44:01", 1)); // a receiver connected before
		tapToolbar(map);
		assertEquals(16, serviceCommand());
		tapToolbar(map);
		assertEquals(32, serviceCommand());
	}

	/** The scan finds two receivers; the one picked is saved and the service starts with it. */
	@Test
	public void scanFindsTwoReceiversAndOneIsPicked() throws Exception {
		AviusReceiver.phone(app, false);
		// 0001 is a dual-mode receiver that answers over SPP; 0002 is LE only.
		new AviusReceiver("AVIUS-0001", "00:11:22:33:44:01", false);
		new AviusReceiver("AVIUS-0002", "00:11:22:33:44:02", true);
		// While the adapter is still off, the scan screen asks to enable Bluetooth on its own, and
		// a cancelled answer finishes it.
		VHFBTDeviceScanActivity off = Robolectric.buildActivity(VHFBTDeviceScanActivity.class).setup().get();
		IntentForResult enable = shadowOf(off).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		shadowOf(off).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
		assertTrue(off.isFinishing());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		CanvasActivity map = SettingsActivityTest.openMap();
		TalleRoApplication.initLicense();
		tapToolbar(map);
		IntentForResult open = shadowOf(map).getNextStartedActivityForResult();
		// The scan screen is built from the intent the map recorded, so its result can be handed
		// back to the map below.
		VHFBTDeviceScanActivity scan = Robolectric.buildActivity(VHFBTDeviceScanActivity.class, open.intent).setup().get();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// Only a running inquiry is answered: ACTION_FOUND for each receiver in range, then
		// DISCOVERY_FINISHED. Idling the looper delivers these broadcasts to the screen.
		AviusReceiver.answerInquiry(app);
		ShadowLooper.idleMainLooper();
		ListView list = scan.findViewById(R.id.vhfbt_devices);
		assertEquals(2, list.getAdapter().getCount());
		// The row order is not fixed, so the test clicks whichever row has type 2, the LE receiver
		// 0002. For example, if row 0 is of another type, row 1 is clicked.
		int le = ((DiscoveredDevice) list.getAdapter().getItem(0)).type == 2 ? 0 : 1;
		shadowOf(list).performItemClick(le);
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

		// The result carries no data, yet the service starts on 0002, and 0002 is saved with type
		// 2 under the VHFBT preferences.
		shadowOf(map).receiveResult(open.intent, Activity.RESULT_OK, null);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(16, start.getIntExtra("vhfbt_cmd", 0));
		assertEquals("00:11:22:33:44:02", start.getStringExtra("vhfbt_dv_ad"));
		SharedPreferences prefs = app.getSharedPreferences("VHFBT", 0);
		assertEquals("00:11:22:33:44:02", prefs.getString("vhfbt_dv_ad", null));
		assertEquals(2, prefs.getInt("vhfbt_dv_ty", 0));
	}

	/** Over LE (the adapter off, so the LE scan runs): Stop then Scan within 10 s keeps the new scan its full 10 s. */
	@Test
	public void restartedLeScanRunsItsFullTime() throws Exception {
		AviusReceiver.phone(app, false);
		VHFBTDeviceScanActivity scan = Robolectric.buildActivity(VHFBTDeviceScanActivity.class).setup().get();
		ShadowBluetoothLeScanner le = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
		// One registered LE scan callback means the scan is running; none means it has stopped.
		assertEquals(1, le.getScanCallbacks().size());
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		scan.onOptionsItemSelected(new RoboMenuItem(R.id.vhfbt_menu_stop));
		assertTrue(le.getScanCallbacks().isEmpty());
		// The new scan starts 6 s after the first. At 12 s since the first start it still runs, so
		// the first scan's 10 s limit did not end it. It ends within 11 s of its own start.
		scan.onOptionsItemSelected(new RoboMenuItem(R.id.vhfbt_menu_scan));
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(1, le.getScanCallbacks().size());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(le.getScanCallbacks().isEmpty());
	}

	/** Activation (dialog 5778) and the wizard's name dialog (151) lead to the scan. */
	@Test
	public void activationDialogsStartTheWizard() throws Exception {
		AviusReceiver.phone(app, true);
		CanvasActivity map = SettingsActivityTest.openMap();
		// This action shows the activation dialog, identified by its title. Confirming it licenses
		// the app and then shows the wizard's name dialog.
		map.handleMenuAction(20702);
		assertEquals(app.getString(R.string.vhfbt_canvas_activatetitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(TalleRoApplication.isLicensed());
		AlertDialog wizard = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.vhfbt_canvas_wizardtitle), shadowOf(wizard).getTitle());
		// The name field has view id 20002 and is prefilled with "Avius". OK stores the name as
		// the session's pendingName and opens the scan screen.
		assertEquals("Avius", ((EditText) wizard.findViewById(20002)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Avius", TalleRoApplication.getSession().pendingName);
		assertEquals(VHFBTDeviceScanActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

		// Shown again it is built afresh (the name back at "Avius", the frozen state left); after
		// its Cancel, a return from the device list does not bring it back.
		map.handleMenuAction(20702);
		wizard = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Avius", ((EditText) wizard.findViewById(20002)).getText().toString());
		assertFalse(TalleRoApplication.getSession().frozen);
		((EditText) wizard.findViewById(20002)).setText("Other");
		press(DialogInterface.BUTTON_NEGATIVE);
		map.onActivityResult(10000, Activity.RESULT_CANCELED, null);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		map.handleMenuAction(20702);
		assertEquals("Avius", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(20002)).getText().toString());
	}

	/** Settings activates the wizard (11113) and, once licensed, resets it (11112). */
	@Test
	public void settingsActivateAndReset() throws Exception {
		AviusReceiver.phone(app, true);
		CanvasActivity map = SettingsActivityTest.openMap();
		// This action opens Settings. The test builds SettingsActivity from the recorded intent so
		// that its result can go back to the map.
		map.handleMenuAction(2053);
		Intent open = shadowOf(map).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.settings_menu_vhfbt_activate));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		// Settings' result intent, handed to the map, makes the map open the scan screen.
		shadowOf(map).receiveResult(open, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		assertEquals(VHFBTDeviceScanActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

		TalleRoApplication.setRecord(new SavedDevice(1, "00:11:22:33:44:01", 1));
		// With a receiver saved, enabling the license alone starts the service with command 16.
		TalleRoApplication.enableLicense();
		assertEquals(16, serviceCommand());
		// A fresh Settings from the same intent. A confirmed reset stops the service (32), removes
		// the saved address from the VHFBT preferences and shows the reset toast.
		settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.settings_menu_vhfbt_reset));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(32, serviceCommand());
		assertNull(app.getSharedPreferences("VHFBT", 0).getString("vhfbt_dv_ad", null));
		assertEquals(app.getString(R.string.dialog_vhfbt_resetcomplete), ShadowToast.getTextOfLatestToast());
	}

	/** Command 512: a VHF-BT dog picked in the map's list reaches the receiver in the keep-alive. */
	@Test
	public void selectedDogReachesTheReceiver() throws Exception {
		AviusReceiver.phone(app, true);
		AviusReceiver receiver = new AviusReceiver("AVIUS-0001", "00:11:22:33:44:01", false);
		DeviceListActivityTest.seed(6, "12345", "Rex", false);
		CanvasActivity map = SettingsActivityTest.openMap();
		// The service links to receiver 0001 over SPP (type 1) before the dog is picked.
		ServiceController<VHFBTService> service = VHFBTServiceTest.connect("00:11:22:33:44:01", 1);
		// This action opens the device list. Clicking the dog's row picks it, and the list's
		// result intent goes back to the map.
		map.handleMenuAction(2057);
		Intent open = shadowOf(map).getNextStartedActivity();
		DeviceListActivity list = DeviceListActivityTest.list(open);
		((RecyclerView) list.findViewById(R.id.device_list)).findViewHolderForAdapterPosition(DeviceListActivityTest.row(list, "12345"))
				.itemView.findViewById(R.id.message_container).performClick();
		shadowOf(map).receiveResult(open, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		// The map's command only reaches the service as a recorded start intent, so it is
		// delivered before the wait.
		VHFBTServiceTest.deliver(service);
		// The keep-alive goes every 10 s.
		assertTrue(VHFBTServiceTest.until(() -> receiver.selectedId == 12345) || VHFBTServiceTest.until(() -> receiver.selectedId == 12345));
		service.destroy();
	}

	/** The receiver says it is not localised (dialog 155); localising for Finland reaches it. */
	@Test
	public void notLocalisedReceiverIsLocalisedForACountry() throws Exception {
		AviusReceiver.phone(app, true);
		AviusReceiver receiver = new AviusReceiver("AVIUS-0001", "00:11:22:33:44:01", false);
		CanvasActivity map = SettingsActivityTest.openMap();
		press(DialogInterface.BUTTON_POSITIVE); // the start's notice (no storage here) is read
		ServiceController<VHFBTService> service = VHFBTServiceTest.connect("00:11:22:33:44:01", 1);
		String notLocalised = app.getString(R.string.vhfbt_canvas_notlocalizedtitle);
		assertTrue(VHFBTServiceTest.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& notLocalised.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		press(DialogInterface.BUTTON_POSITIVE);
		Intent open = shadowOf(map).getNextStartedActivity();
		VHFBTCountryActivity country = Robolectric.buildActivity(VHFBTCountryActivity.class, open).setup().get();
		((Spinner) country.findViewById(R.id.vhfbtcountry_country)).setSelection(1);
		// Idling lets the spinner's selection reach the screen before Confirm and Initialize are
		// clicked.
		ShadowLooper.idleMainLooper();
		country.findViewById(R.id.vhfbtcountry_confirminitialize).performClick();
		country.findViewById(R.id.vhfbtcountry_initialize).performClick();
		assertEquals(app.getString(R.string.deviceinfo_dialog_vhfbt_initializationdone_receiverandcollar),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		VHFBTServiceTest.deliver(service);
		assertTrue(VHFBTServiceTest.until(() -> receiver.region == 1 && receiver.action == 3));
		ChatSession session = TalleRoApplication.getSession();
		assertTrue(VHFBTServiceTest.until(() -> session.channelInfo != null && session.channelInfo.code == 1));
		service.destroy();
	}
}
