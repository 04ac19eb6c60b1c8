/*
 * Exercises ChatActivity in both directions: sending to a dog picked through DeviceListActivity,
 * and answering a chat that arrives with a location update. addDog puts each dog both on
 * StandIns.server and in the session's contacts, so the screens and the server agree on it. pump
 * advances real time and looper time together, so the background network work and the messages it
 * posts to the main thread both finish. Results are checked on the fields of the server's last
 * GETLOC request and on the device's message list.
 */
package com.tallero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.session.ChatSession;
import app.track.TrackedDevice;

/** Chat: writing to a dog chosen from the device list, and answering an incoming chat. */
@RunWith(AppTestRunner.class)
public class ChatActivityTest {

	static void pump(long millis) throws InterruptedException {
		// Steps of 50 ms, so pump(1500) sleeps and idles 30 times.
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	/** A dog known to the server and to the app's device list. */
	static void addDog(String phone, String name) {
		StandIns.server.addDevice(phone, 0, name, "", 61.5, 23.7);
		TalleRoApplication.getSession().contacts.addDevice(
				new TrackedDevice(0, phone, name, "", true, 100, 0, 10, 0, 2, "", ""));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void sendsMessageToDogPickedFromDeviceList() throws Exception {
		ChatSession session = TalleRoApplication.getSession();
		addDog("35850000101", "Rex");
		addDog("35850000102", "Bella");
		session.contacts.setCurrentId("35850000101");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		assertEquals("Rex", text(chat, R.id.chat_targetname));
		ActionBar bar = chat.getSupportActionBar();
		// Tab 1 hides the writing form and tab 0 shows it again.
		bar.selectTab(bar.getTabAt(1));
		assertEquals(View.GONE, chat.findViewById(R.id.chat_tab_writemessage).getVisibility());
		bar.selectTab(bar.getTabAt(0));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_tab_writemessage).getVisibility());

		chat.findViewById(R.id.chat_changetarget).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertTrue(pick.getBooleanExtra("selectonly", false));
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		RecyclerView rows = list.findViewById(R.id.device_list);
		// Without measure and layout the RecyclerView has no child rows to search or click.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.toptext)).getText().toString().contains("Bella"))
				rows.getChildAt(i).findViewById(R.id.message_container).performClick();
		assertTrue(list.isFinishing());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals("35850000102", text(chat, R.id.chat_targetphone));

		((EditText) chat.findViewById(R.id.chat_message)).setText(" Come here ");
		chat.findViewById(R.id.chat_send).performClick();
		// Send finishes the screen at once; the request follows in the background, hence the pump.
		assertTrue(chat.isFinishing());
		pump(1500);
		// me carries the message text and md the target phone in the GETLOC request.
		assertEquals("Come here", StandIns.server.lastRequest("GETLOC").get("me"));
		assertEquals("35850000102", StandIns.server.lastRequest("GETLOC").get("md"));
		assertTrue(StandIns.server.device("35850000102").messages.get(0).endsWith(": Come here"));
		// CHATRECV archives the sent message into the history.
		assertNull(session.pendingChats.getCurrent());
		assertEquals("Come here", session.pendingChats.getLast().suffix);
	}

	/** CanvasActivity with its map surface created, so the map thread runs and posts the results. */
	static CanvasActivity openMap() {
		CanvasActivity map = CanvasActivityTest.open();
		CanvasActivityTest.surface(map);
		return map;
	}

	@Test
	public void repliesToIncomingChatFromDialogAndHistory() throws Exception {
		ChatSession session = TalleRoApplication.getSession();
		addDog("35850000201", "Max");
		session.contacts.setCurrentId("35850000201");
		CanvasActivity map = openMap();
		StandIns.server.addChat("35850000201", "Treed a bird", 1);
		// The chat queued with addChat reaches the app in the reply to this location request.
		TalleRoApplication.locate(1, 10, 0, null);
		pump(2000);
		// The start notice (storage not available before the permission) is first in the queue; its OK
		// shows the next message, the position notice, as a toast. The chat waits for the next update.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(500);
		// A second update brings the chat, which now gets its own dialog.
		TalleRoApplication.locate(1, 10, 0, null);
		pump(2000);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Treed a bird"));
		// The negative button is the reply choice; it starts ChatActivity with phone set to
		// "reply" instead of a number.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent reply = shadowOf(map).getNextStartedActivity();
		assertEquals("reply", reply.getStringExtra("phone"));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, reply).setup().get();
		assertEquals("35850000201", text(chat, R.id.chat_targetphone));
		assertEquals("Max", text(chat, R.id.chat_targetname));

		// The history's context item "Reply" fills the form from the tapped message.
		((TextView) chat.findViewById(R.id.chat_targetphone)).setText("");
		ListView history = chat.findViewById(R.id.chat_tab_messages);
		assertEquals(1, history.getAdapter().getCount());
		// Item 10005 is taken with menu info at position 0, the only history row.
		chat.onContextItemSelected(new RoboMenuItem(10005) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals("35850000201", text(chat, R.id.chat_targetphone));
		((EditText) chat.findViewById(R.id.chat_message)).setText("Coming");
		chat.findViewById(R.id.chat_send).performClick();
		pump(1500);
		assertEquals("Coming", StandIns.server.lastRequest("GETLOC").get("me"));
		assertTrue(StandIns.server.device("35850000201").messages.get(0).endsWith(": Coming"));
	}
}
