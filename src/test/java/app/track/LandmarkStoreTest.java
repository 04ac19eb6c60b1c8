/*
 * Covers LandmarkStore saving to and loading from a directory path, trail recording with its
 * running length and point-by-point undo, and the settings round trip that sends a FeatureDevice
 * through QueryBuilder and reads it back with QueryParser. Loading takes the projection to convert
 * points into. Projected coordinates are therefore compared with Position.transform to within 1 m.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.util.QueryBuilder;
import app.util.QueryParser;

public class LandmarkStoreTest {

	/**
	 * TemporaryFolder gives each test a fresh directory. Its path is the label passed to
	 * saveToStorage and loadFromStorage.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final Position HOME = new Position(24.9384f, 60.1699f, 4326);
	private static final Position CABIN = new Position(25.5f, 62.5f, 4326);

	@Test
	public void addedAndRemovedLandmarksSurviveAReload() throws Exception {
		String label = folder.getRoot().getPath();
		LandmarkStore store = new LandmarkStore();
		FeatureDevice home = LandmarkStore.createLandmark("Home", true, 4, HOME);
		// addLandmark returns the index of the new entry: 0, then 1.
		assertEquals(0, store.addLandmark(home));
		assertEquals(1, store.addLandmark(LandmarkStore.createLandmark("Cabin", false, 2, CABIN)));
		assertTrue(store.containsLandmark(home));
		assertTrue(store.saveToStorage(label));

		LandmarkStore read = new LandmarkStore();
		assertTrue(read.loadFromStorage(label, 3067));
		assertEquals(2, read.getLandmarks().size());
		FeatureDevice cabin = read.get(1);
		assertEquals("Cabin", cabin.getFeatureName());
		assertFalse(cabin.isVisible());
		assertEquals(2, cabin.code);
		// find by featureId returns the same instance that get(0) returns, not a copy.
		assertSame(read.get(0), read.find(home.featureId, false, 0));
		// Points come back in the map's projection
		assertEquals(3067, cabin.current.srid);
		assertEquals(Position.transform(CABIN, 3067).latitude, cabin.current.latitude, 1);

		// Removing is taking it out of the list and marking the store changed
		read.getLandmarks().removeElementAt(0);
		// Taking the landmark out of the list alone does not mark the store as changed, so
		// markDirty is called before saving.
		read.markDirty();
		assertTrue(read.saveToStorage(label));
		LandmarkStore after = new LandmarkStore();
		after.loadFromStorage(label, 4326);
		assertEquals(1, after.getLandmarks().size());
		assertEquals("Cabin", after.get(0).getFeatureName());
		// Asking for an index past the end gives null instead of throwing.
		assertNull(after.get(1));
	}

	@Test
	public void routeMeasuresItsLengthAndUndoesPointByPoint() {
		LandmarkStore store = new LandmarkStore();
		Position a = new Position(500000f, 6600000f, 3067);
		store.addTrailPoint(a);
		assertTrue(store.tracking);
		// The arithmetic: the first leg is 300 m east and 400 m north, which is sqrt(300² + 400²)
		// = 500 m.
		store.addTrailPoint(new Position(500300f, 6600400f, 3067));
		store.addTrailPoint(new Position(500300f, 6601400f, 3067));
		// The second leg is 1000 m north, giving 500 + 1000 = 1500 m in total.
		assertEquals(1500, store.trackOffset);
		// Making a landmark from the trail keeps all three points. The trail can still be undone
		// afterwards.
		FeatureDevice route = store.addNewLandmark("Walk", true, 1);
		assertEquals(3, route.size());
		assertTrue(store.undoTrailPoint(a));
		// Undoing the last point subtracts its 1000 m leg, leaving 500.
		assertEquals(500, store.trackOffset);
		store.undoTrailPoint(a);
		store.undoTrailPoint(a);
		assertNull(store.trail);
		assertFalse(store.tracking);
		// Once all three points are undone, the trail is null, tracking is off, and a further undo
		// reports false.
		assertFalse(store.undoTrailPoint(a));
	}

	@Test
	public void settingsReadBackAndEmptyTracksHold() {
		// A hidden landmark sent as settings reads back hidden, where it was
		FeatureDevice read = FeatureDevice.fromSettings(settings(LandmarkStore.createLandmark("Cabin", false, 2, CABIN)));
		assertFalse(read.isVisible());
		assertEquals(CABIN.latitude, read.current.latitude, 1e-4);

		// A route undone to nothing, even before its first point, gives a landmark without points
		Track route = new Track(0, -1);
		// Calling undo on a route with no points must not fail.
		route.undo();
		route.addPoint(new TrackPoint(HOME, true));
		route.undo();
		FeatureDevice empty = FeatureDevice.fromSettings(settings(new FeatureDevice(route)));
		assertEquals(0, empty.size());
		// and, loaded so (as LMDAT brings it), it is sent again (PUTDEV) and has no items
		assertEquals(0, FeatureDevice.fromSettings(settings(empty)).size());
		// hasItems is false for a landmark that has no points.
		assertFalse(empty.hasItems());
		// and it is sent again after a reload from storage too
		LandmarkStore store = new LandmarkStore();
		store.addLandmark(empty);
		assertTrue(store.saveToStorage(folder.getRoot().getPath()));
		store.loadFromStorage(folder.getRoot().getPath(), 4326);
		// appendAllLandmarks returns true, so the empty route is written again after the save and
		// reload.
		assertTrue(store.appendAllLandmarks(new QueryBuilder()));

		// Without history only the current point is kept, and it follows the new projection
		Track live = new Track(0, -1);
		live.addPoint(new TrackPoint(HOME, false));
		// setMode moves the single current point into the new projection.
		live.setMode(3067);
		assertEquals(3067, live.current.srid);
	}

	private static QueryParser settings(FeatureDevice landmark) {
		QueryBuilder out = new QueryBuilder();
		// Writes the landmark's settings with a comma separator into the builder's plain query.
		landmark.saveTo(out, null, ",", false);
		// The leading '?' makes the query a segment, and nextSegment then positions the parser on
		// it.
		QueryParser in = new QueryParser("?" + out.getPlainQuery());
		in.nextSegment();
		return in;
	}
}
