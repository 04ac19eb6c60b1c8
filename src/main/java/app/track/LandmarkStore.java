/*
 * Keeps the landmark list in memory, mirrors it to a storage record through loadFromStorage and
 * saveToStorage, and holds the route being drawn on the map. Every change through addLandmark,
 * markDirty or markReset sets dirty, which is what lets saveToStorage skip the write, and a load
 * clears it. Landmarks are addressed by their position in the vector, so ids, the cursor and the
 * indices collectVisible reports all point at the same entries only while the list keeps its
 * order. addTrailPoint and undoTrailPoint keep trackOffset as the running length of the route, and
 * clearTrail resets trail, tracking and trackOffset together.
 */
package app.track;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import app.gps.StorageBackend;
import app.util.DataUtils;
import app.util.QueryBuilder;

/**
 * The landmarks, saved under the "Landmarks" key like DeviceStore and DrawingStore, the current
 * landmark (cursor), and the route being drawn on the map (trail). A landmark's id is its index
 * in the list.
 */
public class LandmarkStore
{
	private Vector<FeatureDevice> landmarks = new Vector<FeatureDevice>(20);
	/**
	 * -1 means no current landmark; get() returns null for it and for any other index outside the
	 * list.
	 */
	private int cursor = -1;
	private boolean dirty = false;

	// The route being drawn, null when none
	public Track trail = null;
	// A route is being measured: trackOffset is its length up to its current point, in metres
	public boolean tracking = false;
	public int trackOffset = 0;

	public LandmarkStore()
	{
	}

	/**
	 * Layout is a version byte, an item count, then the landmarks, their points reprojected to
	 * srid. A missing or unreadable record leaves an empty list.
	 */
	public boolean loadFromStorage(String label, int srid)
	{
		byte[] content = StorageBackend.create(label).readData(null, "Landmarks", false);
		boolean result = false;
		// The list is replaced before reading, so a missing record leaves it empty, while a record
		// cut short keeps the landmarks read before the break and the method still returns false.
		landmarks = new Vector<FeatureDevice>(20);

		if (content != null)
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
			try
			{
				// The version byte is skipped, not checked.
				in.readByte();
				int count = in.readInt();
				for (int i = 0; i < count; ++i)
					landmarks.addElement(new FeatureDevice(in, srid, i));
				result = true;
			}
			catch (IOException ex) {}
			finally
			{
				DataUtils.closeQuietly(in);
			}
		}
		// Cleared even after a failed read, so a partial list isn't written back until something
		// changes it.
		dirty = false;
		return result;
	}

	/**
	 * Does nothing and reports success when nothing changed. Dirty is cleared even when the write
	 * fails.
	 */
	public boolean saveToStorage(String label)
	{
		if (!dirty)
			return true;

		boolean result = false;
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(dataStream);
		try
		{
			// Version 0; loadFromStorage reads this byte back without checking it.
			out.writeByte(0);
			out.writeInt(landmarks.size());
			for (int i = 0; i < landmarks.size(); ++i)
				landmarks.elementAt(i).write(out);
			result = StorageBackend.create(label).writeData(null, "Landmarks", dataStream.toByteArray());
		}
		catch (IOException ex) {}
		finally
		{
			DataUtils.closeQuietly(out);
		}
		dirty = false;
		return result;
	}

	public int getCursor() {return cursor;}
	public void setCursor(int cursor) {this.cursor = cursor;}

	// The current landmark, or null
	public TrackBase getCurrent()
	{
		return get(cursor);
	}

	// Re-keys every landmark and the route to srid
	public void updateSrid(int srid)
	{
		for (int i = 0; i < landmarks.size(); ++i)
			landmarks.elementAt(i).setMode(srid);
		if (trail != null)
			trail.setMode(srid);
	}

	public boolean containsLandmark(FeatureDevice landmark)
	{
		// Matches by featureId only; a landmark whose featureId is null is never found, because
		// find returns null for a null id.
		return find(landmark.featureId, false, 0) != null;
	}

	// Returns the new landmark's id
	public int addLandmark(FeatureDevice landmark)
	{
		landmarks.addElement(landmark);
		dirty = true;
		// The id is the index it landed at: with three landmarks already stored, the new one gets
		// id 3.
		return landmarks.size() - 1;
	}

	// Landmarks came from the server
	public void markReset() {dirty = true;}
	public void markDirty() {dirty = true;}

	public FeatureDevice get(int index)
	{
		return (index >= 0 && index < landmarks.size()) ? landmarks.elementAt(index) : null;
	}

	public FeatureDevice getLandmark(int id)
	{
		return get(id);
	}

	// The landmark with this featureId (with any, or this name), or null
	public FeatureDevice find(String id, boolean any, int kind)
	{
		if (id == null)
			return null;
		for (int i = 0; i < landmarks.size(); ++i)
		{
			// The first match wins, so with duplicate featureIds or names only the lowest id is
			// returned.
			if (id.equals(landmarks.elementAt(i).featureId) || (any && id.equals(landmarks.elementAt(i).getFeatureName())))
				return landmarks.elementAt(i);
		}
		return null;
	}

	public Vector getLandmarks() {return landmarks;}

	// A landmark of the route's points
	public FeatureDevice addNewLandmark(String name, boolean visible, int icon)
	{
		if (trail == null)
			return null;
		// The result isn't put in the list here; only addLandmark stores it and sets dirty.
		FeatureDevice landmark = new FeatureDevice(trail);
		// Its own copy of the points: later edits of the route leave the landmark as it is.
		landmark.points = new Vector<TrackPoint>(trail.points);
		landmark.setFeature(name, visible, icon);
		return landmark;
	}

	// A landmark of one point
	public static FeatureDevice createLandmark(String name, boolean visible, int icon, Position point)
	{
		Track root = new Track(0, icon);
		root.addPoint(new TrackPoint(point, true));
		FeatureDevice landmark = new FeatureDevice(root);
		landmark.setFeature(name, visible, icon);
		return landmark;
	}

	/**
	 * Adds point to the route, starting one when there is none.
	 */
	public Track addTrailPoint(Position point)
	{
		if (trail == null)
		{
			// A first point starts the route at zero length with tracking on.
			trail = new Track(0, -1);
			trackOffset = 0;
			tracking = true;
		}
		else if (trail.current != null)
		{
			// Each later point adds its distance from the last one: legs of 120 m and then 80 m
			// give a trackOffset of 200.
			trackOffset += trail.current.distanceTo(point);
		}
		trail.addPoint(new TrackPoint(point, true));
		return trail;
	}

	/**
	 * Takes the last point off the route; the route ends with its last point. True when the
	 * route changed.
	 */
	public boolean undoTrailPoint(Position point)
	{
		if (trail == null)
			return false;
		TrackPoint last = trail.current;
		trail.undo();
		// When the undo empties the route every route field is reset; otherwise the length drops
		// by the leg from the new last point to the removed one, taking back what addTrailPoint
		// added.
		if (trail.current == null)
			clearTrail();
		else
			trackOffset -= trail.current.distanceTo(last);
		return true;
	}

	public void clearTrail()
	{
		trail = null;
		tracking = false;
		trackOffset = 0;
	}

	// The map layer was replaced: the route drawn on it goes too
	public void reset()
	{
		clearTrail();
	}

	/**
	 * Fills outIdx with the ids of the visible landmarks inside min..max, up to its length, and
	 * returns how many.
	 */
	public int collectVisible(Position min, Position max, int[] outIdx)
	{
		int count = 0;
		// Stops once outIdx is full, so later matches are dropped; landmarks without points are
		// skipped.
		for (int i = 0; i < landmarks.size() && count < outIdx.length; ++i)
		{
			FeatureDevice landmark = landmarks.elementAt(i);
			if (landmark.isVisible() && landmark.size() > 0 && landmark.contains(min, max))
				outIdx[count++] = i;
		}
		return count;
	}

	// The landmarks with these featureIds, as PUTDEV data. False when there is none.
	public boolean addLandmarks(QueryBuilder out, Iterator<String> ids)
	{
		int count = 0;
		while (ids != null && ids.hasNext())
		{
			FeatureDevice landmark = find(ids.next(), false, 0);
			if (landmark != null)
				landmark.saveTo(out, String.valueOf(count++), ",", true);
		}
		return count > 0;
	}

	// Every landmark, as PUTDEV data. False when there is none.
	public boolean appendAllLandmarks(QueryBuilder out)
	{
		for (int i = 0; i < landmarks.size(); ++i)
			landmarks.elementAt(i).saveTo(out, String.valueOf(i), ",", true);
		return landmarks.size() > 0;
	}

	public void writeTo(JSONObject json) throws JSONException
	{
		if (landmarks.size() != 0)
			json.put("lm", landmarks.size());
	}
}
