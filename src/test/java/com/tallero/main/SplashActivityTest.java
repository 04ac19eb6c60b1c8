/*
 * Tests the splash screen's permission flow, answering each request the way the system's
 * permission screen would. The test denies both permissions in turn and expects the map to open
 * anyway, started as a fresh task.
 */
package com.tallero.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** A2: the launcher's splash asks for its permissions one at a time, then opens the map. */
@RunWith(AppTestRunner.class)
public class SplashActivityTest {

	/**
	 * The Intent extra that names the requested permissions; the reply carries it back next to the
	 * results.
	 */
	static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

	/** The system's permission screen asked for one permission; the user answers and it returns. */
	static String answer(Activity a, int grant) {
		// Takes the next permission request started for a result; its names extra lists what was
		// asked for.
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		String[] names = asked.getStringArrayExtra(NAMES);
		// Answers with RESULT_OK and a single result. Only names[0] is returned and answered,
		// because each request is expected to ask for one permission.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
		return names[0];
	}

	@Test
	public void permissionsOneAtATimeThenTheMapEvenIfDenied() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Nothing is asked for straight after setup; the first request waits on the main looper.
		assertNull(shadowOf(splash).getNextStartedActivityForResult());
		// One second of looper time sends out the first permission request.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answer(splash, PackageManager.PERMISSION_DENIED));
		assertEquals(Manifest.permission.RECEIVE_SMS, answer(splash, PackageManager.PERMISSION_DENIED));
		Intent map = shadowOf(splash).getNextStartedActivity();
		assertEquals(CanvasActivity.class.getName(), map.getComponent().getClassName());
		// Both flags must be set; masking ignores any other flags on the intent.
		int task = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
		assertEquals(task, map.getFlags() & task);
	}
}
