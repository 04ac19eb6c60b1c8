/*
 * Tests that settings chosen on the Settings screen are saved and then applied by the map screen.
 * openMap brings up a running map the way Launch does, and a menu action on the map yields the
 * intent that builds the Settings screen. The values picked there come back as an activity result,
 * which the map applies to the session, its requested orientation and the Prefs file.
 */
package com.tallero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.session.ChatSession;

/** Change app settings: saved by the Settings screen, applied by the map screen. */
@RunWith(AppTestRunner.class)
public class SettingsActivityTest {

	/** The map screen with its surface created, so its map thread runs (as Launch does). */
	static CanvasActivity openMap() throws Exception {
		// The same permission grant as Launch, so the splash moves on without asking.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECEIVE_SMS);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		CanvasActivity map = Robolectric.buildActivity(CanvasActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		CanvasActivityTest.surface(map);
		return map;
	}

	@Test
	public void settingsAreSavedAndSeenByTheMap() throws Exception {
		CanvasActivity map = openMap();
		// The intent this menu action starts is the one the Settings screen is built from below.
		map.handleMenuAction(2053);
		Intent open = shadowOf(map).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		// Three tabs; selecting the one at index 2 shows the display tab and hides the map tab.
		assertEquals(3, settings.getSupportActionBar().getTabCount());
		settings.getSupportActionBar().selectTab(settings.getSupportActionBar().getTabAt(2));
		assertEquals(View.GONE, settings.findViewById(R.id.settings_tab_map).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_tab_display).getVisibility());

		settings.findViewById(R.id.settingsmap_changemapdbid).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("270", ((EditText) settings.findViewById(R.id.settingsmap_mapdbid)).getText().toString());
		((Spinner) settings.findViewById(R.id.settingsdisplay_orientation)).setSelection(2);
		((Gallery) settings.findViewById(R.id.settingsdisplay_icon)).setSelection(3);
		// With orientation item 2 and icon 3 chosen, the map later sets session.orientation to 0
		// and displayIcon to 3 and asks for landscape. Save finishes the screen with a result.
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.settings_menu_save));
		assertTrue(settings.isFinishing());
		// The result intent carries the new map id under mapdbid.
		Intent result = shadowOf(settings).getResultIntent();
		assertEquals(270, result.getIntExtra("mapdbid", 0));

		File prefs = new File(android.os.Environment.getExternalStorageDirectory(), "TALLERO4/Prefs");
		// Prefs is deleted first so that its existence afterwards shows the map wrote it when it
		// handled the result.
		prefs.delete();
		// Hands the result to the map's onActivityResult as if Settings had returned it.
		shadowOf(map).receiveResult(open, Activity.RESULT_OK, result);
		ChatSession session = TalleRoApplication.getSession();
		RegistrationActivityTest.await(() -> session.profile.mapDbId == 270);
		assertEquals(270, session.profile.mapDbId);
		assertEquals(0, session.orientation);
		assertEquals(3, session.displayIcon);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, map.getRequestedOrientation());
		assertTrue(prefs.exists());

		// A start reads the saved prefs back as they were
		session.paused = false;
		// paused is set to false and saved; sendDeviceInfo must leave it false.
		session.savePrefs();
		TalleRoApplication.sendDeviceInfo();
		assertFalse(session.paused);
	}
}
