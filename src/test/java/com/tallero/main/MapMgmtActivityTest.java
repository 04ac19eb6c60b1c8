/*
 * Tests the map-management screen's deletion of cached tile files under the TALLERO4 folder of
 * external storage. Files are created with back-dated modification times, and the screen is driven
 * through its views and dialogs. Completion is detected by polling for the completion toast with
 * RegistrationActivityTest.await. The last two tests hold AsyncTask work in a list through
 * ShadowPausedAsyncTask.overrideExecutor, so a task can be started, its screen recreated or its
 * dialog detached, and only then the work run.
 */
package com.tallero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.progress.ProgressTask;
import app.progress.ProgressTaskDialog;

import app.billing.FileCacheStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Delete cached map tiles: the tiles the filters pick go, the rest stay. */
@RunWith(AppTestRunner.class)
public class MapMgmtActivityTest {

	/**
	 * Creates an empty file, with its parent folders, and moves its modified time age milliseconds
	 * into the past; an age of 2 * 86400000 makes it two days old.
	 */
	static File file(String path, long age) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "TALLERO4/" + path);
		f.getParentFile().mkdirs();
		f.createNewFile();
		f.setLastModified(System.currentTimeMillis() - age);
		return f;
	}

	@Test
	public void tilesPickedByTheFiltersAreDeleted() throws Exception {
		// 86400000 ms is one day, so these files are two days old.
		long old = 2 * 86400000L;
		// The asserts expect only fallback and oldTile to go. newTile is fresh, otherMap is in
		// another map's folder, oldOther differs from oldTile in one name field (8 for 7), and
		// Prefs is kept.
		File fallback = file("T0_1_5_3_3067", 0), oldTile = file("T1_270_5/T1_1_5_7_3067", old),
				oldOther = file("T1_270_5/T1_2_5_8_3067", old), newTile = file("T1_270_5/T1_3_5_7_3067", 0),
				otherMap = file("T1_2700_5/T1_1_5_7_3067", old), prefs = file("Prefs", old);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settingsmap_mapmgmt).performClick();
		MapMgmtActivity screen = Robolectric.buildActivity(MapMgmtActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		screen.findViewById(R.id.mapmgmt_changemapdbid).performClick();
		// Picking item 1 of the map list puts 270 in the map id field, the same number as in the
		// T1_270_5 folder name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("270", ((EditText) screen.findViewById(R.id.mapmgmt_mapdbid)).getText().toString());
		((Spinner) screen.findViewById(R.id.mapmgmt_timefilter)).setSelection(1);
		((EditText) screen.findViewById(R.id.mapmgmt_filenamefilter)).setText("7");
		// Delete stays disabled until mapmgmt_confirmdelete has been clicked.
		assertFalse(screen.findViewById(R.id.mapmgmt_delete).isEnabled());
		screen.findViewById(R.id.mapmgmt_confirmdelete).performClick();
		screen.findViewById(R.id.mapmgmt_delete).performClick();
		// The confirmation dialog's positive button is what starts the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		String complete = screen.getString(R.string.mapmgmt_delete_complete);
		// Polls for up to about 10 s for the completion toast; await does not fail on timeout, so
		// the assert after it does.
		RegistrationActivityTest.await(() -> complete.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(complete, ShadowToast.getTextOfLatestToast());
		assertFalse(fallback.exists());
		assertFalse(oldTile.exists());
		assertTrue(oldOther.exists() && newTile.exists() && otherMap.exists() && prefs.exists());
		// The delete button is enabled again once the run has ended.
		assertTrue(screen.findViewById(R.id.mapmgmt_delete).isEnabled());
	}

	@Test
	public void allTilesWithANameFilterTakesTheNamedTilesOfAnyAge() throws Exception {
		File oldTile = file("T1_110_5/T1_1_5_7_3067", 2 * 86400000L), newTile = file("T1_110_5/T1_2_5_7_3067", 0),
				other = file("T1_110_5/T1_3_5_8_3067", 0);
		// The "All tiles" value, as the screen hands it on.
		long allTiles = RuntimeEnvironment.getApplication().getResources().getIntArray(R.array.mapmgmt_timefilter_values)[0];
		// A store built directly on the session's storage folder, without the screen; deleteFiles
		// returns how many entries it removed.
		FileCacheStore store = new FileCacheStore(TalleRoApplication.getSession().getStorageDir(true), "xxxxx", 0, false);
		// Both tiles with 7 go whatever their age, and the 8 tile stays: two removed.
		assertEquals(2, store.deleteFiles(other.getParentFile(), allTiles, "7"));
		assertFalse(oldTile.exists() || newTile.exists());
		assertTrue(other.exists());
		// With no name either, the last tile goes and then its folder.
		assertEquals(2, store.deleteFiles(other.getParentFile(), allTiles, null));
		// The count of 2 from the call above covers the last file and its emptied folder.
		assertFalse(other.getParentFile().exists());
	}

	/** A delete still running when the screen is rotated is handed to the new screen, which reports its end. */
	@Test
	public void aDeleteRunningThroughARotationEndsOnTheNewScreen() throws Exception {
		File fallback = file("T0_1_5_3_3067", 0);
		List<Runnable> held = new ArrayList<>();
		// Each task's work is added to held instead of running, so nothing in the background runs
		// until held.forEach.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<MapMgmtActivity> controller = Robolectric.buildActivity(MapMgmtActivity.class).setup();
		controller.get().findViewById(R.id.mapmgmt_confirmdelete).performClick();
		controller.get().findViewById(R.id.mapmgmt_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click's pending main-thread messages, so the task is started and its work
		// queued before the rotation.
		ShadowLooper.idleMainLooper();
		// recreate destroys this activity and builds a new one. Because the held work runs only
		// after it, the end of the task has to reach the new screen.
		MapMgmtActivity screen = controller.recreate().get();
		held.forEach(Runnable::run);

		String complete = screen.getString(R.string.mapmgmt_delete_complete);
		RegistrationActivityTest.await(() -> complete.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(complete, ShadowToast.getTextOfLatestToast());
		assertFalse(fallback.exists());
		assertTrue(screen.findViewById(R.id.mapmgmt_delete).isEnabled());
	}

	/** A task that ends with no result while its dialog is detached is reported when the dialog is restored. */
	@Test
	public void aTaskEndingWithNoResultIsReportedOnRestore() throws Exception {
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		MapMgmtActivity screen = Robolectric.buildActivity(MapMgmtActivity.class).setup().get();
		List<ProgressTask> told = new ArrayList<>();
		// Every task the dialog reports is added to told, one entry per report.
		ProgressTaskDialog first = new ProgressTaskDialog(screen, told::add);
		first.start(new ProgressTask() {
			@Override
			protected Object doInBackground(Void... params) {
				return null;
			}
		});
		// detach hands back the task object that restore takes later; while it is detached, there
		// is no dialog to report to.
		Object task = first.detach();
		held.forEach(Runnable::run);
		// The work ran on the test thread above; this polls, with idling, until the task says
		// FINISHED.
		RegistrationActivityTest.await(() -> ((ProgressTask) task).getStatus() == ProgressTask.Status.FINISHED);

		ProgressTaskDialog restored = new ProgressTaskDialog(screen, told::add);
		restored.restore(task);
		// Restoring a finished task reports it right away and exactly once, even though
		// doInBackground returned null, and leaves nothing running.
		assertEquals(List.of(task), told);
		assertFalse(restored.isRunning());
	}
}
