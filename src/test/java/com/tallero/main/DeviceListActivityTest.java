/*
 * Robolectric tests of DeviceListActivity and the screens it leads to (search, editors, export,
 * APN wizard). They cover the list's filter and star, adding dogs from the map and the menu, the
 * action mode's edit, delete and share, export and import by group code, and the wizards that
 * follow an edit. seed puts dogs into the session before list builds and lays out the
 * RecyclerView. dialog, click and answer act on the latest dialog after running the main looper,
 * and waitFor lets background requests and UI callbacks make progress together. Several helpers
 * reach private fields by reflection, so renaming those fields breaks the tests only when they
 * run.
 */
package com.tallero.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.track.TrackedDevice;

@RunWith(AppTestRunner.class)
public class DeviceListActivityTest {

	/**
	 * A favourite gets priority 4 and any other dog 2; every seeded dog has password "1234", which
	 * the SMS test later expects at the start of the body.
	 */
	static TrackedDevice seed(int type, String phone, String name, boolean favourite) {
		TrackedDevice d = new TrackedDevice(type, phone, name, "1234", true, 5, 1, 100, 3, favourite ? 4 : 2, "", null);
		TalleRoApplication.getSession().contacts.addDevice(d);
		return d;
	}

	/**
	 * Waits until the app has sent what its start queued (PUTSTATS). The request queue drops every
	 * request that shares the key of one answered, so a request a test queued while that one was
	 * on its way would be lost; no user is that quick.
	 */
	@Before
	public void startupSent() throws Exception {
		// Follows private fields from the application's static instance to its sender, then to the
		// HttpWorker queue, then to RequestQueues.onceQ. Passing null as owner reads the static
		// field.
		Object sender = field(field(null, TalleRoApplication.class, "instance"), TalleRoApplication.class, "sender");
		app.billing.RequestQueue once = (app.billing.RequestQueue) field(field(sender, app.billing.HttpWorker.class, "queue"), app.billing.RequestQueues.class, "onceQ");
		// Blocks until onceQ has nothing left to take.
		waitFor(() -> once.peek() == null);
	}

	static Object field(Object owner, Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		// Private fields need setAccessible before get; a renamed field throws
		// NoSuchFieldException instead.
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Runs the main looper while the app's threads work, until the condition holds (at most 25 s). */
	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Up to 250 rounds, each a real 100 ms sleep for the app's threads plus 100 ms of
		// main-looper time, so 25 s of waiting in all.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		// Checks the condition once more after the loop, so a condition met in the last round
		// still passes.
		assertTrue("timed out", done.getAsBoolean());
	}

	static AlertDialog dialog() {
		// Running the main looper first lets a dialog posted to it be shown before the lookup.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the dialog that follows this one once the app's wait (its progress dialog) is over. */
	static AlertDialog answer(AlertDialog before) throws InterruptedException {
		// A progress dialog is itself an AlertDialog, so it is excluded. When before is null, as
		// in the export test, any other showing dialog is accepted.
		waitFor(() -> dialog() != before && !(dialog() instanceof android.app.ProgressDialog) && dialog().isShowing());
		return dialog();
	}

	static String message(AlertDialog d) {
		// Reads the text shown in the standard message view, which also reflects changes made
		// after the dialog was built.
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	static DeviceListActivity list(Intent intent) {
		DeviceListActivity a = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
		RecyclerView rows = a.findViewById(R.id.device_list);
		// Without a measure and a layout the RecyclerView binds no view holders, and
		// findViewHolderForAdapterPosition returns null.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 2000);
		return a;
	}

	/** Starts the list's action mode on the rows and clicks an item of its menu. */
	static void action(DeviceListActivity a, int item, int... rows) throws Exception {
		// A long click on each row starts the action mode and selects the row. The private
		// callback and mode are then fetched by reflection, so a menu item can be clicked as the
		// action bar would.
		for (int row : rows)
			a.onMessageLongClick(row);
		((android.support.v7.view.ActionMode.Callback) field(a, DeviceListActivity.class, "actionModeCallback"))
				.onActionItemClicked((android.support.v7.view.ActionMode) field(a, DeviceListActivity.class, "actionMode"), new RoboMenuItem(item));
	}

	/** The phone's contacts app: the pick started last returns one phone row with this name and number. */
	static void pickContact(Activity a, String name, String number) {
		// Registers Contacts under the contacts authority. row is static and set here, before the
		// pick result is delivered to the activity.
		Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
		Contacts.row = new String[] {name, number};
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://com.android.contacts/data/1")));
	}

	public static class Contacts extends android.content.ContentProvider {
		static String[] row;

		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
			// Puts name and number in the order of the requested columns. When the first column is
			// display_name the row is [name, number], otherwise [number, name]; any other
			// projection is ignored.
			c.addRow(new Object[] {columns[0].equals("display_name") ? row[0] : row[1], columns[0].equals("display_name") ? row[1] : row[0]});
			return c;
		}
		@Override public String getType(android.net.Uri uri) { return null; }
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
		@Override public int delete(android.net.Uri uri, String where, String[] args) { return 0; }
		@Override public int update(android.net.Uri uri, android.content.ContentValues v, String where, String[] args) { return 0; }
	}

	/**
	 * Each row's footer holds the dog's phone. Returns -1 when no row has it, which the callers
	 * pass on without checking.
	 */
	static int row(DeviceListActivity a, String phone) {
		for (int i = 0; i < a.adapter.getItemCount(); i++)
			if (phone.equals(a.adapter.getFooter(i)))
				return i;
		return -1;
	}

	/** The list shows the dogs, the filter keeps favourites, the star saves a favourite, a tap returns the dog. */
	@Test
	public void listFilterFavourite() throws Exception {
		seed(0, "+358401111111", "Rex", true);
		seed(7, "ABCDE123", "Musti", false);
		DeviceListActivity a = list(null);
		assertEquals(2, a.adapter.getItemCount());
		Spinner filter = a.findViewById(R.id.devicelist_filter);
		// Filter position 1 keeps only the favourite and is saved as filterType 1 among the recent
		// phones.
		filter.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, a.adapter.getItemCount());
		assertEquals(1, TalleRoApplication.getRecentPhones().filterType);
		filter.setSelection(0);
		ShadowLooper.idleMainLooper();
		RecyclerView rows = a.findViewById(R.id.device_list);
		// The filter change rebuilt the rows, so a new layout is needed before their views can be
		// found.
		rows.layout(0, 0, 480, 2000);
		View musti = rows.findViewHolderForAdapterPosition(row(a, "ABCDE123")).itemView;
		// Starring the non-favourite makes it priority four; tapping the row then finishes the
		// list with its phone as "selectedphone".
		musti.findViewById(R.id.icon_star).performClick();
		assertTrue(TalleRoApplication.getSession().contacts.findDevice("ABCDE123").isPriorityFour());
		musti.findViewById(R.id.message_container).performClick();
		assertTrue(a.isFinishing());
		assertEquals("ABCDE123", shadowOf(a).getResultIntent().getStringExtra("selectedphone"));
	}

	/** The map's dialog 132 opens the list with the chosen type, which routes to the search or the editor; its last item starts the VHF-BT activation. */
	@Test
	public void addFromMapDialog() throws Exception {
		CanvasActivity map = Robolectric.buildActivity(CanvasActivity.class).setup().get();
		// The same map dialog is opened twice: item 6 starts no activity but shows the VHF-BT
		// activation dialog, and item 4 starts the list with "daw" 7.
		map.handleMenuAction(20703);
		shadowOf(dialog()).clickOnItem(6);
		assertNull(shadowOf(map).getNextStartedActivity());
		assertEquals(map.getString(R.string.vhfbt_canvas_activatetitle), shadowOf(dialog()).getTitle());
		map.handleMenuAction(20703);
		shadowOf(dialog()).clickOnItem(4);
		Intent toList = shadowOf(map).getNextStartedActivity();
		assertEquals(7, toList.getIntExtra("daw", 0));
		DeviceListActivity a = list(toList);
		// The list acts on "daw" during setup: 7 starts the search with device type 7, and 5
		// starts the editor with type 5 and postaction "MAP".
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(DeviceSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(7, search.getIntExtra("devicetype", 0));
		a = list(new Intent().putExtra("daw", 5));
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(DeviceEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(5, edit.getIntExtra("devicetype", 0));
		assertEquals("MAP", edit.getStringExtra("postaction"));
	}

	/** The list's add menu opens the editor with the type, the search for type 7, the editor for the demo. */
	@Test
	public void addFromMenu() throws Exception {
		DeviceListActivity a = list(null);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.devicelist_menu_add_type6));
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(DeviceEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(6, edit.getIntExtra("devicetype", 0));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.devicelist_menu_add_type_generic));
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(DeviceSearchActivity.class.getName(), search.getComponent().getClassName());
		// The generic add starts the search with device type -1.
		assertEquals(-1, search.getIntExtra("devicetype", 0));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.devicelist_menu_adddemo));
		assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("isdemo", false));
	}

	/** A type 7 device found by the search (its configuration sent) opens the online editor. */
	@Test
	public void searchResultOpensOnlineEditor() throws Exception {
		// A type 7 device with a password on the server, so the search finds an online
		// configuration.
		StandIns.server.addDevice("70001234", 7, "Seppo", "4321", 61.5, 23.8);
		DeviceListActivity a = list(new Intent().putExtra("daw", 7));
		Intent toSearch = shadowOf(a).getNextStartedActivity();
		DeviceSearchActivity s = Robolectric.buildActivity(DeviceSearchActivity.class, toSearch).setup().get();
		DeviceSearchActivityTest.retrieve(s, "70001234", "4321");
		waitFor(s::isFinishing);
		// The search's result is handed back as the list's activity result; with an online
		// configuration the list opens DeviceEdit2Activity for that device.
		shadowOf(a).receiveResult(toSearch, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		Intent edit2 = shadowOf(a).getNextStartedActivity();
		assertEquals(DeviceEdit2Activity.class.getName(), edit2.getComponent().getClassName());
		assertEquals("70001234", edit2.getStringExtra("deviceid"));
		assertEquals(7, edit2.getIntExtra("devicetype", 0));
	}

	/** The search's other result: a device found without an online configuration opens the editor prefilled, whose save hands the dog to the map. */
	@Test
	public void searchResultPrefillsEditor() throws Exception {
		// A type 0 device with an empty password; its search result opens the plain editor,
		// prefilled with the name.
		StandIns.server.addDevice("358407770000", 0, "Nalle", "", 61.1, 23.9);
		DeviceListActivity a = list(new Intent().putExtra("daw", -1));
		Intent toSearch = shadowOf(a).getNextStartedActivity();
		DeviceSearchActivity s = Robolectric.buildActivity(DeviceSearchActivity.class, toSearch).setup().get();
		DeviceSearchActivityTest.retrieve(s, "358407770000", "");
		waitFor(s::isFinishing);
		shadowOf(a).receiveResult(toSearch, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		Intent toEdit = shadowOf(a).getNextStartedActivity();
		DeviceEditActivity e = Robolectric.buildActivity(DeviceEditActivity.class, toEdit).setup().get();
		assertEquals("Nalle", ((EditText) e.findViewById(R.id.deviceedit_name)).getText().toString());
		e.onOptionsItemSelected(new RoboMenuItem(R.id.deviceedit_menu_save));
		// The editor's save result is handed back to the list, which finishes with the new dog's
		// phone, now present in the session.
		shadowOf(a).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		assertTrue(a.isFinishing());
		String phone = shadowOf(a).getResultIntent().getStringExtra("selectedphone");
		assertEquals("Nalle", TalleRoApplication.getSession().contacts.findDevice(phone).name);
	}

	/** The action mode deletes the selected dogs (dialog 101) and edits a single one. */
	@Test
	public void deleteAndEditSelected() throws Exception {
		seed(0, "+358402222221", "Ada", false);
		seed(0, "+358402222222", "Bea", false);
		DeviceListActivity a = list(null);
		// With a single selected row, edit starts the editor with that dog's phone.
		action(a, R.id.devicelist_actionmode_edit, row(a, "+358402222222"));
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals("+358402222222", edit.getStringExtra("phone"));
		action(a, R.id.devicelist_actionmode_delete, row(a, "+358402222221"));
		// Confirming delete removes only the selected dog; the other stays.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(TalleRoApplication.getSession().contacts.findDevice("+358402222221"));
		assertNotNull(TalleRoApplication.getSession().contacts.findDevice("+358402222222"));
	}

	/** Share dialog 112, "send to friend" (dialog 102, its number picked from the contacts) sends the selected dog with PUTDEV rp and shows the answer. */
	@Test
	public void sendToFriend() throws Exception {
		seed(0, "+358403333333", "Cid", false);
		DeviceListActivity a = list(null);
		action(a, R.id.devicelist_actionmode_share, row(a, "+358403333333"));
		// The first neutral press picks "send to friend" in the share dialog; the second starts
		// the contact pick that pickContact answers.
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		pickContact(a, "Ville", "040 987 6543");
		AlertDialog send = dialog();
		EditText phone = (EditText) ((ViewGroup) ((ViewGroup) send.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
		// The picked "040 987 6543" is filled in as "+358409876543": spaces removed, and the
		// leading 0 replaced by +358. The request's rp carries it without the plus.
		assertEquals("+358409876543", phone.getText().toString());
		click(send, DialogInterface.BUTTON_POSITIVE);
		AlertDialog sent = answer(send);
		assertEquals("358409876543", StandIns.server.lastRequest("PUTDEV").get("rp"));
		// dph0 carries the phone of the dog being shared.
		assertEquals("+358403333333", StandIns.server.lastRequest("PUTDEV").get("dph0"));
		assertEquals(a.getString(R.string.devicelist_dialog_send2friend_submit_ok), message(sent));
	}

	/** "Export": the selected dog goes to a new group code (PUTDEV without rp), which the answer dialog shows. */
	@Test
	@SuppressWarnings("unchecked")
	public void shareExport() throws Exception {
		seed(0, "+358403333334", "Dan", false);
		DeviceListActivity a = list(null);
		// Android creates a managed dialog before onPrepareDialog and prepares it at every showing;
		// Robolectric's showDialog does neither, so the test does both for the answer dialogs: 170,
		// or 171 when the answer came before the list cleared the group id.
		java.util.Map<Integer, android.app.Dialog> managed = (java.util.Map<Integer, android.app.Dialog>) field(shadowOf(a), org.robolectric.shadows.ShadowActivity.class, "dialogForId");
		for (int id = 170; id <= 171; id++) {
			// onCreateDialog builds each dialog and create() inflates its views, so message() can
			// read them.
			managed.put(id, a.onCreateDialog(id));
			managed.get(id).create();
		}
		action(a, R.id.devicelist_actionmode_share, row(a, "+358403333334"));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Which of the two dialogs shows depends on timing, so the test waits for either.
		waitFor(() -> managed.get(170).isShowing() || managed.get(171).isShowing());
		AlertDialog d = (AlertDialog) managed.get(managed.get(170).isShowing() ? 170 : 171);
		a.onPrepareDialog(managed.get(170).isShowing() ? 170 : 171, d);
		// The group code the server gave ends the text (the list may have cleared its own copy).
		String shown = message(d), gid = shown.substring(shown.lastIndexOf(' ') + 1);
		assertEquals(a.getString(R.string.devicelist_dialog_exported, "1", "0", gid), shown);
		assertEquals("Dan", StandIns.server.group(gid).devices.get(0).get("dna"));
	}

	/** ExportActivity sends the dogs to a new group code (PUTDEV, dialog 170); importing the code from the list (dialog 160, GETDEV) brings back a deleted dog, and the summary tells the known dog from the new one. */
	@Test
	public void exportThenImportByGroupCode() throws Exception {
		seed(0, "+358404444441", "Dex", false);
		seed(0, "+358404444442", "Fox", false);
		DeviceListActivity a = list(null);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.devicelist_menu_export));
		ExportActivity e = Robolectric.buildActivity(ExportActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		e.findViewById(R.id.export_confirm).performClick();
		// answer(null) accepts the first showing non-progress dialog, the export answer shown over
		// the list.
		AlertDialog exported = answer(null);
		// The group code is also put in an edit text in the dialog's custom view, so it can be
		// copied.
		String gid = ((EditText) ((ViewGroup) exported.findViewById(android.R.id.custom)).getChildAt(0)).getText().toString();
		assertEquals(a.getString(R.string.devicelist_dialog_exported, "2", "0", gid), message(exported));
		click(exported, DialogInterface.BUTTON_NEGATIVE);
		// Deleting one of the two exported dogs makes the import bring it back and count the other
		// as already known.
		TalleRoApplication.getSession().contacts.removeDevice("+358404444442");
		a.onOptionsItemSelected(new RoboMenuItem(R.id.devicelist_menu_import));
		AlertDialog importDialog = dialog();
		((EditText) ((ViewGroup) ((ViewGroup) importDialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0)).setText(gid);
		click(importDialog, DialogInterface.BUTTON_POSITIVE);
		AlertDialog imported = answer(importDialog);
		assertEquals(gid, StandIns.server.lastRequest("GETDEV").get("gid"));
		assertEquals("Fox", TalleRoApplication.getSession().contacts.findDevice("+358404444442").name);
		assertEquals(a.getString(R.string.devicelist_dialog_imported, "2", "1", "0", "0"), message(imported));
	}

	/** After adding a dog the editor's answer opens the APN wizard (108) or the password dialog (111), which sends command 311 by SMS. */
	@Test
	public void wizardsAfterEdit() throws Exception {
		seed(0, "+358405555555", "Eki", false);
		DeviceListActivity a = list(null);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.devicelist_menu_add_type0));
		Intent edit = shadowOf(a).getNextStartedActivity();
		Intent answer = new Intent().putExtra("phone", "+358405555555");
		// The same editor request is answered twice. showAPNwizard opens a dialog whose positive
		// button starts DeviceAPNActivity for the phone, and showPwdChangeWizard opens the
		// password dialog, which sends by SMS.
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, new Intent(answer).putExtra("showAPNwizard", true));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent apn = shadowOf(a).getNextStartedActivity();
		assertEquals(DeviceAPNActivity.class.getName(), apn.getComponent().getClassName());
		assertEquals("+358405555555", apn.getStringExtra("phone"));
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, new Intent(answer).putExtra("showPwdChangeWizard", true));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:+358405555555", sms.getDataString());
		// The SMS text starts with the dog's password "1234" and the L command.
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("1234,L,,"));
	}
}
