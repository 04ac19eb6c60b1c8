/*
 * Stand-in for the app's tracking server (the host behind app.core.track.Hosts, reached through
 * app.billing.HttpWorker), used by the tests and by the start command. It is a small HTTP server
 * on 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers every "cmd=..." request the app
 * sends, GET or POST, on any path. Replies have the form "?cmd=TYPE&key=value?cmd=..." that
 * ChatSession.processCommands and the app's other parsers read; errors travel in the
 * "X-OtaMapInfo: <code>;<message>" header that HttpWorker reads. Every answer is computed from the
 * request and from what the server keeps in memory: accounts, devices with their positions and
 * tracks, chat messages, exported groups, drawings with their access lists, firmware files and
 * X-codes. The same server answers cmd=GETMAP with a PNG tile drawn from the tile's position.
 * It issues no licence: registration (GETREG3) is refused and purchase receipts are answered
 * unpaid.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class TrackingServer {

	/** The salt ServiceAccount.buildSignedQuery signs every request with (ch1). */
	private static final String SALT = "SECRET_SALT_PLACEHOLDER";
	/** Seconds for which a full device list (dgr=w) counts as synced (DGRUPD). */
	private static final int GROUP_SYNC_SECONDS = 600;
	/** Recommendations one account may send (RECAPP). */
	private static final int MAX_RECOMMENDATIONS = 5;
	private static final int TILE_SIZE = 256;
	private static final Pattern INDEXED = Pattern.compile("([a-z]+)(\\d+)");
	private static final Pattern PRODUCT_ID = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]*)\"");
	private static final DateTimeFormatter REPORT_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

	/** A tracked device (collar or tracker) as the server knows it. */
	public static class Device {
		public final String id;
		public int type, icon, battery = 100;
		public String name, password, adminPassword = "", admin1 = "", admin2 = "", admin3 = "", tel = "";
		/** Position (WGS84 degrees) at {@link #start}; it moves from there at speed (km/h) and heading (degrees). */
		public double lat, lon, speed;
		public int heading;
		public long start = System.currentTimeMillis();
		/** Seconds between two reports. */
		public int interval = 60;
		/** Device commands relayed through GETLOC (dco), without the "cmd:" prefix. */
		public final List<String> commands = new ArrayList<>();
		/** Chat messages sent to the device, as "sender: text". */
		public final List<String> messages = new ArrayList<>();
		/** Settings a GSM collar (type 0) reports in its "L" sentence: power mode, alert radius (m), plus interval (s), LED. */
		public int powerMode, alertRadius = 200, plusInterval = 60, led;

		Device(String id, int type, String name, String password, double lat, double lon) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.password = password;
			this.lat = lat;
			this.lon = lon;
		}

		/** Time of the last report at or before t. */
		long reportTime(long t) {
			long step = interval * 1000L;
			return t <= start ? start : start + (t - start) / step * step;
		}

		/** Dead-reckoned position {lat, lon} at time t. */
		double[] at(long t) {
			double metres = speed / 3.6 * (t - start) / 1000.0;
			double h = Math.toRadians(heading);
			double dLat = metres * Math.cos(h) / 111320.0;
			double dLon = metres * Math.sin(h) / (111320.0 * Math.cos(Math.toRadians(lat)));
			return new double[] {lat + dLat, lon + dLon};
		}

		/**
		 * The report sentence at time t: the "L" sentence for GSM (type 0) and online (type 7)
		 * collars, else the "X5" layout CompactReport reads: UTC time, latitude and longitude as
		 * 11-character decimals, then hex speed, heading, value, limit, battery and signal.
		 */
		String sentence(long t) {
			double[] p = at(t);
			if (type == 0 || type == 7)
				return lSentence(t, p);
			return "X500" + REPORT_TIME.format(Instant.ofEpochMilli(t)) + coordinate(p[0]) + coordinate(p[1])
					+ String.format(Locale.US, "%03X%03X%03X%02X%02X%02X", (int) speed, heading, 0, 0, battery, 0);
		}

		/**
		 * A GSM collar's "L" sentence (FullReport columns): UTC time, ddmm.mmm position, knots,
		 * heading, event 'l', GSM level, battery raw, plus interval /10, power mode, active mode,
		 * sensitivity and LED, date, temperature, alert radius (hex), settings valid, flags, tag "11".
		 * An online collar (type 7) sends the same with an 'x' before the tag (StationReport), its
		 * flags saying it takes a factory reset (0x80), and a battery reading that falls as the
		 * charge rises.
		 */
		String lSentence(long t, double[] p) {
			String time = DateTimeFormatter.ofPattern("HHmmss ddMMyy").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(t));
			int raw = type == 7
					? battery >= 100 ? 272 : battery >= 75 ? 304 : battery >= 50 ? 341 : battery >= 30 ? 376 : battery >= 20 ? 397 : 450
					: battery >= 100 ? 504 : battery >= 75 ? 497 : battery >= 50 ? 490 : battery >= 30 ? 483 : battery >= 20 ? 471 : 400;
			return String.format(Locale.US, "L%sA%s%s%03d%03dl20%03d%04d00000%02X%d0000000*%041d080%X0**0000000%s000000020%04X000102%02X00%c11",
					time.substring(0, 6), degreesMinutes(p[0], 2, "NS"), degreesMinutes(p[1], 3, "EW"), Math.round(speed / 1.853),
					heading, raw, plusInterval / 10, 0, powerMode, 0, led, time.substring(7), alertRadius,
					type == 7 ? 0x80 : 0, type == 7 ? 'x' : '0');
		}

		static String degreesMinutes(double v, int width, String hemispheres) {
			double a = Math.abs(v), minutes = (a - Math.floor(a)) * 60;
			return String.format(Locale.US, "%0" + width + "d%06.3f%c", (int) a, minutes, hemispheres.charAt(v < 0 ? 1 : 0));
		}

		/** A relayed command "pin,letter,value,..." (TrackerCommand.encode) changes the settings it names. */
		void apply(String command) {
			String[] f = command.split(",", -1);
			if (f.length < 3 || !(password.isEmpty() || password.equals(f[0])))
				return;
			try {
				int v = Integer.parseInt(f[2].split(":")[0]);
				switch (f[1]) {
				case "P": powerMode = v; break;
				case "A": alertRadius = v * 10; break;
				case "G": case "J": plusInterval = v; break;
				case "/": led = v; break;
				default: break;
				}
			} catch (NumberFormatException e) {
				// a command without a number (L, 1, ...) changes no setting
			}
		}
	}

	/** A chat message from a device. */
	static class Chat {
		final long id, time = System.currentTimeMillis();
		final String device, text;
		final int type;

		Chat(long id, String device, String text, int type) {
			this.id = id;
			this.device = device;
			this.text = text;
			this.type = type;
		}
	}

	/** A drawing: its id, title, projection, who may see it at which level, and its features. */
	public static class Drawing {
		public final String id, title;
		public final int srid;
		/** Login → access level 0..3 (3 = owner). */
		public final Map<String, Integer> access = new LinkedHashMap<>();
		public final List<Map<String, String>> features = new ArrayList<>();

		Drawing(String id, String title, int srid) {
			this.id = id;
			this.title = title;
			this.srid = srid;
		}
	}

	/** Devices and landmarks sent together (PUTDEV), each as its parameters without the index. */
	public static class Group {
		public final List<Map<String, String>> devices = new ArrayList<>(), landmarks = new ArrayList<>();
	}

	/** One account, keyed by its login; made on its first signed request. */
	public static class Account {
		public final String login, password;
		public String firebaseId, stats, number;
		public long chatSeen;
		public final List<String> logs = new ArrayList<>();
		public final Set<String> recommended = new LinkedHashSet<>();

		Account(String login, String password) {
			this.login = login;
			this.password = password;
		}
	}

	/** A refusal, sent as "X-OtaMapInfo: code;message". */
	static class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Refusal(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private HttpServer server;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final List<Chat> chats = new ArrayList<>();
	private final Map<String, Drawing> drawings = new LinkedHashMap<>();
	private final Map<String, Group> groups = new HashMap<>();
	private final Map<String, List<Group>> inbox = new HashMap<>();
	private final Map<String, String> firmware = new HashMap<>();
	private final Map<String, String> xcodes = new HashMap<>();
	private final Set<String> usedXcodes = new LinkedHashSet<>();
	private final Map<String, Map<String, String>> lastRequests = new HashMap<>();
	/** Play product ids offered (GETASTPRDS); those the app's AccountOrderActivity knows. */
	public final List<String> products = new ArrayList<>(List.of("ultracom.android.pro1mo",
			"ultracom.android.pro3mo", "ultracom.android.pro1yr", "ultracom.android.trlive"));
	private String lastCommand;
	private long chatIds, groupIds = 100000, drawingIds;

	// ---- life cycle and test access ----

	public synchronized TrackingServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** "127.0.0.1:port", the form Hosts.hosts takes. */
	public String host() {
		return "127.0.0.1:" + port();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public synchronized Device addDevice(String id, int type, String name, String password, double lat, double lon) {
		Device d = new Device(id, type, name, password, lat, lon);
		devices.put(id, d);
		return d;
	}

	public synchronized Device device(String id) {
		return devices.get(id);
	}

	/** A chat message from a device; it reaches the accounts that locate that device. */
	public synchronized void addChat(String deviceId, String text, int type) {
		chats.add(new Chat(++chatIds, deviceId, text, type));
	}

	public synchronized Drawing addDrawing(String id, String title, int srid, String ownerLogin) {
		Drawing d = new Drawing(id, title, srid);
		d.access.put(ownerLogin, 3);
		drawings.put(id, d);
		return d;
	}

	public synchronized Drawing drawing(String id) {
		return drawings.get(id);
	}

	public synchronized Group group(String gid) {
		return groups.get(gid);
	}

	/** A firmware file (plain hex or Intel-HEX text) served under its file name. */
	public synchronized void addFirmware(String fileName, String text) {
		firmware.put(fileName, text);
	}

	/** An unused X-code valid for one country name (FIN, SWE, ...). */
	public synchronized void addXcode(String code, String country) {
		xcodes.put(code, country);
	}

	public synchronized Account account(String login) {
		return accounts.get(login);
	}

	public synchronized String lastCommand() {
		return lastCommand;
	}

	/** The parameters of the last request with this command, or null. */
	public synchronized Map<String, String> lastRequest(String command) {
		return lastRequests.get(command);
	}

	// ---- transport ----

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		String info = null;
		boolean image = false;
		try {
			Map<String, String> q = parse(exchange.getRequestURI().getRawQuery());
			byte[] post = exchange.getRequestBody().readAllBytes();
			if (post.length > 0)
				q.putAll(parse(new String(post, StandardCharsets.UTF_8)));
			Object reply;
			synchronized (this) {
				reply = answer(q);
			}
			image = reply instanceof byte[];
			body = image ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.ISO_8859_1);
		} catch (RuntimeException e) {
			// A malformed request (a number that does not parse, ...) is a generic failure.
			info = (e instanceof Refusal ? ((Refusal) e).code : 999) + ";" + encode(e.getMessage());
			body = "?".getBytes(StandardCharsets.ISO_8859_1);
		}
		exchange.getResponseHeaders().set("Content-Type", image ? "image/png" : "text/plain");
		if (info != null)
			exchange.getResponseHeaders().set("X-OtaMapInfo", info);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Query pairs in order. Keys are never encoded; values are decoded as ISO-8859-1 like
	 * QueryBuilder encodes them, except jsda, which PUTSTATS sends as plain Base64. A bare key
	 * maps to "", and empty pairs ("&&") are skipped.
	 */
	static Map<String, String> parse(String query) {
		Map<String, String> map = new LinkedHashMap<>();
		if (query == null)
			return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			if (key.isEmpty())
				continue;
			try {
				map.put(key, key.equals("jsda") ? value : URLDecoder.decode(value, StandardCharsets.ISO_8859_1));
			} catch (IllegalArgumentException e) {
				map.put(key, value);
			}
		}
		return map;
	}

	static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.ISO_8859_1);
	}

	/** Appends one reply segment: "?cmd=TYPE" and the key/value pairs, values URL-encoded. */
	static void segment(StringBuilder out, String type, Object... pairs) {
		out.append("?cmd=").append(type);
		for (int i = 0; i < pairs.length; i += 2)
			out.append('&').append(pairs[i]).append('=').append(encode(String.valueOf(pairs[i + 1])));
	}

	// ---- commands ----

	private Object answer(Map<String, String> q) {
		String cmd = q.getOrDefault("cmd", "");
		lastCommand = cmd;
		lastRequests.put(cmd, q);
		Account a = signedAccount(q);
		StringBuilder out = new StringBuilder();
		switch (cmd) {
		case "GETMAP":
			return tile(q);
		case "GETLOC":
		case "GETLIV":
			locate(a, q, cmd.equals("GETLIV"), out);
			break;
		case "GETTRK":
			track(q, out);
			break;
		case "GETINFO":
			// Nothing was ever paid for: no My pages password, no validity dates, no map DBs.
			segment(out, "INFO", "pw", "", "lv", "", "pl", "", "tr", "", "dbs", "", "dbcrs", "0", "gw", "",
					"simdps", "", "simeus", "");
			break;
		case "PUTSTATS":
			try {
				a.stats = new String(Base64.getMimeDecoder().decode(q.getOrDefault("jsda", "")), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				throw new Refusal(999, "bad jsda");
			}
			segment(out, cmd);
			break;
		case "PUTFBID":
			a.firebaseId = q.get("fbid");
			segment(out, cmd);
			break;
		case "PUTVHFBTLOG":
			for (String entry : q.getOrDefault("da", "").split("_"))
				if (!entry.isEmpty())
					a.logs.add(entry);
			segment(out, cmd);
			break;
		case "GETDEVCFG":
			deviceConfig(a, q, out);
			break;
		case "PUTDEVCFG":
			updateDevice(q);
			segment(out, cmd);
			break;
		case "GETDEV":
			Group g = groups.get(q.get("gid"));
			if (g == null)
				throw new Refusal(981, "group not found");
			appendGroup(g, out);
			break;
		case "PUTDEV":
			putDevices(a, q, out);
			break;
		case "GETDRW":
			drawingList(a, out);
			break;
		case "PUTDRA":
			segment(out, "DRARECV", "err", grantAccess(a, q));
			break;
		case "DELDRA":
			if (!a.password.equals(q.get("uac")))
				throw new Refusal(976, "wrong password");
			Drawing del = drawings.get(q.get("drid"));
			if (del != null)
				del.access.remove(a.login);
			drawingList(a, out);
			break;
		case "PUTDFE":
			Drawing d = writableDrawing(a, q.get("drid"));
			d.features.add(landmark(q, ""));
			segment(out, "DFERECV", "ti", d.title);
			break;
		case "RESET":
			String nl = q.getOrDefault("nl", "");
			boolean valid = nl.isEmpty() || digits(nl).length() >= 8;
			if (valid)
				a.number = nl;
			segment(out, "RESET", "st", valid ? 1 : 0);
			break;
		case "XCODE":
			segment(out, "XCORECV", "st", redeem(q.getOrDefault("xc", ""), q.get("cc")));
			break;
		case "RECAPP":
			segment(out, "RECAPPRECV", "st", recommend(a, digits(q.getOrDefault("rp", ""))));
			break;
		case "GETREG3":
			// The licence server refuses: a bad phone number, else no licence for this device.
			segment(out, "INSTALL", "err", digits(q.getOrDefault("ap", "")).length() < 8 ? 904 : 906);
			break;
		case "GETVHFBTFW":
			String image = firmware.get(q.get("fn"));
			if (image == null)
				throw new Refusal(981, "file not found");
			segment(out, "VHFBTFW", "di", q.get("di"), "dt", q.get("dt"), "ve", q.get("ve"), "fn", q.get("fn"),
					"df", q.get("df"), "da", image);
			break;
		case "GETASTPRDS":
			segment(out, "ASTPRDS", "andids", String.join(",", products));
			break;
		case "GETASTRCPT":
			// No receipt is verified as paid.
			Matcher m = PRODUCT_ID.matcher(q.getOrDefault("token", ""));
			segment(out, "ASTRCPT", "st", 0, "id", m.find() ? m.group(1) : "");
			break;
		default:
			throw new Refusal(981, "unknown command");
		}
		// A reply with no segment is a bare "?", which the app reads as nothing to do.
		return out.length() == 0 ? "?" : out.toString();
	}

	/** The account the request is signed for (ch1 over ts, pw and login); made on first sight. */
	private Account signedAccount(Map<String, String> q) {
		String login = q.get("login"), pw = q.get("pw"), ts = q.get("ts"), ch1 = q.get("ch1");
		// No key was ever issued, so a request signed with a key (ch2) is not recognised either.
		if (login == null || pw == null || ts == null || ch1 == null || !ch1.equals(md5(ts + pw + login + SALT)))
			throw new Refusal(976, "authentication failed");
		Account a = accounts.computeIfAbsent(login, k -> new Account(k, pw));
		if (!a.password.equals(pw))
			throw new Refusal(976, "authentication failed");
		return a;
	}

	/** The devices a request names: d0, d1, ... with passwords p0, p1, ..., or a bare device id. */
	private List<Device> requested(Map<String, String> q) {
		List<Device> list = new ArrayList<>();
		for (int i = 0; q.containsKey("d" + i); i++) {
			Device d = devices.get(q.get("d" + i));
			String pw = q.get("p" + i);
			if (d != null && (pw == null || d.password.isEmpty() || d.password.equals(pw)))
				list.add(d);
		}
		for (Map.Entry<String, String> e : q.entrySet())
			if (e.getValue().isEmpty() && devices.containsKey(e.getKey()) && !list.contains(devices.get(e.getKey())))
				list.add(devices.get(e.getKey()));
		return list;
	}

	/** GETLOC / GETLIV: positions, chat traffic, relayed device commands and the group sync. */
	private void locate(Account a, Map<String, String> q, boolean live, StringBuilder out) {
		long now = System.currentTimeMillis();
		List<Device> asked = requested(q);
		for (Device d : asked) {
			long t = d.reportTime(now);
			segment(out, live ? "LIV" : "LOC", "ph", d.id, "da", d.sentence(t), "el", (now - t) / 1000);
		}
		if (live)
			return;
		long seen = a.chatSeen;
		try {
			seen = Long.parseLong(q.get("mi"));
		} catch (NumberFormatException e) {
			// the app has no message id yet
		}
		for (Chat c : chats) {
			if (c.id > seen && asked.stream().anyMatch(d -> d.id.equals(c.device))) {
				segment(out, "CHAT", "se", c.device, "mi", c.id, "el", (now - c.time) / 1000, "me", c.text, "mt", c.type);
				a.chatSeen = Math.max(a.chatSeen, c.id);
			}
		}
		Device target = devices.get(q.get("md"));
		if (q.containsKey("me") && target != null) {
			target.messages.add(a.login + ": " + q.get("me"));
			segment(out, "CHATRECV");
		}
		if (q.containsKey("dco") && !asked.isEmpty()) {
			String command = q.get("dco");
			asked.get(0).commands.add(command.startsWith("cmd:") ? command.substring(4) : command);
			asked.get(0).apply(command.startsWith("cmd:") ? command.substring(4) : command);
			segment(out, "DCORECV");
		}
		if ("w".equals(q.get("dgr")))
			segment(out, "DGRUPD", "el", GROUP_SYNC_SECONDS);
		List<Group> waiting = inbox.remove(a.login);
		if (waiting != null)
			for (Group g : waiting)
				appendGroup(g, out);
	}

	/**
	 * GETTRK: the device's reports in the tle minutes that end at tti (epoch seconds; the route
	 * screen's "end time"), projected to the requested srs: TR, a TP per point, then TD with the
	 * last report.
	 */
	private void track(Map<String, String> q, StringBuilder out) {
		Device d = devices.get(q.get("d0"));
		if (d == null)
			throw new Refusal(981, "device not found");
		if (!d.password.isEmpty() && !d.password.equals(q.get("p0")))
			throw new Refusal(976, "wrong device password");
		int srid = Integer.parseInt(q.getOrDefault("srs", "4326"));
		long now = System.currentTimeMillis(), end = Long.parseLong(q.getOrDefault("tti", "0")) * 1000L;
		long from = end - Long.parseLong(q.getOrDefault("tle", "0")) * 60000L, to = Math.min(now, end);
		long step = Math.max(d.interval * 1000L, (to - from) / 1000);
		List<Long> times = new ArrayList<>();
		for (long t = d.reportTime(Math.max(from, d.start)); t <= to; t += step)
			if (t >= from)
				times.add(t);
		segment(out, "TR", "ph", d.id, "co", times.size(), "srs", srid);
		for (long t : times) {
			double[] p = d.at(t), xy = project(p[0], p[1], srid);
			segment(out, "TP", "x", String.format(Locale.US, "%.6f", xy[0]), "y", String.format(Locale.US, "%.6f", xy[1]), "b", 0);
		}
		if (!times.isEmpty()) {
			long last = times.get(times.size() - 1);
			segment(out, "TD", "ph", d.id, "da", d.sentence(last), "el", (now - last) / 1000);
		}
	}

	/**
	 * GETDEVCFG: st 2 = admin password given, 9 = admin (the device has no admin password, or the
	 * account is one of its admin phones), 1 = user password only, -2 = password missing or wrong,
	 * -1 = no such device (ty -1 matches any type). Only a type 7 device, which is configured
	 * online, sends its configuration (pa, paad, ad1..ad3, tel); ts is the time of da in ms.
	 */
	private void deviceConfig(Account a, Map<String, String> q, StringBuilder out) {
		Device d = devices.get(q.get("ph"));
		String ty = q.get("ty"), pa = q.getOrDefault("pa", "");
		if (d == null || (ty != null && !ty.equals("-1") && !ty.equals(String.valueOf(d.type)))) {
			segment(out, "GETDEVCFG", "st", -1, "ph", q.get("ph"));
			return;
		}
		int st;
		boolean admin = !a.login.isEmpty() && List.of(digits(d.admin1), digits(d.admin2), digits(d.admin3)).contains(digits(a.login));
		if (!d.adminPassword.isEmpty() && d.adminPassword.equals(pa))
			st = 2;
		else if (admin || d.password.isEmpty() || d.password.equals(pa))
			st = admin || d.adminPassword.isEmpty() ? 9 : 1;
		else
			st = -2;
		if (st < 0) {
			segment(out, "GETDEVCFG", "st", st, "ph", d.id);
			return;
		}
		long t = d.reportTime(System.currentTimeMillis());
		segment(out, "GETDEVCFG", "st", st, "ph", d.id, "ty", d.type, "na", d.name, "ic", d.icon, "da", d.sentence(t), "ts", t);
		if (d.type == 7)
			for (String[] kv : new String[][] {{"pa", d.password}, {"paad", st == 1 ? "" : d.adminPassword}, {"ad1", d.admin1},
					{"ad2", d.admin2}, {"ad3", d.admin3}, {"tel", d.tel}})
				out.append('&').append(kv[0]).append('=').append(encode(kv[1]));
	}

	/** PUTDEVCFG: the fields the request carries replace the device's. */
	private void updateDevice(Map<String, String> q) {
		Device d = devices.get(q.get("ph"));
		if (d == null)
			throw new Refusal(981, "device not found");
		d.password = q.getOrDefault("pa", d.password);
		d.adminPassword = q.getOrDefault("paad", d.adminPassword);
		d.admin1 = q.getOrDefault("ad1", d.admin1);
		d.admin2 = q.getOrDefault("ad2", d.admin2);
		d.admin3 = q.getOrDefault("ad3", d.admin3);
		d.name = q.getOrDefault("na", d.name);
		d.tel = q.getOrDefault("tel", d.tel);
		if (q.containsKey("ic"))
			d.icon = Integer.parseInt(q.get("ic"));
	}

	/**
	 * PUTDEV: the indexed parameters (name + index) make one item per index; an item with feid is
	 * a landmark (its fe* and srs keys), the rest of it a device. With drid the landmarks go into
	 * that drawing (LDMDRARECV; drid 0 makes a new one), with rp to that account's next GETLOC
	 * (DEVSNDRECV), otherwise into a new group whose id GETDEV takes (DEVRECV).
	 */
	private void putDevices(Account a, Map<String, String> q, StringBuilder out) {
		TreeMap<Integer, Map<String, String>> items = new TreeMap<>();
		for (Map.Entry<String, String> e : q.entrySet()) {
			Matcher m = INDEXED.matcher(e.getKey());
			if (m.matches() && !m.group(1).equals("ch"))
				items.computeIfAbsent(Integer.valueOf(m.group(2)), k -> new LinkedHashMap<>()).put(m.group(1), e.getValue());
		}
		Group g = new Group();
		for (Map<String, String> item : items.values()) {
			if (item.containsKey("feid")) {
				g.landmarks.add(landmark(item, ""));
				item.keySet().removeIf(k -> k.startsWith("fe") || k.equals("srs"));
			}
			if (!item.isEmpty())
				g.devices.add(item);
		}
		if ("0".equals(q.get("drid"))) {
			// Drawing 0 is none yet: the landmarks start a new collection, the sender its owner
			String title = g.landmarks.stream().map(l -> l.getOrDefault("fede", "")).collect(Collectors.joining(", "));
			int srid = g.landmarks.isEmpty() ? 4326 : Integer.parseInt(g.landmarks.get(0).getOrDefault("srs", "4326"));
			addDrawing("c" + ++drawingIds, title, srid, a.login).features.addAll(g.landmarks);
			segment(out, "LDMDRARECV", "err", 0, "ti", title);
		} else if (q.containsKey("drid")) {
			Drawing d = drawings.get(q.get("drid"));
			Integer level = d == null ? null : d.access.get(a.login);
			boolean ok = level != null && level >= 1;
			if (ok)
				d.features.addAll(g.landmarks);
			segment(out, "LDMDRARECV", "err", ok ? 0 : 1, "ti", d == null ? "" : d.title);
		} else if (q.containsKey("rp")) {
			String rp = digits(q.get("rp"));
			boolean ok = rp.length() >= 8;
			if (ok)
				inbox.computeIfAbsent(rp, k -> new ArrayList<>()).add(g);
			segment(out, "DEVSNDRECV", "st", ok ? 0 : 1);
		} else {
			String gid = String.valueOf(++groupIds);
			groups.put(gid, g);
			segment(out, "DEVRECV", "gid", gid, "cnt", g.devices.size(), "lmcnt", g.landmarks.size());
		}
	}

	/** The fe* and srs keys (with this suffix) of a landmark, stripped of the suffix. */
	private static Map<String, String> landmark(Map<String, String> q, String suffix) {
		Map<String, String> f = new LinkedHashMap<>();
		for (String k : new String[] {"feid", "fede", "fevi", "feic", "feco", "fety", "fex", "fey", "srs"})
			if (q.containsKey(k + suffix))
				f.put(k, q.get(k + suffix));
		return f;
	}

	/**
	 * DEVDAT per device (its keys as sent) and LMDAT per landmark (its fe* keys as sent): the
	 * coordinate lists, which the app writes separated by "I", are sent comma-separated.
	 */
	private static void appendGroup(Group g, StringBuilder out) {
		for (Map<String, String> d : g.devices) {
			out.append("?cmd=DEVDAT");
			d.forEach((k, v) -> out.append('&').append(k).append('=').append(encode(v)));
		}
		for (Map<String, String> l : g.landmarks) {
			segment(out, "LMDAT", "feid", l.get("feid"), "fede", l.getOrDefault("fede", ""), "fevi", l.getOrDefault("fevi", "1"),
					"feic", l.getOrDefault("feic", "-1"), "feco", l.getOrDefault("feco", "-1"), "fety", l.getOrDefault("fety", "-1"),
					"fex", l.getOrDefault("fex", "").replace('I', ','), "fey", l.getOrDefault("fey", "").replace('I', ','),
					"srs", l.getOrDefault("srs", "4326"));
		}
	}

	/** GETDRW: a DRW per drawing the account may see; a bare DRW when there is none. */
	private void drawingList(Account a, StringBuilder out) {
		int before = out.length();
		for (Drawing d : drawings.values())
			if (d.access.containsKey(a.login))
				segment(out, "DRW", "id", d.id, "ti", d.title, "al", d.access.get(a.login), "srs", d.srid);
		if (out.length() == before)
			segment(out, "DRW");
	}

	/** PUTDRA: err 0 = granted, 1 = no such drawing, 2 = the account may not grant that level. */
	private int grantAccess(Account a, Map<String, String> q) {
		Drawing d = drawings.get(q.get("drid"));
		if (d == null)
			return 1;
		int own = d.access.getOrDefault(a.login, -1), level = Math.max(0, Math.min(3, Integer.parseInt(q.getOrDefault("ual", "0"))));
		String user = digits(q.get("uph"));
		if (own < 2 || level > own || user.isEmpty())
			return 2;
		d.access.put(user, level);
		return 0;
	}

	private Drawing writableDrawing(Account a, String id) {
		Drawing d = drawings.get(id);
		if (d == null)
			throw new Refusal(981, "drawing not found");
		if (d.access.getOrDefault(a.login, 0) < 1)
			throw new Refusal(976, "no access to drawing");
		return d;
	}

	/** XCODE: 200 redeemed, 901 unknown, 902 already used, 910 for another country. */
	private int redeem(String code, String country) {
		if (!xcodes.containsKey(code))
			return 901;
		if (usedXcodes.contains(code))
			return 902;
		if (!xcodes.get(code).equals(country))
			return 910;
		usedXcodes.add(code);
		return 200;
	}

	/** RECAPP: 200 sent, 901 no recipient, 902 already a user, 903 already recommended, 905 too many. */
	private int recommend(Account a, String recipient) {
		if (recipient.length() < 8)
			return 901;
		if (accounts.containsKey(recipient))
			return 902;
		if (a.recommended.contains(recipient))
			return 903;
		if (a.recommended.size() >= MAX_RECOMMENDATIONS)
			return 905;
		a.recommended.add(recipient);
		return 200;
	}

	// ---- map tiles ----

	/**
	 * GETMAP: a PNG tile whose colour comes from the map (sy, sc, zo) and the tile's checkerboard
	 * parity, with a border and a bar marking column mod 8 (vertical) and row mod 8 (horizontal).
	 * The tile is tx/ty, or derived from bbox (minx, miny, maxx, maxy; row = maxy / span).
	 */
	private static byte[] tile(Map<String, String> q) {
		long col, row;
		if (q.containsKey("tx") && q.containsKey("ty")) {
			col = Long.parseLong(q.get("tx"));
			row = Long.parseLong(q.get("ty"));
		} else if (q.containsKey("bbox")) {
			String[] b = q.get("bbox").split(",");
			double minX = Double.parseDouble(b[0]), maxX = Double.parseDouble(b[2]), span = maxX - minX;
			col = Math.round(minX / span);
			row = Math.round(Double.parseDouble(b[3]) / span);
		} else {
			throw new Refusal(981, "no tile position");
		}
		int hash = (q.get("sy") + "/" + q.get("sc") + "/" + q.get("zo")).hashCode();
		int base = 0x808080 | (hash & 0x7f7f7f);
		int fill = ((col + row) & 1) == 0 ? base : (base & 0xfefefe) >> 1 | 0x404040;
		int mark = (fill & 0xfefefe) >> 1, cellX = (int) Math.floorMod(col, 8L), cellY = (int) Math.floorMod(row, 8L);
		BufferedImage img = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
		int cell = TILE_SIZE / 8;
		for (int y = 0; y < TILE_SIZE; y++)
			for (int x = 0; x < TILE_SIZE; x++) {
				boolean edge = x == 0 || y == 0;
				boolean bar = (x / cell == cellX && x % cell < 4) || (y / cell == cellY && y % cell < 4);
				img.setRGB(x, y, edge ? 0x303030 : bar ? mark : fill);
			}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", png);
		} catch (IOException e) {
			throw new Refusal(990, "tile not drawn");
		}
		return png.toByteArray();
	}

	// ---- helpers ----

	/** {x, y} of a WGS84 position in the srid the app's map uses (x = easting/longitude). */
	static double[] project(double lat, double lon, int srid) {
		switch (srid) {
		case 4326:
			return new double[] {lon, lat};
		case 900913:
			return new double[] {20037508.34 * lon / 180,
					20037508.34 / 180 * Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)))};
		case 3067:
			return transverseMercator(lat, lon, 27, 0.9996, 500000, 0);
		case 25833:
			return transverseMercator(lat, lon, 15, 0.9996, 500000, 0);
		case 2400:
			// RT90 2.5 gon V as a grid on GRS80 (the constants of the app's wgs84ToRt90).
			return transverseMercator(lat, lon, 15.80628452944, 1.00000561024, 1500064.274, -667.711);
		default:
			throw new Refusal(981, "projection " + srid + " not served");
		}
	}

	/** Gauss-Krüger projection on GRS80 (Krüger series to n^3). */
	static double[] transverseMercator(double lat, double lon, double lon0, double k0, double falseEasting, double falseNorthing) {
		double f = 1 / 298.257222101, n = f / (2 - f), e = Math.sqrt(f * (2 - f));
		double radius = 6378137 / (1 + n) * (1 + n * n / 4 + n * n * n * n / 64);
		double[] beta = {n / 2 - 2 * n * n / 3 + 5 * n * n * n / 16, 13 * n * n / 48 - 3 * n * n * n / 5, 61 * n * n * n / 240};
		double phi = Math.toRadians(lat), dl = Math.toRadians(lon - lon0);
		double t = Math.sinh(atanh(Math.sin(phi)) - e * atanh(e * Math.sin(phi)));
		double xi = Math.atan2(t, Math.cos(dl)), eta = atanh(Math.sin(dl) / Math.sqrt(1 + t * t));
		double x = xi, y = eta;
		for (int j = 1; j <= 3; j++) {
			x += beta[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
			y += beta[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
		}
		return new double[] {falseEasting + k0 * radius * y, falseNorthing + k0 * radius * x};
	}

	private static double atanh(double v) {
		return 0.5 * Math.log((1 + v) / (1 - v));
	}

	/** An 11-character decimal degree value (CompactReport reads 11 columns each). */
	static String coordinate(double v) {
		String s = String.format(Locale.US, "%011.7f", v);
		return s.length() > 11 ? String.format(Locale.US, "%011.6f", v) : s;
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes()))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
