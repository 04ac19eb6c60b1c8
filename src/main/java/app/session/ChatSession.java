/*
 * Keeps a tracking session's state: versioned binary settings in the "Prefs" record, plus device,
 * landmark, drawing and chat stores. It also turns server replies into store updates and queued UI
 * messages. HTTP bodies starting with '?' go to processCommands, which walks query segments by
 * their "cmd" value, builds tracks across TR, TP and TD segments, and routes status messages
 * through handleMessage. Results reach the UI either through onResult, into a bounded queue
 * drained by dispatchNext or pollMessage, or into the properties table under short keys read back
 * with getProperty. profile stays null until readState, resetProfile or applyProfile sets it, and
 * most map-dependent calls read its srid. Subclasses supply text lookup, plural formatting, error
 * display and account info handling.
 */
package app.session;

import android.os.Environment;

import app.billing.NetResult;
import app.billing.ResponseListener;
import app.billing.NetStatusListener;
import app.gps.StorageBackend;
import app.license.ChannelInfo;
import app.license.FirmwareImage;
import app.track.AccountInfo;
import app.track.Assignment;
import app.track.DeviceInfoBuilder;
import app.track.DeviceStore;
import app.track.DrawingItem;
import app.track.DrawingStore;
import app.track.FeatureDevice;
import app.track.GpsFix;
import app.track.LandmarkStore;
import app.track.MapSettings;
import app.track.ParsedReport;
import app.track.QuotaSession;
import app.track.Response;
import app.track.ResponseHistory;
import app.track.StatusMessage;
import app.track.Track;
import app.track.TrackBase;
import app.track.TrackSession;
import app.track.TrackedDevice;
import app.track.TrackerCommand;
import app.util.DataUtils;
import app.util.QueryBuilder;
import app.util.QueryParser;
import app.billing.HttpResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ChatSession: cihaz, isaret ve cizim kayitlarini, sunucu komutlarini
 * ve mesaj kuyrugunu yoneten soyut oturum. Ayarlar "Prefs" kaydinda saklanir.
 */
public abstract class ChatSession extends TrackerState
		implements ResponseListener, NetStatusListener {

	// Connection flags
	public volatile boolean running = true;
	/**
	 * Set after processCommands has a successful LIV, LOC or TD segment, after onMessage handles a
	 * message, and by markDirty.
	 */
	public volatile boolean dirty = true;
	/**
	 * Raised by updateRecord whenever the own track state changes.
	 */
	public volatile boolean refreshNeeded = true;
	/**
	 * When false, handleMessage treats a low report with no aux entries as a one-time warning
	 * instead of applying it. Changed through setFlags or setAutoReconnect.
	 */
	public boolean autoReconnect = true;
	public String devicePhone;
	/**
	 * Taken from the "gid" parameter of a DEVRECV segment, or "?" when that parameter is absent.
	 */
	public String groupId;

	/**
	 * Passed to info.getSource when handleCode builds the message for an unlocated 'l' report.
	 */
	public int slotIndex;
	/**
	 * processCommands sets it to the inverse of its enabled argument after a successful run, and
	 * onMessage sets it to true when a message was handled.
	 */
	public boolean pendingSave = false;

	// Connection state
	public volatile int connState;

	/**
	 * Set to 2 each time a TD segment delivers a completed track.
	 */
	public int phase = 0;

	/**
	 * Compared by message.matchesKey for status 104. Only a match queues the 10010 text and counts
	 * the message as handled.
	 */
	private String chatKey = null;

	// Pending record lookup
	public boolean awaitingLookup = false;
	/**
	 * Stays at -1 until onProgress receives event type 1.
	 */
	public volatile int lastCode = -1;
	/**
	 * lastStatus and lastValue are written together by onProgress event type 7.
	 */
	public volatile int lastStatus = 0;
	public volatile int lastValue = -1;

	/**
	 * Restored from the saved gpsAutoStart flag in readState and recomputed from connState by
	 * updateConnected.
	 */
	private boolean connected = false;

	// Kuyruga eklenen son mesaj (ardisik tekrarlari atlamak icin)
	public String lastMessage = null;

	// Pending messages from server
	private final Vector<NetResult> messageQueue = new Vector<>(10);
	/**
	 * Incremented for every result that reaches the queue step, including ones dropped because the
	 * queue is full or the payload repeats.
	 */
	public int messageCount = 0;

	public boolean hasInfo = false;

	// Pending firmware image
	public FirmwareImage firmware = null;

	public boolean frozen = false;
	/**
	 * When set, a key-carrying signature report from an unknown phone creates a new device with
	 * this name, or renames a known device whose key differs. It is cleared after either case.
	 */
	public String pendingName = null;
	public boolean needsUpdate = false;
	public int standingAlertDevice = 0;
	public int standingAlertTime = 0;
	public boolean quiet = false;
	public boolean hidden = false;
	// Debug modes toggled from the device info screen; bit 0 uploads the receiver's report log.
	public int repeaterMode = 0;

	public ChannelInfo channelInfo = null;
	/**
	 * Makes the low-report warning in handleMessage appear only once per session object.
	 */
	private boolean warned = false;

	// Recent log lines (max 5)
	public final Vector<String> recentLog = new Vector<>(5);

	public boolean busy = false;
	public MapSettings profile;

	/**
	 * Results that callers look up later by key: "s2c", "ex", "s2f", "ai", "rd", "nc", "dc", "ao",
	 * "ra" and "im". putProperty never stores null.
	 */
	private Hashtable<String, Object> properties = new Hashtable<>(10);
	public TrackerCommand callState = null;

	// Records
	public final TrackSession ownTrack = new TrackSession();
	public final DeviceStore contacts = new DeviceStore();
	public final LandmarkStore landmarkStore = new LandmarkStore();
	public final ResponseHistory pendingChats = new ResponseHistory();
	public final DrawingStore transfers = new DrawingStore();

	/**
	 * Resource string al.
	 *
	 * @param code resource kimligi.
	 * @return yerellestirilmis string.
	 */
	public abstract String getText(int code, Object... args);

	/**
	 * A missing record leaves every field unchanged. An IOException part way through keeps the
	 * fields read before the failure and the old values of the rest.
	 */
	private void loadPrefs(final StorageBackend loader) {
		final byte[] data = loader.readData(null, "Prefs", false);
		if (data != null) {
			final ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			final DataInputStream in = new DataInputStream(byteIn);
			try {
				readState(in);
			} catch (final IOException e) {
			} finally {
				DataUtils.closeQuietly(in);
			}
		}
	}

	/**
	 * Does nothing when given null. The current profile must already be non-null, because its old
	 * srid is read first.
	 */
	private void applyProfile(final MapSettings status) {
		if (status == null) {
			return;
		}
		final int oldStatus = profile.getSrid();
		profile = status;
		final int newStatus = profile.getSrid();

		// A srid change re-keys the device, contact and landmark stores to the new srid and resets
		// gridMode to 3. It also sets centerMode to -1 unless it is 1, so getCurrentList returns
		// null afterwards unless the device list was selected.
		if (oldStatus != newStatus) {
			gridMode = 3;
			ownTrack.restart(newStatus);
			contacts.updateSrid(newStatus);
			landmarkStore.updateSrid(newStatus);
			if (centerMode != 1) {
				setCenterMode(-1);
			}
		}
	}

	/**
	 * Fields must be read in exactly the order writeState writes them. The leading byte is the
	 * format version, and it decides which optional blocks follow.
	 */
	private void readState(final DataInputStream in) throws IOException {
		mode = in.readByte();
		// The int written as 1 is read and discarded.
		in.readInt();
		centerMode = in.readInt();
		// The int written as 0 is read and discarded.
		in.readInt();
		landmarkStore.setCursor(in.readInt());
		// startTime receives the time at which the record was last saved.
		startTime = in.readLong();
		code = in.readUTF();
		optionalData = in.readInt();

		plusTracking = in.readInt();
		retries = in.readInt();
		finished = in.readBoolean();
		gridMode = in.readInt();

		// Each higher version adds one block inside the previous one. For example, a version 2
		// record reads up to gap and then goes straight to the profile.
		if (mode >= 1) {
			sampleCount = in.readInt();
			showActiveOnly = in.readBoolean();
			verbose = in.readBoolean();
			lastIndex = in.readInt();
			gpsAutoStart = in.readBoolean();
			// connected starts out equal to the saved GPS auto-start flag until updateConnected
			// recomputes it.
			connected = gpsAutoStart;
			if (mode >= 2) {
				gap = in.readInt();
				if (mode >= 3) {
					skipped = in.readInt();
					interval = in.readInt();
					// A placeholder int, written as 0, is skipped here.
					in.readInt();
					// Versions 3 and above always set minutesToShowTarget to 9. Older prefs leave it
					// unchanged.
					minutesToShowTarget = 9;
					if (mode >= 4) {
						keepVisible = in.readInt();
						orientation = in.readInt();
						if (mode >= 5) {
							silentMode = in.readInt();
							if (mode >= 6) {
								displayIcon = in.readInt();
								if (mode >= 7) {
									// A placeholder boolean, written as true, is skipped here.
									in.readBoolean();
									if (mode >= 8) {
										final int savedPaused = in.readInt();
										// Any positive stored value means paused, and 0 or a
										// negative value means not paused.
										paused = (savedPaused > 0);

										if (mode >= 9) {
											// Version 9 stores display options as one query string
											// with the keys abc, tth and dsy. If it holds no
											// segment, all three fields keep their current values.
											final String dsp = in.readUTF();
											final QueryParser tokens = new QueryParser(dsp);
											if (tokens.nextSegment()) {
												altBarkingColor = tokens.getInt("abc", 0) == 1;
												// Missing or out-of-range "tth" values fall back to
												// 3, so trackWidth stays between 1 and 8.
												trackWidth = DataUtils.valueInRangeOr(tokens.getInt("tth", 3), 1, 8, 3);
												// A missing "dsy" gives level 1.
												level = tokens.getInt("dsy", 1);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// The profile, own track and chat history follow for every version. The track is read
		// using the new profile's srs, so the profile must come first.
		profile = new MapSettings(in);
		ownTrack.readFrom(in, profile.srs);
		pendingChats.readFrom(in);
	}

	/**
	 * Always writes the version 9 layout, which readState reads back in full.
	 */
	private void writeState(final DataOutputStream out) throws IOException {
		out.writeByte(9);
		out.writeInt(1);
		out.writeInt(centerMode);
		out.writeInt(0);
		out.writeInt(landmarkStore.getCursor());
		// The save time is stored here and comes back as startTime on the next load.
		out.writeLong(System.currentTimeMillis());
		out.writeUTF(code);
		out.writeInt(optionalData);

		out.writeInt(plusTracking);
		out.writeInt(retries);
		out.writeBoolean(finished);
		out.writeInt(gridMode);

		out.writeInt(sampleCount);
		out.writeBoolean(showActiveOnly);
		out.writeBoolean(verbose);
		out.writeInt(lastIndex);
		out.writeBoolean(gpsAutoStart);

		out.writeInt(gap);
		out.writeInt(skipped);
		out.writeInt(interval);
		// This 0 and the true written below fill the slots that readState skips.
		out.writeInt(0);

		out.writeInt(keepVisible);
		out.writeInt(orientation);
		out.writeInt(silentMode);
		out.writeInt(displayIcon);

		out.writeBoolean(true);
		out.writeInt(paused ? 1 : 0);

		final QueryBuilder builder = new QueryBuilder();
		builder.addParam("abc", altBarkingColor ? "1" : "0");
		builder.addParam("tth", String.valueOf(trackWidth));
		builder.addParam("dsy", String.valueOf(level));
		// Written as a query string so that QueryParser in readState can split it back into abc,
		// tth and dsy.
		out.writeUTF(builder.toUrl(null));

		profile.write(out);
		ownTrack.writeTo(out);
		pendingChats.writeTo(out);
	}

	/**
	 * Sunucu yanit eslestirmesi icin isimlendirilmis nesne ekle.
	 */
	private void putProperty(final String key, final Object value) {
		// Hashtable rejects null values, so a null result is skipped instead of stored. Any
		// earlier value under the key stays.
		if (value != null) {
			properties.put(key, value);
		}
	}

	/**
	 * Yeni ya da guncellenmis device kaydini kaydet.
	 */
	private void upsertContact(final String phoneName, final String details) {
		// Details that do not parse produce no change and no message.
		final TrackedDevice device = TrackedDevice.fromString(details);
		if (device != null) {
			final TrackedDevice existing = contacts.findDevice(device.phone);
			if (existing == null) {
				contacts.addDevice(device);
				contacts.refresh();
			} else {
				// A known phone is merged into the existing object instead of being replaced. Only
				// a new device triggers contacts.refresh.
				existing.mergeFrom(device);
			}
			onResult(new NetResult(getText(10021, new Object[]{phoneName})));
		}
	}

	/**
	 * Cihazdan gelen metin mesajini konusma gecmisine kaydet.
	 */
	private void addChatMessage(final String phoneName, final String messageId, final String ageSec, final String message, final String msgType) {
		try {
			// ageSec is the message age in seconds. For example, "30" gives a timestamp of now minus
			// 30000 ms. A non-numeric value throws, and the message is dropped.
			final long timestamp = System.currentTimeMillis() - Long.parseLong(ageSec) * 1000L;
			final TrackedDevice device = contacts.findDevice(phoneName);
			final String name = device != null ? device.name : phoneName;
			// Type is 1 only when msgType is exactly "1". A null or any other value gives 0.
			final int type = (msgType != null && msgType.compareTo("1") == 0) ? 1 : 0;
			final Response msg = new Response(false, timestamp, phoneName, name, message, type, true);
			// Stored in the chat history under messageId before the notice is queued.
			pendingChats.recordText(messageId, msg);

			onResult(new NetResult(5, msg.describe(getText(10004, null)), msg.withSuffix(getText(10005, null))));

		} catch (final Exception e) {
			// Bozuk mesaji gormezden gel
		}
	}

	/**
	 * Virgulle ayrilmis x, y ve b listelerinden cihazin izine nokta ekle.
	 */
	private void applyTextUpdates(final String phoneName, final String countText, final String sridText, final String xText, final String yText, final String bText) {
		final Track device = contacts.findDevice(phoneName);
		int count = 0;
		if (countText != null) {
			// A count that is missing or not a base-10 number counts as 0, and then no points are
			// added.
			count = DataUtils.parseIntOr(countText, 10, 0);
		}
		if (device != null && count > 0) {
			try {
				final int srid = DataUtils.parseIntOr(sridText, 10, 0);
				final String[] xs = xText.split(",");
				final String[] ys = yText.split(",");
				final String[] bs = bText.split(",");

				// The loop length comes from the x list. If the y or b list is shorter, the
				// out-of-range index throws, the catch ends the loop, and points already added
				// stay on the track.
				for (int i = 0, len = xs.length; i < len; i++) {
					device.addPoint(QuotaSession.parse(xs[i], ys[i], srid, bs[i], null, null, 0L));
				}
			} catch (final Exception e) {
				// Bozuk guncellemeyi gormezden gel
			}
		}
	}

	/**
	 * Gelen parametrelerden donanim imaji olustur.
	 */
	private boolean openStream(final int number, final int kind, final String version, final String fileName, final String format, final String data) {
		// The image is built from number, kind, fileName and data. A failed parse clears any
		// earlier pending image and returns false.
		firmware = FirmwareImage.parse(number, kind, fileName, data);
		return firmware != null;
	}

	/**
	 * Tamamlanan izi cihaz kaydina uygula.
	 */
	private boolean tryDeliverDirect(final TrackedDevice contact, final Track session, final int srid, final String phone, final String data, final String ageSec, final String policy) {
		// contact, phone, data and ageSec must all be non-null, and the policy string is not read.
		if (contact != null && phone != null && data != null && ageSec != null) {
			// The age is parsed with the phone and data strings. If it cannot be parsed,
			// nothing is applied and the track is discarded by the caller.
			final StatusMessage msg = StatusMessage.parseWithTimestamp(phone, data, ageSec, 200, 0);
			if (msg != null) {
				contact.applyInfo(msg.fix, session, srid, true);
				contacts.markDirty();
				return true;
			}
		}
		return false;
	}

	private boolean tryConnect(final String phone, final String data, final String ageSec) {
		// Returns false without calling handleMessage when any of the three strings is null. A
		// parse that yields null still goes to handleMessage, which queues the 10006 text and
		// returns false.
		if (phone != null && data != null && ageSec != null) {
			return handleMessage(StatusMessage.parseWithTimestamp(phone, data, ageSec, 200, 0));
		}
		return false;
	}

	private void ensurePrefsLoaded() {
		// When storage is not mounted, a notice is queued and no fields are loaded, so profile may
		// stay null for resetProfile to fill in.
		final StorageBackend diskLoader = StorageBackend.create(null);
		if (!diskLoader.isMounted()) {
			onResult(new NetResult(getText(10190)));
		} else {
			loadPrefs(diskLoader);
		}
	}

	public static int defaultMode = 1;
	/**
	 * processCommands compares its source with this value. A matching source stores the load
	 * summary under "im" instead of queuing it, and onResponse always passes this value.
	 */
	public static int primaryMode;
	/**
	 * Minute:second prefix for appendLog entries. It is shared by all instances and used inside
	 * the recentLog lock.
	 */
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

	@Override
	public void onProgress(final int eventType, final int total, final int current) {
		switch (eventType) {
		case 1: {
			lastCode = current;
			break;
		}
		case 3: {
			connState = total;
			break;
		}
		case 7: {
			lastStatus = total;
			lastValue = current;
			break;
		}
		}
	}

	/**
	 * Negative intervals are ignored, and deadline keeps its previous value.
	 */
	public void setInterval(final long interval) {
		if (interval < 0) {
			return;
		}
		deadline = interval;
	}

	/**
	 * Callback sonucu al ve durum mesaji olarak kuyruga ekle.
	 */
	@Override
	public void onResult(final NetResult message) {
		// Checks run in order: null is ignored, flag bit 2 only sets active, and silent or expired
		// results are dropped before the queue is touched.
		if (message == null) return;

		if ((message.flags & 2) == 2) {
			active = true;
			return;
		}

		if (message.isSilent()) {
			return;
		}

		if (message.isExpired()) {
			return;
		}
		synchronized (messageQueue) {
			// The queue holds at most 10 results. When it is full, the result is dropped, but
			// messageCount still grows.
			if (messageQueue.size() < 10) {
				// Ayni ardisik mesajlari atla
				if (lastMessage == null || lastMessage.compareTo(message.payload) != 0) {
					// Example: if two results with the payload "X" arrive in a row, the second is
					// skipped until dispatchNext or pollMessage(true) clears lastMessage.
					lastMessage = new String(message.payload);
					messageQueue.addElement(message);
				}
			}
			messageCount++;
		}
	}

	/**
	 * HTTP yanit callback'i.
	 */
	@Override
	public void onResponse(final HttpResult response) {
		final byte[] output = response.body;
		boolean mapCmd = false;
		if (output == null || output.length == 0) {
			return;
		}
		// Null bodies, empty bodies and bodies whose first byte is not '?' are ignored.
		if (output[0] != '?') {
			return;
		}
		// When options bit 4 is clear, mapCmd is true, so a successful run leaves pendingSave
		// false.
		if ((response.options & 4) != 4) {
			mapCmd = true;
		}

		// A null name makes the load summary use the 10121 text. Passing primaryMode sends that
		// summary to the "im" property.
		processCommands(null, new QueryParser(output), primaryMode, mapCmd);
	}

	public abstract void onAccountInfo(AccountInfo payload);

	public void updateRecord(final GpsFix fix, final int mode, final boolean enabled) {
		// profile must be non-null here, because its srid keys the new state.
		ownTrack.setState(fix, profile.getSrid(), mode, enabled);
		refreshNeeded = true;
	}
	/**
	 * Cihazdan gelen komut koduna gore UI mesaji olustur.
	 */
	public void handleCode(final TrackedDevice device, final DeviceInfoBuilder info) {
		// Maps info.symbol to at most one queued message. Unknown symbols produce nothing.
		final String name = device.name;
		NetResult result = null;

		switch (info.symbol) {
		case 'a':
			result = new NetResult(getText(10033, new Object[]{name}));
			break;

		case 'b':
			result = new NetResult(getText(10041, new Object[]{name}));
			break;

		case 'c':
			int count = info.getCount();
			if (count > 0) {
				result = new NetResult(getText(10034, new Object[]{name}));
			} else {
				result = new NetResult(getText(10035, new Object[]{name}));
			}
			break;

		case 'u':
			if (info.extFlagSet(16) == 1) {
				result = new NetResult(getText(10210, new Object[]{name}));
			} else {
				result = new NetResult(getText(10211, new Object[]{name}));
			}
			break;

		case 'A':
			result = new NetResult(3, 200, getText(10031, new Object[]{name}), true);
			break;

		case 't':
			result = new NetResult(getText(10051, new Object[]{name}));
			break;

		case 'o':
			result = new NetResult(getText(10050, new Object[]{name}));
			break;

		case 'n':
			int activeVal = info.flagSet(4);
			if (activeVal == 1) {
				result = new NetResult(getText(10052, new Object[]{name}));
			} else {
				result = new NetResult(getText(10053, new Object[]{name}));
			}
			break;

		case 'B':
			result = new NetResult(3, 200, getText(10030, new Object[]{name}), true);
			break;

		case 'K':
			result = new NetResult(3, 200, getText(10032, new Object[]{name}), true);
			break;

		case 'P':
			result = new NetResult(3, 200, getText(10026, new Object[]{name}), true);
			break;

		case 'k':
			int sensorVal = info.flagSet(2);
			if (sensorVal == 1) {
				result = new NetResult(getText(10054, new Object[]{name}));
			} else {
				result = new NetResult(getText(10055, new Object[]{name}));
			}
			break;

		case 'p':
			// formatText receives both text ids and the level, and the text it returns becomes the
			// second argument of the 10040 text.
			String modeStr = formatText(10060, 10061, info.getLevel());
			result = new NetResult(getText(10040, new Object[]{name, modeStr}));
			break;

		case 'l':
			// The 'l' branches are tried in order. A located report that is not both moving and
			// low, or whose device was already warned, queues nothing.
			if (info.hasNoPosition()) {
				result = new NetResult(getText(10024, new Object[]{name}), 4, 0);
			} else if (info.status == 'V') {
				result = new NetResult(getText(10025, new Object[]{name}), 4, 0);
			} else if (!info.isLocated()) {
				result = new NetResult(getText(10023, new Object[]{name, info.getSource(slotIndex)}), 4, 0);
			} else if (info.isMoving() && info.isLow() && !device.lowBatteryWarned) {
				// Bir kez bildir, sonra cihazda isaretle
				result = new NetResult(getText(10026, new Object[]{name}));
				// Stays set on the device, so later 'l' reports for it skip this warning.
				device.lowBatteryWarned = true;
			}
			break;

		case 'g':
		case 'j':
			int photoCount = info.getCount();
			if (photoCount > 0) {
				result = new NetResult(getText(10042, new Object[]{name, String.valueOf(photoCount)}));
			} else {
				result = new NetResult(getText(10043, new Object[]{name}));
			}
			break;

		default:
			break;
		}

		if (result != null)
			onResult(result);
	}

	public void resetProfile(final String label, final int mapDbId, final int level) {
		ensurePrefsLoaded();
		// Prefs are loaded first. The profile is rebuilt when no prefs were read or their version
		// is below 3. The stores are then loaded for the resulting srid.
		if (profile == null || mode < 3) {
			profile = new MapSettings(mapDbId, level, null);
		}
		contacts.load(label, profile.getSrid());
		landmarkStore.loadFromStorage(label, profile.getSrid());
		transfers.load(label, profile.getSrid());
	}

	/**
	 * Sunucudan gelen komut dizisini isle.
	 *
	 * @param name cihaz tanimlayicisi ya da null.
	 * @param tokens sunucunun verdigi komut dizisi.
	 * @param source istegin kaynagi.
	 * @param enabled pendingSave degerini belirler.
	 */
	public void processCommands(final String name, final QueryParser tokens, final int source, final boolean enabled) {
		TrackedDevice device;

		// Cleared at the start of every run. A result with flag bit 2 passed to onResult during
		// the run sets it again.
		active = false;

		// Cihaz adi al.
		device = null;
		// Falls back to the raw name when the device is unknown, and stays null when name is null.
		String deviceName = name;
		if (name != null) {
			final TrackedDevice known = contacts.findDevice(name);
			if (known != null) {
				String str = known.name;
				deviceName = new String(str);
			}
		}

		// session, device and srid carry over between segments. TR opens a track, TP appends
		// points to it, and TD delivers it. A TP segment without an open track is ignored.
		Track session = null;
		int srid = 0;
		int totalPoints = 0;

		// Okunan ve eklenen cihaz / isaret sayilari.
		int deviceCount = 0;
		int newDevices = 0;
		int landmarkCount = 0;
		int newLandmarks = 0;

		boolean success = false;

		Vector<DrawingItem> sessions = null;

		try {
			rewind:
			while (tokens.nextSegment()) {
				// A segment without "cmd" gets "XXX", which matches no branch, so the segment is
				// skipped.
				final String command = tokens.getParamOrDefault("cmd", "XXX");

				if (command.compareTo("LIV") == 0) {
					if (!tryConnect(tokens.getParam("ph"), tokens.getParam("da"), tokens.getParam("el"))) {
						continue rewind;
					}
					success = true;
				} else if (command.compareTo("LOC") == 0) {
					// LOC sets awaitingLookup even when the status message that follows cannot be
					// applied.
					awaitingLookup = true;
					if (!tryConnect(tokens.getParam("ph"), tokens.getParam("da"), tokens.getParam("el"))) {
						continue rewind;
					}
					success = true;
				} else if (command.compareTo("TX") == 0) {
					applyTextUpdates(tokens.getParam("ph"), tokens.getParam("co"), tokens.getParam("srs"), tokens.getParam("x"), tokens.getParam("y"), tokens.getParam("b"));
					continue rewind;
				} else if (command.compareTo("TR") == 0) {
					// Yeni iz basliyor.
					device = contacts.findDevice(tokens.getParam("ph"));
					totalPoints = tokens.getInt("co", 0);
					srid = tokens.getInt("srs", 0);

					// Example: co=0 queues the 10000 text. co=5 with an srs different from the
					// profile's srid, or from an unknown phone, queues the 10001 text. Neither
					// case opens a track.
					if (totalPoints <= 0) {
						onResult(new NetResult(getText(10000, null)));
					} else if (device == null || srid != profile.getSrid()) {
						// Bilinmeyen cihaz ya da olcek uyumsuz.
						onResult(new NetResult(getText(10001, null)));
					} else {
						// A new TR replaces any track still open without delivering it.
						session = new Track(totalPoints, device.code);
					}

					continue rewind;
				} else if (command.compareTo("TP") == 0) {
					// Ize nokta ekle.
					if (device != null && session != null) {
						session.addPoint(QuotaSession.parse(tokens.getParam("x"), tokens.getParam("y"), srid, tokens.getParam("b"), null, null, 0L));
					}
					continue rewind;
				} else if (command.compareTo("TD") == 0) {
					// Iz tamamlandi.
					if (session != null) {
						if (tryDeliverDirect(device, session, srid, tokens.getParam("ph"), tokens.getParam("da"), tokens.getParam("el"), tokens.getParam("ip"))) {
							success = true;

							final String message = getText(10002, new Object[]{String.valueOf(totalPoints)});
							onResult(new NetResult(message, 4, 0));
							phase = 2;
						}

						// The track and device are cleared whether or not delivery succeeded, so
						// later TP segments are ignored until the next TR.
						session = null;
						device = null;

					}
					continue rewind;
				} else if (command.compareTo("CHAT") == 0) {
					addChatMessage(tokens.getParam("se"), tokens.getParam("mi"), tokens.getParam("el"), tokens.getParam("me"), tokens.getParam("mt"));
					continue rewind;
				} else if (command.compareTo("CHATRECV") == 0) {
					pendingChats.archiveCurrent();
					final String message = getText(10003, null);
					onResult(new NetResult(message, 4, 0));
					continue rewind;
				} else if (command.compareTo("DCORECV") == 0) {
					final String message = getText(10200, null);
					onResult(new NetResult(message, 4, 0));
					continue rewind;
				} else if (command.compareTo("DRW") == 0) {
					// The list is created on the first DRW segment. After the loop it replaces the
					// drawing items, even when every segment lacked an id and the list is empty.
					if (sessions == null) {
						sessions = new Vector<>(20);
					}

					final String id = tokens.getParam("id");
					if (id != null) {
						final String stream = tokens.getParam("ti");
						final int width = tokens.getInt("al", 0);
						final int code = tokens.getInt("srs", 0);
						sessions.addElement(new DrawingItem(id, stream, width, code));
					}
					continue rewind;
				} else if (command.compareTo("DRARECV") == 0) {
					final String child = tokens.getParam("err");
					final NetResult msg;
					if (child != null && child.compareTo("0") == 0) {
						final String message = getText(10111, new Object[0]);
						msg = new NetResult(message);
					} else {
						final String message = getText(10110, new Object[0]);
						msg = new NetResult(message);
					}
					onResult(msg);
					continue rewind;
				} else if (command.compareTo("DFERECV") == 0) {
					final String dsp = tokens.getParam("ti");
					final String id = dsp != null ? dsp : "";
					final NetResult msg;
					msg = new NetResult(getText(10100, new Object[]{id}));
					onResult(msg);
					continue rewind;
				} else if (command.compareTo("LDMDRARECV") == 0) {
					final String error = tokens.getParam("err");
					final String child = tokens.getParamOrDefault("ti", "");
					NetResult msg;
					if ("0".equals(error)) {
						msg = new NetResult(getText(10100, new Object[]{child}));
					} else {
						msg = new NetResult(2, 999, "", false);
					}
					putProperty("s2c", msg);
					// Plain continue has the same effect here as the labelled one, because the
					// labelled loop is the only loop.
					continue;
				} else if (command.compareTo("DEVRECV") == 0) {
					final String feature = tokens.getParam("gid");
					final String property = tokens.getParam("cnt");
					final String config = tokens.getParam("lmcnt");
					final String dsp = feature != null ? feature : "?";
					final String telecode = property != null ? property : "?";
					final String program = config != null ? config : "?";

					groupId = dsp;
					final String message = getText(10120, telecode, program, dsp);
					putProperty("ex", new NetResult(message));
					continue rewind;
				} else if (command.compareTo("DEVSNDRECV") == 0) {
					final String error = tokens.getParam("st");
					// A missing "st" parameter makes compareTo throw. The outer catch then queues
					// an error and skips all remaining segments.
					final String text = getText(error.compareTo("0") == 0 ? 11510 : 11511);
					putProperty("s2f", new NetResult(text));
					continue rewind;
				} else if (command.compareTo("DEVDAT") == 0) {
					device = TrackedDevice.fromQuery(tokens);
					deviceCount++;

					if (device != null) {
						if (contacts.findDevice(device.phone) == null) {
							contacts.addDevice(device);
							newDevices++;
						}

						// After any DEVDAT segment, device is null, so an open track stops taking
						// TP points.
						device = null;
					}
					continue rewind;
				} else if (command.compareTo("DGRUPD") == 0) {
					// Example: el=60 sets the expiry to 60000 ms after now. A missing "el" sets it
					// to now.
					contacts.setExpiry(System.currentTimeMillis() + tokens.getLong("el", 0L) * 1000L);
					continue rewind;
				} else if (command.compareTo("INFO") == 0) {
					onAccountInfo(AccountInfo.fromParsed(System.currentTimeMillis(), tokens));
					putProperty("ai", "OK");
					continue rewind;
				} else if (command.compareTo("INSTALL") == 0) {
					putProperty("rd", tokens.getCurrentSegment());
					continue rewind;
				} else if (command.compareTo("RESET") == 0) {
					putProperty("nc", tokens.getCurrentSegment());
					continue rewind;
				} else if (command.compareTo("VHFBTFW") == 0) {
					if (openStream(tokens.getInt("di", 0), tokens.getInt("dt", 0), tokens.getParam("ve"), tokens.getParam("fn"), tokens.getParam("df"), tokens.getParam("da"))) {
						final String message = getText(11500, null);
						onResult(new NetResult(message, 4, 128));
					}
					continue rewind;
				} else if (command.compareTo("LMDAT") == 0) {
					FeatureDevice landmark = FeatureDevice.fromSettings(tokens);
					landmarkCount++;

					// Duplicates are counted in landmarkCount but not added, so newLandmarks
					// counts only real additions.
					if (landmark != null && !landmarkStore.containsLandmark(landmark)) {
						landmarkStore.addLandmark(landmark);
						newLandmarks++;
					}
					continue rewind;
				} else if (command.compareTo("GETDEVCFG") == 0) {
					putProperty("dc", Assignment.parse(tokens.getCurrentSegment()));
					continue rewind;
				} else if (command.compareTo("PUTDEVCFG") == 0) {
					continue rewind;
				} else if (command.compareTo("XCORECV") == 0) {
					putProperty("ao", tokens.getCurrentSegment());
					continue rewind;
				} else if (command.compareTo("RECAPPRECV") == 0) {
					putProperty("ra", tokens.getCurrentSegment());
					continue rewind;
				}
			}

			if (sessions != null) {
				transfers.setItems(sessions);
				final String message = getText(10090, null);
				onResult(new NetResult(message));
			}
			// Example: three DEVDAT segments where one phone was new give the arguments "3" and
			// "1" for devices, followed by the landmark counts.
			if (deviceCount > 0 || landmarkCount > 0) {
				// Ogeler yuklendi.
				contacts.refresh();

				// The landmark store is reset only when at least one landmark was actually added.
				if (newLandmarks > 0) landmarkStore.markReset();

				String message;
				if (name != null) {
					message = getText(11520, new Object[]{deviceName, String.valueOf(deviceCount), String.valueOf(newDevices), String.valueOf(landmarkCount), String.valueOf(newLandmarks)});
				} else {
					message = getText(10121, new Object[]{String.valueOf(deviceCount), String.valueOf(newDevices), String.valueOf(landmarkCount), String.valueOf(newLandmarks)});
				}

				if (source == ChatSession.primaryMode) {
					putProperty("im", new NetResult(message));
				} else {
					onResult(new NetResult(message));
				}
			}
		} catch (final Exception e) {
			// Any exception stops the remaining segments. Devices and landmarks added before it
			// stay in their stores, and no summary is produced.
			String message = e.getMessage();
			onResult(new NetResult(2, 999, message, false));
		}

		// Runs even after an exception, once any LIV, LOC or TD segment has succeeded.
		if (success) {
			dirty = true;
			pendingSave = !enabled;
		}
	}

	/**
	 * Kuyruktaki ilk mesaji cikar.
	 *
	 * @return cikarilan mesajin isPending degeri; kuyruk bossa false.
	 */
	public boolean dispatchNext() {
		synchronized (messageQueue) {
			if (!messageQueue.isEmpty()) {
				// Cleared so that the next result is queued even if it repeats the previous
				// payload.
				lastMessage = null;
				NetResult msg = messageQueue.elementAt(0);
				boolean result = msg.isPending();
				messageQueue.removeElementAt(0);
				return result;
			}
		}
		return false;
	}

	/**
	 * Sunucu durum mesajini isle.
	 *
	 * @param message cozulmus durum mesaji ya da null.
	 * @return mesaj cihaz bilgisi olarak uygulandiysa true.
	 */
	public boolean handleMessage(final StatusMessage message) {
		// The whole method holds the session lock while onResult takes the queue lock, so locks
		// are always taken in that order here.
		synchronized (this) {
			TrackedDevice device = null;
			String deviceName = null;
			NetResult response = null;

			if (message == null) {
				response = new NetResult(getText(10006, null));
				onResult(response);
				return false;
			}

			final String extra = message.header;

			device = contacts.findDevice(extra);
			if (device != null) {
				deviceName = device.name;
			} else {
				deviceName = extra;
			}

			DeviceInfoBuilder cb = message.fix;
			boolean handled = false;
			// Only a ParsedReport with linkKind 1 goes through the key and pairing checks. Every
			// other fix goes straight to the status switch.
			if (cb instanceof ParsedReport && ((ParsedReport) cb).linkKind == 1) {
				// Device signature
				final String msgKey = cb.formatSequence();
				// Pairing needs a pending name, a report carrying a key and a non-null sequence.
				// The new or renamed device becomes the current contact.
				if (pendingName != null && cb.hasKey() && msgKey != null) {
					if (device == null) {
						device = new TrackedDevice(TrackedDevice.TYPE_VHFBT, extra, pendingName, msgKey, true, 5, 1, 100, 3, 4, "", null);
						contacts.addDevice(device);
						contacts.setCurrentId(extra);
						final String message2 = getText(11501, new Object[]{pendingName});
						onResult(new NetResult(message2, 4, 256));
						pendingName = null;
					} else if (device.password.compareTo(msgKey) != 0) {
						device.name = pendingName;
						device.password = msgKey;
						contacts.setCurrentId(extra);
						contacts.markDirty();
						final String message2 = getText(11502, new Object[]{deviceName});
						onResult(new NetResult(message2, 4, 256));
						pendingName = null;
					}
				}
				// A signature report from a device that is still unknown returns here, before the
				// status switch, so no message is queued.
				if (device == null) {
					return false;
				}
				// After pairing, the stored key already equals msgKey, so this check passes.
				if (msgKey != null && device.password.compareTo(msgKey) != 0) {
					// Anahtar degisti; yalnizca izin verilen cihazlarda kabul et.
					if (!device.paused) {
						return false;
					}

					device.password = msgKey;
					device.setActive(false);
					contacts.markStale();
				}

			}

			String message2;
			switch (message.status) {
			case -205:
				message2 = getText(11002, new Object[]{deviceName});
				response = new NetResult(message2, 4, 0);
				break;

			case -201:
				message2 = getText(11001, new Object[]{deviceName});
				response = new NetResult(message2, 4, 0);
				break;

			case 0:
				message2 = getText(10007, new Object[]{deviceName});
				response = new NetResult(message2, 4, 0);
				break;

			case 117:
				message2 = getText(10017, new Object[]{deviceName, message.getDisplayPayload()});
				response = new NetResult(message2);
				break;

			case 103:
				landmarkStore.addLandmark(new FeatureDevice(message.payload, profile.srs));
				message2 = getText(10011, new Object[]{deviceName});
				response = new NetResult(message2);
				break;

			case 104:
				// Counts as handled only when the message matches chatKey. Otherwise nothing is
				// queued for status 104.
				if (message.matchesKey(chatKey)) {
					message2 = getText(10010, null);
					onResult(new NetResult(1, 975, message2, true));
					handled = true;
				}
				break;

			case 105:
				message2 = getText(10012, new Object[]{deviceName, message.getDisplayPayload()});
				response = new NetResult(message2);
				break;

			case 106:
				message2 = getText(10013, new Object[]{deviceName, message.getDisplayPayload()});
				response = new NetResult(message2);
				break;

			case 107:
				message2 = getText(10014, new Object[]{deviceName, message.getDisplayPayload()});
				response = new NetResult(message2);
				break;

			case 108:
				message2 = getText(10016, new Object[]{deviceName, message.getDisplayPayload()});
				response = new NetResult(message2);
				break;

			case 109:
				// upsertContact queues its own notice, so response stays null.
				upsertContact(deviceName, message.payload);
				break;

			case 110:
				showError(message.payload);
				break;

			case 202:
				message2 = getText(10020, new Object[]{deviceName});
				response = new NetResult(message2);
				break;

			case 201:
				message2 = getText(10008, new Object[]{deviceName});
				response = new NetResult(message2);
				// 200 ile devam et
			case 200:
				// Both 201 and 200 reach this point. A missing device or fix leaves handled false,
				// and only the 201 text, if any, is queued.
				if (device != null && cb != null) {
					// Example: with autoReconnect false, auxCount 0 and a low report, the first
					// such report queues the 10009 text in place of any 201 text. Every such
					// report skips applyInfo and handleCode, and handled stays false.
					if (!autoReconnect && cb.auxCount == 0 && cb.isLow()) {
						// Yalnizca bir kez uyar.
						if (!warned) {
							warned = true;
							message2 = getText(10009, null);
							response = new NetResult(message2);
						}
						break;
					}

					if (device.applyInfo(cb, null, this.profile.getSrid(), false)) {
						contacts.markDirty();
					}

					// handleCode queues its own message before the 201 text that is queued below.
					handleCode(device, cb);
					handled = true;
				}
				break;

			default:
				message2 = getText(10015, new Object[]{deviceName, message.payload});
				response = new NetResult(message2);
				break;
			}

			if (response != null) {
				onResult(response);
			}

			// True only for a matching status 104 or an applied status 200 or 201 report, and
			// onMessage uses that to mark the session for saving.
			return handled;
		}
	}
	/**
	 * Kuyruktaki ilk mesaji dondur.
	 *
	 * @param consume true ise mesaj kuyruktan cikarilir.
	 * @return ilk mesaj ya da kuyruk bossa null.
	 */
	public NetResult pollMessage(boolean consume) {
		synchronized (messageQueue) {
			if (messageQueue.isEmpty()) {
				return null;
			}

			NetResult msg = messageQueue.elementAt(0);
			// With consume false, the queue and lastMessage stay as they are, so repeated peeks
			// return the same result.
			if (consume) {
				messageQueue.removeElementAt(0);
				lastMessage = null;
			}
			return msg;
		}
	}

	public MapSettings getProfile() {
		return profile;
	}

	public abstract String formatText(int base, int plural, int value);

	public void setMapDb(final int mapDbId) {
		// Does nothing when the map DB already equals mapDbId. Otherwise the new profile goes through
		// applyProfile, which re-keys the stores on a srid change.
		if (profile.mapDbId == mapDbId) {
			return;
		}
		final MapSettings status = new MapSettings(mapDbId, profile.getZoomLevel(), null);
		applyProfile(status);
	}

	public void onMessage(final StatusMessage msg) {
		// A handled message marks the session dirty and in need of saving.
		if (handleMessage(msg)) {
			dirty = true;
			pendingSave = true;
		}
	}

	public void removeProperty(final String key) {
		properties.remove(key);
	}

	public void setFlags(final boolean status, final int identifier) {
		autoReconnect = status;
		slotIndex = identifier;
	}

	public int getProgress() {
		// connState 104 returns 0 before the elapsed time is read.
		if (connState == 104) {
			return 0;
		}
		// Elapsed milliseconds since the last stored state. Under an hour, the result is whole
		// minutes, for example 125000 ms gives 2. It is 100 when an hour or more has passed, or
		// when the state is 0 and the elapsed time exceeds keepVisible.
		final long i = System.currentTimeMillis() - ownTrack.state.timestamp;
		if (i < 3600000L) {
			if (connState == 0 && i > keepVisible) {
				return 100;
			}
			return (int) (i / 60000L);
		}
		return 100;
	}

	public Object getProperty(final String key) {
		return properties.get(key);
	}

	public void setAutoReconnect(final boolean noPerm) {
		autoReconnect = noPerm;
	}

	public void setCenterMode(final int centerMode) {
		this.centerMode = centerMode;
	}

	public String getName() {
		return code;
	}

	/**
	 * Root folder of the stored data, in the form StorageBackend and FileCacheStore take it. It is
	 * label; when label is null and external is set, it is the external storage folder that
	 * ExternalCache also falls back to, so the map tiles get a file cache there.
	 */
	public String getStorageDir(final boolean external) {
		if (external && label == null) {
			try {
				return Environment.getExternalStorageDirectory().getPath();
			} catch (final Exception e) {
				// Used when the external storage lookup throws.
				return "/sdcard";
			}
		}
		return label;
	}

	public boolean hasProperty(final String key) {
		return properties.containsKey(key);
	}

	/**
	 * Secili kayit setinden gecerli listeyi dondur.
	 */
	public TrackBase getCurrentList() {
		// centerMode selects the list. 1 selects the current device and 2 the current landmark set.
		// Any other value, including the -1 set by applyProfile, gives null.
		switch (centerMode) {
		case 1:
			return contacts.currentDevice();
		case 2:
			return landmarkStore.getCurrent();
		default:
			return null;
		}
	}

	/**
	 * Metne zaman damgasi ekle ve log dizisine ekle.
	 */
	public void appendLog(String str) {
		// Timestamp and append happen under the same lock, so entries stay in call order. Example:
		// a sixth entry removes the oldest, leaving five.
		synchronized (recentLog) {
			str = ChatSession.timeFormat.format(new Date()) + " " + str;
			recentLog.add(str);
			if (recentLog.size() > 5) {
				recentLog.removeElementAt(0);
			}
		}
	}

	public abstract void showError(String message);

	public boolean isConnected() {
		return connected;
	}

	public void updateConnected() {
		// Derived from connState, while loadPrefs sets connected from the saved gpsAutoStart flag.
		connected = (connState != 0);
	}

	public void markDirty() {
		dirty = true;
	}

	public void saveAll() {
		// Prefs are written first, then the device, landmark and drawing stores, each under label.
		savePrefs();
		contacts.save(label);
		landmarkStore.saveToStorage(label);
		transfers.save(label);
	}

	public void saveContacts() {
		contacts.save(label);
	}

	public void saveDrawings() {
		transfers.save(label);
	}

	public void saveLandmarks() {
		landmarkStore.saveToStorage(label);
	}

	public void savePrefs() {
		final StorageBackend storage = StorageBackend.create(null);
		// State is written to memory first, so an IOException in writeState leaves the stored
		// record untouched. An IOException from writeData is ignored in the same way.
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(byteOut);
		try {
			writeState(out);
			storage.writeData(null, "Prefs", byteOut.toByteArray());
		} catch (final IOException e) {
		} finally {
			DataUtils.closeQuietly(out);
		}
	}
}
