/*
 * Exercises the shared-drawing screens against StandIns.server: the list fills from a refresh, a
 * landmark is sent into a drawing, access is granted through DrawingAccessActivity and then
 * deleted. choose opens a context item on the first row and shownMessage reads and removes the
 * result dialog, so every step can check its own message. The last test feeds DRW replies straight
 * into ChatSession.processCommands to show how session.transfers is replaced.
 */
package com.tallero.main;

import static com.tallero.main.ChatActivityTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.session.ChatSession;
import app.track.DrawingItem;
import app.track.LandmarkStore;
import app.util.QueryParser;
import stubs.TrackingServer;

/** Shared drawings: the list from the server, send to collection, add and delete access. */
@RunWith(AppTestRunner.class)
public class DrawingsTest {

	/**
	 * Starts from the signed-in state DeviceListActivityTest prepares.
	 */
	@Before
	public void startupSent() throws Exception {
		new DeviceListActivityTest().startupSent();
	}

	/** The context item on the list's first row. */
	static boolean choose(DrawingListActivity list, int item) {
		// onContextItemSelected reads the row from getMenuInfo, which a plain RoboMenuItem leaves
		// null; the override reports position 0, the first row.
		return list.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// No target view and id 0; only the position matters to the list.
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
	}

	/**
	 * The text of dialog 101. Robolectric prepares a managed dialog only when it creates it, so the
	 * dialog is removed after reading, and the next showing is prepared again as on a phone.
	 */
	static String shownMessage(DrawingListActivity list) {
		// The dialog must be read before removeDialog, which drops it so the next showDialog(101)
		// builds it afresh.
		String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		list.removeDialog(101);
		return text;
	}

	@Test
	public void listsDrawingsSendsLandmarkAndChangesAccess() throws Exception {
		// The session holds the landmark store and the drawing list the screens work on.
		ChatSession session = TalleRoApplication.getSession();
		// The start notice (storage not available before the permission) is taken off the queue, as its OK on the map does.
		session.dispatchNext();
		String login = TalleRoApplication.getAccountStore().account.login;
		TrackingServer.Drawing hunt = StandIns.server.addDrawing("d42", "Hill hunt", session.profile.getSrid(), "358409990000");
		// The account's login gets level 2 on the drawing, so it is listed and its access can
		// later be deleted.
		hunt.access.put(login, 2);
		// The landmark is named "Den" so the send step can pick it by name.
		session.landmarkStore.addLandmark(LandmarkStore.createLandmark("Den", true, 0, session.getProfile().getCenter()));

		DrawingListActivity list = Robolectric.buildActivity(DrawingListActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.drawings);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.drawinglist_menu_refresh));
		// Waits 1.5 s so the refresh reply is back and the adapter holds the drawing before it is
		// read.
		pump(1500);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Hill hunt", ((DrawingItem) rows.getAdapter().getItem(0)).subtitle);
		assertEquals(list.getString(R.string.drawinglist_dialog_drawingsloaded), shownMessage(list));

		// Send to collection: the landmark named in the dialog goes into the drawing (PUTDFE).
		choose(list, 10040);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		// The name dialog's only EditText is found in its view tree and given the landmark's name.
		Launch.find(name.getWindow().getDecorView(), EditText.class).setText("Den");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(1500);
		// The first feature stored on the drawing carries the landmark name under "fede".
		assertEquals("Den", hunt.features.get(0).get("fede"));
		assertEquals(list.getString(R.string.drawinglist_dialog_landmarksend2server, "Hill hunt"), shownMessage(list));

		// Add access: DrawingAccessActivity's phone, name and level go out as PUTDRA.
		choose(list, 10030);
		Intent ask = shadowOf(list).getNextStartedActivity();
		DrawingAccessActivity access = Robolectric.buildActivity(DrawingAccessActivity.class, ask).setup().get();
		((EditText) access.findViewById(R.id.drawinglistaccess_phone)).setText(" ");
		access.findViewById(R.id.drawinglistaccess_grant).performClick();
		assertEquals(access.getString(R.string.deviceedit_error_phoneempty),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(access.isFinishing());
		// The error is dismissed before the real phone and name are entered.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((EditText) access.findViewById(R.id.drawinglistaccess_phone)).setText("+358401112233");
		((EditText) access.findViewById(R.id.drawinglistaccess_name)).setText("Anna");
		access.findViewById(R.id.drawinglistaccess_grant).performClick();
		// The access screen's result is passed to the list as onActivityResult would get it, and
		// this starts the request.
		shadowOf(list).receiveResult(ask, Activity.RESULT_OK, shadowOf(access).getResultIntent());
		pump(1500);
		// No level was chosen on the access screen, and the phone is stored with level 0.
		assertEquals(Integer.valueOf(0), hunt.access.get("358401112233"));
		assertEquals(list.getString(R.string.drawinglist_dialog_accessadded), shownMessage(list));

		// Delete access: DELDRA with the account's password; the drawing leaves the list.
		choose(list, 10020);
		// Confirms the delete; the drawing then leaves the list because the login no longer has
		// access.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(1500);
		assertFalse(hunt.access.containsKey(login));
		assertEquals(0, rows.getAdapter().getCount());
	}

	/** DRW segments replace the whole list; an id-less DRW stands for none; levels are clamped to 0..3. */
	@Test
	public void drwRepliesReplaceTheDrawingList() {
		ChatSession session = TalleRoApplication.getSession();
		// Two DRW segments share one query string, each opened by "?cmd=". Each id becomes the
		// title, al 9 is clamped down to 3 and al -1 up to 0, and srs 3067 ends up in width.
		session.processCommands(null, new QueryParser("?cmd=DRW&id=7&ti=Ridge&al=9&srs=3067?cmd=DRW&id=8&ti=Bog&al=-1&srs=3067"), 0, false);
		assertEquals(2, session.transfers.items.size());
		assertEquals("7", session.transfers.items.get(0).title);
		assertEquals(3, session.transfers.items.get(0).level);
		assertEquals(0, session.transfers.items.get(1).level);
		assertEquals(3067, session.transfers.items.get(1).width);
		// A DRW with no id empties the list instead of adding an item.
		session.processCommands(null, new QueryParser("?cmd=DRW"), 0, false);
		assertEquals(0, session.transfers.items.size());
		// A reply without DRW leaves the list as it was.
		session.transfers.setItems(new java.util.Vector<>(java.util.List.of(new DrawingItem("9", "Fen", 1, 3067))));
		session.processCommands(null, new QueryParser("?cmd=DCORECV"), 0, false);
		assertEquals("Fen", session.transfers.items.get(0).subtitle);
	}
}
