/*
 * Plain public state for a tracking session, with defaults for the values that have them and two
 * setters that overwrite groups of settings together. Nothing here checks ranges; the fields above
 * the "Not stored" line are persisted by ChatSession, the ones below live only for the running
 * session. Defaults such as gridMode 3, orientation -1 and trackWidth 3 hold until prefs are read
 * or a setter runs.
 */
package app.session;

/**
 * TrackerState: the session state that ChatSession keeps in its "Prefs" record (readState and
 * writeState there give the order and the format versions). The fields are public because the map
 * view and the screens read them through the session.
 */
public abstract class TrackerState {

	// Format version of the prefs that were read; 0 when none were read.
	public int mode;
	// List selector for getCurrentList: 1 = device, 2 = landmark, anything else = none.
	public int centerMode;
	public long startTime;
	// Own PIN; getName() returns it. writeUTF needs a non-null value.
	public String code = "";
	// Optional map data (settings screen); handed to the tile loader as its map id.
	public int optionalData;
	// Plus tracking: 0 = off, otherwise on.
	public int plusTracking;
	public int retries;
	// The map's default tile grid mode; a srid change sets it back to 3.
	public int gridMode = 3;
	public boolean finished;

	public int sampleCount;
	// Show active devices only (settings screen).
	public boolean showActiveOnly;
	public boolean verbose;
	public int lastIndex;
	// Start GPS automatically: loadPrefs copies it to connected, which CanvasActivity checks.
	public boolean gpsAutoStart;
	public int gap;
	public int skipped;
	// Seconds after which the map buttons hide (settings screen); the map hands it to its
	// button control.
	public int interval;
	// Minutes to show the target; the compass shows while this is 9. Prefs of version 3 and
	// above always set it to 9.
	public int minutesToShowTarget = 9;
	// Keep my position visible: how many ms after its fix the own position still shows while the
	// GPS is off (getProgress).
	public int keepVisible;
	// Screen orientation: 0 = landscape, 1 = portrait, anything else follows the sensor.
	public int orientation = -1;
	// Silent mode: the alert ringtone plays only while this is 0.
	public int silentMode;
	// Icon code drawn at the map centre (settings screen, display icon).
	public int displayIcon;
	public boolean paused;
	// "abc", "tth" (1..8, default 3) and "dsy" (default 1) of the version 9 block: alternative
	// barking colour for the highlighted track points, and the track line width.
	public boolean altBarkingColor;
	public int trackWidth = 3;
	public int level = 1;

	// Not stored in the prefs.
	// Set when a result comes back for a request flagged with bit 2 (tracking error).
	public boolean active;
	// Time of the next background position check (setInterval).
	public long deadline;
	// Storage instance key the record stores are saved under; null is the default storage.
	public String label;
	// Set from the account at start-up.
	public boolean testAccount;
	// Size limit of the map tile memory cache; 0 or less means no size limit.
	public int maxEntries;

	/**
	 * Both values are stored as given; keepVisible is overwritten alongside the auto-start flag
	 * even when the flag itself does not change.
	 */
	public void setGpsAutoStart(boolean gpsAutoStart, int keepVisible) {
		this.gpsAutoStart = gpsAutoStart;
		this.keepVisible = keepVisible;
	}

	/**
	 * Stores every display option at once as given, with no clamping, e.g. a trackWidth of 12 is
	 * kept although the prefs range is 1..8.
	 */
	public void setDisplayOptions(boolean showActiveOnly, int buttonsHide, int minutesToShowTarget,
			int orientation, int silentMode, int iconIndex, boolean useAltBarkingColor, int trackWidth) {
		this.showActiveOnly = showActiveOnly;
		// The button hide time is kept in interval, the field the map passes on to its button
		// control.
		interval = buttonsHide;
		this.minutesToShowTarget = minutesToShowTarget;
		this.orientation = orientation;
		this.silentMode = silentMode;
		displayIcon = iconIndex;
		altBarkingColor = useAltBarkingColor;
		this.trackWidth = trackWidth;
	}
}
