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
	public int attempts;
	public long startTime;
	// Own PIN; getName() returns it. writeUTF needs a non-null value.
	public String code = "";
	public int offset;
	// Plus tracking: 0 = off, otherwise on.
	public int width;
	public int retries;
	// Zoom step preset; a zoom change sets it back to 3.
	public int maxRetries = 3;
	public boolean finished;

	public int sampleCount;
	public boolean enabled;
	public boolean verbose;
	public int lastIndex;
	public boolean loaded;
	public int gap;
	public int skipped;
	public int interval;
	// The compass shows while this is 9; prefs of version 3 and above always set it to 9.
	public int precision = 9;
	public int channel;
	public int total;
	public int scaleA;
	public int scaleB;
	public boolean paused;
	// "abc", "tth" (1..8, default 3) and "dsy" (default 1) of the version 9 block.
	public boolean flagged;
	public int threshold = 3;
	public int level = 1;

	// Not stored in the prefs.
	// Set when a result comes back for a request flagged with bit 2 (tracking error).
	public boolean active;
	// Time of the next background position check (setInterval).
	public long deadline;
	// Storage instance key the record stores are saved under; null is the default storage.
	public String label;
	// Screen orientation: 0 = landscape, 1 = portrait, anything else follows the sensor.
	public int orientation = -1;
	// Centre button: 1 also asks for a new position (key 2048); anything else only centres (2050).
	public int centerMode;
}
