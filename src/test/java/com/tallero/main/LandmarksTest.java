/*
 * Covers routes and landmarks: drawing a route on the map, turning it or the map position into a
 * landmark through LandmarkEditActivity, then editing, sharing, sending, deleting and importing
 * landmarks from LandmarksListActivity. save opens the edit screen with a name and saves,
 * addLandmark wraps the hotspot bar's whole add flow, and rows and select reach the list's
 * RecyclerView rows. Every landmark lives in the session's LandmarkStore, which the assertions
 * read directly. The last test works on a fresh LandmarkStore only.
 */
package com.tallero.main;

import static com.tallero.main.ChatActivityTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.billing.DeviceRequests;
import app.track.FeatureDevice;
import app.track.LandmarkStore;
import app.track.Position;
import com.tallero.ui.activities.LandmarksListActivity;

/** Routes and landmarks: drawing a route, adding, editing, sharing, deleting and importing landmarks. */
@RunWith(AppTestRunner.class)
public class LandmarksTest {

	/** Opens LandmarkEditActivity from this intent, enters a name and saves; returns the screen. */
	static LandmarkEditActivity save(Intent intent, String name) {
		// setup() runs the edit screen to resumed, so its fields and save button exist.
		LandmarkEditActivity edit = Robolectric.buildActivity(LandmarkEditActivity.class, intent).setup().get();
		((EditText) edit.findViewById(R.id.landmarkedit_name)).setText(name);
		// Saving checks the name first; an invalid one leaves the screen open with an error
		// dialog.
		edit.findViewById(R.id.landmarkedit_save).performClick();
		return edit;
	}

	@Test
	public void drawsRouteAndAddsLandmarkFromIt() throws Exception {
		LandmarkStore store = TalleRoApplication.getSession().landmarkStore;
		CanvasActivity map = ChatActivityTest.openMap();
		// The floating button shows the hotspot bar and starts a route, whose points go into
		// store.trail.
		map.findViewById(R.id.map_fab).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_hotspot_buttons).getVisibility());
		for (int i = 0; i < 3; i++)
			map.findViewById(R.id.map_drawing_addpoint).performClick();
		// Taking off one of three points leaves a route of two.
		map.findViewById(R.id.map_drawing_delpoint).performClick();
		assertEquals(2, store.trail.size());

		map.findViewById(R.id.map_addlandmark).performClick();
		// Gives the add request half a second before the started intent is read.
		pump(500);
		Intent add = shadowOf(map).getNextStartedActivity();
		// A name of only a space counts as empty.
		LandmarkEditActivity edit = save(add, " ");
		// An empty name is refused: the screen stays and says why.
		assertFalse(edit.isFinishing());
		assertEquals(edit.getString(R.string.landmarkedit_error_nameempty),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The same intent opens a new edit screen, as a second try from the map would.
		edit = save(add, "Ridge");
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The saved landmark's index in the store comes back in the result under this key; -1 if
		// it is missing.
		FeatureDevice landmark = store.getLandmark(shadowOf(edit).getResultIntent().getIntExtra("98yr3kjbvg", -1));
		assertEquals("Ridge", landmark.getFeatureName());
		// The landmark carries both route points.
		assertEquals(2, landmark.size());
		// The map gets the result back, as it would when the edit screen closes.
		shadowOf(map).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

		// Hiding the bar drops the route.
		map.findViewById(R.id.map_fab).performClick();
		// Clicking the button again hides the bar and sets the trail to null.
		assertNull(store.trail);
	}

	/** The hotspot bar's "add landmark" with no route drawn: a landmark of the map position. */
	static void addLandmark(CanvasActivity map, String name) throws Exception {
		// With no point added, the landmark gets one point, the map position.
		map.findViewById(R.id.map_fab).performClick();
		map.findViewById(R.id.map_addlandmark).performClick();
		pump(300);
		Intent add = shadowOf(map).getNextStartedActivity();
		LandmarkEditActivity edit = save(add, name);
		shadowOf(map).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		// Hides the bar again so the next call starts from the same state.
		map.findViewById(R.id.map_fab).performClick();
	}

	static RecyclerView rows(Activity list) {
		// The list's content view holds the RecyclerView as its first child; it is measured and
		// laid out so its rows exist as children.
		RecyclerView rows = (RecyclerView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		return rows;
	}

	static void select(Activity list, int row) {
		// Tapping a row's icon selects that row for the next menu action.
		rows(list).getChildAt(row).findViewById(R.id.icon).performClick();
	}

	@Test
	public void listEditsSharesDeletesAndImportsLandmarks() throws Exception {
		LandmarkStore store = TalleRoApplication.getSession().landmarkStore;
		CanvasActivity map = ChatActivityTest.openMap();
		// Two one-point landmarks at the map position, then the list from the drawer.
		addLandmark(map, "Den");
		addLandmark(map, "Stand");
		// The second landmark holds the single map-position point.
		assertEquals(1, store.getLandmark(1).size());
		map.handleMenuAction(2058);
		Intent open = shadowOf(map).getNextStartedActivity();
		LandmarksListActivity list = Robolectric.buildActivity(LandmarksListActivity.class, open).setup().get();
		assertEquals(2, rows(list).getChildCount());
		// Rows follow store order, so row 1 is the landmark at index 1.
		assertEquals("Stand", ((TextView) rows(list).getChildAt(1).findViewById(R.id.toptext)).getText().toString());

		// Edit: one selected, renamed in LandmarkEditActivity's edit mode.
		select(list, 1);
		list.onOptionsItemSelected(new RoboMenuItem(2));
		Intent edit = shadowOf(list).getNextStartedActivity();
		// The edit mode reuses save; the renamed landmark keeps index 1.
		LandmarkEditActivity editor = save(edit, "High stand");
		assertTrue(editor.isFinishing());
		shadowOf(list).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertEquals("High stand", store.getLandmark(1).getFeatureName());

		// Share the first with a friend: PUTDEV with rp, the server's answer shown.
		select(list, 0);
		list.onOptionsItemSelected(new RoboMenuItem(3));
		ShadowLooper.idleMainLooper();
		// Item 1 is sending to a friend; the next dialog asks for the phone.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		AlertDialog send = ShadowAlertDialog.getLatestAlertDialog();
		Launch.find(send.getWindow().getDecorView(), EditText.class).setText("040 123 4567");
		send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(1500);
		// The phone goes through the same normalisation as ids: "040 123 4567" is sent as
		// "358401234567".
		assertEquals("358401234567", StandIns.server.lastRequest("PUTDEV").get("rp"));
		assertEquals("Den", StandIns.server.lastRequest("PUTDEV").get("fede0"));
		assertEquals(list.getString(R.string.devicelist_dialog_send2friend_submit_ok),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Send it to the collection (PUTDEV drid 0): a new drawing, which the drawing list's refresh shows.
		select(list, 0);
		list.onOptionsItemSelected(new RoboMenuItem(3));
		ShadowLooper.idleMainLooper();
		// Item 0 sends it to the collection at once, with drid "0", which creates a new drawing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		pump(1500);
		assertEquals("0", StandIns.server.lastRequest("PUTDEV").get("drid"));
		assertEquals(list.getString(R.string.drawinglist_dialog_landmarksend2server, "Den"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A fresh drawing list refreshed from the server must now contain a drawing named "Den".
		DrawingListActivity drawings = Robolectric.buildActivity(DrawingListActivity.class).setup().get();
		drawings.onOptionsItemSelected(new RoboMenuItem(R.id.drawinglist_menu_refresh));
		pump(1500);
		android.widget.ListAdapter shown = ((android.widget.ListView) drawings.findViewById(R.id.drawings)).getAdapter();
		assertTrue(java.util.stream.IntStream.range(0, shown.getCount())
				.anyMatch(i -> "Den".equals(((app.track.DrawingItem) shown.getItem(i)).subtitle)));

		// Delete the second after confirming; it was exported first, so it can be imported back.
		TalleRoApplication.sendRequest(DeviceRequests.createPutDevice(List.of(store.getLandmark(1).featureId).iterator()));
		pump(1000);
		// Read now, before the delete, so the import can use it.
		String gid = TalleRoApplication.getSession().groupId;
		select(list, 1);
		list.onOptionsItemSelected(new RoboMenuItem(4));
		ShadowLooper.idleMainLooper();
		// Delete only happens after the confirmation's OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, store.getLandmarks().size());
		assertEquals("Den", store.getLandmark(0).getFeatureName());
		// The list view follows the store and now shows a single row.
		assertEquals(1, rows(list).getChildCount());

		// Import the exported group by its code (GETDEV): the landmark is back in the list.
		list.onOptionsItemSelected(new RoboMenuItem(1));
		ShadowLooper.idleMainLooper();
		AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
		// Typing the saved group id into the import dialog sends GETDEV with it as gid.
		Launch.find(code.getWindow().getDecorView(), EditText.class).setText(gid);
		code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(1500);
		assertEquals(gid, StandIns.server.lastRequest("GETDEV").get("gid"));
		assertEquals(2, rows(list).getChildCount());
		// The imported landmark comes back at index 1 with its edited name.
		assertEquals("High stand", store.getLandmark(1).getFeatureName());
	}

	/**
	 * The route measures its length as points are added and taken off, its last point taken off
	 * ends it, and a landmark built from it carries its points; with no route none is built.
	 */
	@Test
	public void landmarkIsBuiltFromTheRoute() {
		// A fresh store has no trail: no landmark can be built and there is no point to take off.
		LandmarkStore store = new LandmarkStore();
		assertNull(store.addNewLandmark("Ridge", true, 0));
		assertFalse(store.undoTrailPoint(new Position(0, 0, 3067)));
		store.addTrailPoint(new Position(500000, 7000000, 3067));
		store.addTrailPoint(new Position(500300, 7000400, 3067));
		store.addTrailPoint(new Position(500300, 7001400, 3067));
		// Segment lengths add up: 300 by 400 is 500, then 1000 straight up, giving 1500.
		assertEquals(1500, store.trackOffset);
		// Taking off the last point returns true and subtracts its 1000 from the offset, leaving
		// 500.
		assertTrue(store.undoTrailPoint(new Position(0, 0, 3067)));
		assertEquals(500, store.trackOffset);
		// The landmark takes the two remaining points and the visibility flag given, here false.
		FeatureDevice ridge = store.addNewLandmark("Ridge", false, 3);
		assertEquals(2, ridge.size());
		assertEquals("Ridge", ridge.getFeatureName());
		assertFalse(ridge.isVisible());
		// Removing both remaining points ends the route: the trail becomes null and the offset 0.
		store.undoTrailPoint(new Position(0, 0, 3067));
		store.undoTrailPoint(new Position(0, 0, 3067));
		assertNull(store.trail);
		assertEquals(0, store.trackOffset);
		// The landmark keeps its two points after the route ends.
		assertEquals(2, ridge.size());
	}
}
