/*
 * Application singleton that builds the app's shared state at start-up and exposes it to the rest
 * of the app through static methods. onCreate reads package, carrier and SIM data, then creates
 * the account store, session, license controller and logger in a fixed order, and finally starts
 * the HTTP worker, map tile loader and poller in initServices. Most send methods follow one
 * pattern: build a BillingRequest tied to the session, put the account store's command as the
 * first raw part, add parameters, and enqueue it on the sender. Registration replies and status
 * messages come back through handleRegistration and handleStatus, which turn them into session
 * results or alarm notifications. Every static method assumes onCreate has already run, because
 * instance and its fields are unset before that.
 */
package com.tallero.main;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import app.billing.BillingRequest;
import app.billing.HttpWorker;
import app.billing.MapTileLoader;
import app.billing.NetResult;
import app.billing.PlusPoller;
import app.billing.StreamOpener;
import app.gps.NetworkChecker;
import app.gps.MarkerIcons;
import app.license.FileInfo;
import app.license.SavedDevice;
import app.license.VhfbtController;
import app.track.AccountInfo;
import app.track.FeatureDevice;
import app.core.track.Hosts;
import app.track.Response;
import app.track.ServiceAccount;
import app.track.StatusMessage;
import app.track.TrackedDevice;
import app.track.TrackerCommand;
import app.util.FileLogger;
import app.util.QueryBuilder;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Also serves as the StreamOpener passed to MapTileLoader in initServices, so the loader's asset
 * reads go through openStream.
 */
public class TalleRoApplication extends Application implements StreamOpener {
	@Override
	public InputStream openStream(String name) {
		try {
			// Asset names are lowercased before lookup, so "Icons/A.PNG" opens "icons/a.png". Any
			// failure, including a missing asset, returns null instead of throwing, so callers
			// must check for null.
			return getAssets().open(name.toLowerCase(), AssetManager.ACCESS_BUFFER);
		}
		catch (Exception ignore) { }
		return null;
	}

	@Override
	public final void onCreate() {
		// instance is assigned first because the helpers called later in this method (initSession,
		// logAppOpen, sendStats) reach all state through the static field.
		super.onCreate(); instance = this;
		// These defaults stay in effect if a lookup below throws: version stays "0.0.0" and number
		// stays null, while appName and countryCode keep their field initializers.
		String number = null, version = "0.0.0";
		int systemLanguage = 0; int networkCode;
		// One try covers every package and telephony lookup, so the first failure skips the rest.
		// For example, a failed label lookup also leaves countryCode unknown and number null.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName;
			instance.appName = (String)getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getPackageName(), 0));
			// Devices without telephony never set the country or SIM number, so the account store
			// gets a null number and the unknown country code.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
				if (telephonyManager != null) {
					instance.countryCode = ServiceAccount.countryNameOf(telephonyManager.getNetworkCountryIso());
					number = AppLicenseStore.trimDevId(telephonyManager.getSimSerialNumber());
				}
			}
		}
		catch (Exception ignore) { }
		// The brand check ignores case and tests only the label's prefix, so a label of "NordTrail
		// Pro" gives true.
		boolean partnerBrand = instance.appName.toUpperCase().startsWith("NORDTRAIL");
		// The app_language resource must hold a decimal integer. This parse runs outside the try,
		// so a bad value makes onCreate throw.
		systemLanguage = Integer.parseInt(getResources().getString(R.string.app_language));
		networkCode = ServiceAccount.networkCodeOf(instance.countryCode);
		instance.user = new AppLicenseStore(number, partnerBrand, version, this.appName, systemLanguage);
		instance.user.buildQuery();
		instance.session = new MessageTextProvider(getResources());
		// The offset is in hours, truncated toward zero and including daylight saving at the
		// current moment. For example, +5:30 (19800000 ms) gives 5, and -3:30 gives -3.
		instance.session.setFlags(instance.user.account.isActiveAccount(), TimeZone.getDefault().getOffset(System.currentTimeMillis())/3600000);
		instance.session.resetProfile(null, networkCode, 1);
		// The license controller is loaded only after the session has been created and reset,
		// because its second argument reads the session's contact count.
		instance.license = VhfbtController.load(this, instance.session.contacts.size() > 0);
		// Stats are set after the session profile and the license both exist, since they read the
		// profile level and the service state.
		instance.stats.set(instance.session.profile.level, Locale.getDefault().toString(), instance.license.getServiceState());
		instance.recentPhones = new RecentPhoneStore(this);
		instance.fileLogger = FileLogger.create("avius", 6);
		instance.session.testAccount = instance.user.account.isTestAccount();
		// Services start only once user, session and license exist, because initServices and
		// initSession read them. sendStats comes last because it enqueues on the sender that
		// initServices creates.
		initResources();
		initServices();
		logAppOpen();
		fetchFirebaseId();
		sendStats();
	}

	/**
	 * Requests are only queued here; the sender started in initServices does the delivery.
	 */
	public static void sendGetInfo() {
		BillingRequest request = new BillingRequest(instance.session, 40, false, 0);
		request.addRawPart(instance.user.buildCommand("GETINFO"));
		instance.sender.enqueue(request);
	}

	/**
	 * Enqueues nothing; it only repeats onCreate's profile reset, using the current country's
	 * network code.
	 */
	public static void sendDeviceInfo() {
		instance.session.resetProfile(null, ServiceAccount.networkCodeOf(instance.countryCode), 1);
	}

	public static void sendGetDrawings() {
		BillingRequest request = new BillingRequest(instance.session, 40, false, 0);
		request.addRawPart(instance.user.buildCommand("GETDRW"));
		instance.sender.enqueue(request);
	}

	public static void logAppOpen() {
		// Analytics is created lazily on first use, and the event is logged only if an instance
		// could be obtained.
		if (initAnalytics())
			instance.analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, null);
	}

	public static void setAnalyticsScreen(Activity activity, String screenName) {
		if (initAnalytics())
			instance.analytics.setCurrentScreen(activity, screenName, null);
	}

	private static void fetchFirebaseId() {
		try {
			// The token may still be null at this point, and any exception also leaves it null.
			// sendStats and sendRegistration then leave out the fbid parameter.
			instance.facebookId = FirebaseInstanceId.getInstance().getToken();
		}
		catch (Exception ignore) { }
	}

	public static boolean isTrue() {
		return true;
	}

	/**
	 * Caches the analytics instance on the singleton, so later calls reuse it and only report
	 * whether it exists.
	 */
	private static boolean initAnalytics() {
		if (instance.analytics == null) {
			instance.analytics = FirebaseAnalytics.getInstance(instance);
		}
		return instance.analytics != null;
	}

	private HttpWorker sender;
	private MapTileLoader sync;
	private PlusPoller poller;
	private void initServices() {
		NetworkChecker checker = new NetworkChecker((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE));
		// The host comes from the account's check digit modulo the host count. With three hosts,
		// digit 7 picks index 1, so the same account always uses the same host.
		String host = Hosts.hosts[(this.user.account.loginCheckDigit()) % Hosts.hosts.length];
		// The SDK string is parsed as an integer, and the flag is true for API levels above 7 (for
		// example "8").
		this.sender = new HttpWorker(this.session, checker, Hosts.baseUrl, host, Integer.parseInt(Build.VERSION.SDK) > 7);
		this.sync = new MapTileLoader(this.session.getStorageDir(true), this.user, this.sender, this);
		this.poller = new PlusPoller(this.session, checker);
		// initSession runs after the loader exists and before the worker and poller threads start,
		// so the loader is configured with the account password before any queued traffic.
		TalleRoApplication.initSession();
		this.sender.start();
		this.sync.openCaches();
		this.poller.start();
	}

	public static void initSession() {
		// handleRegistration calls this again after a successful registration, so a new password
		// and active state reach the loader and the auto-reconnect setting.
		instance.sync.configure(instance.user.account.password, false, instance.session.maxEntries, instance.session.optionalData, Build.MODEL, true);
		instance.session.setAutoReconnect(instance.user.account.isActiveAccount());
	}

	public static void sendStats() {
		// Stats are sent only when takeFirst returns true; otherwise the method returns without
		// building anything.
		if (!instance.stats.takeFirst())
			return;
		// Any exception while building drops the stats silently, even though takeFirst has already
		// returned true.
		try {
			JSONObject data = new JSONObject();
			instance.session.contacts.putStats(data);
			instance.session.landmarkStore.writeTo(data);
			instance.stats.writeTo(data);
			String json = data.toString();
			// The JSON combines contacts, landmarks and stats and is encoded as UTF-8. With
			// Base64.DEFAULT the encoded text contains line breaks, so the jsda value can include
			// newlines.
			String encoded = Base64.encodeToString(json.getBytes("UTF-8"), Base64.DEFAULT);
			BillingRequest request = new BillingRequest(instance.session, 40, false, 1024);
			request.addRawPart(instance.user.buildCommand("PUTSTATS"));
			if (instance.facebookId != null)
				request.addEncodableParam("fbid", instance.facebookId, false);
			request.appendParam(true, "jsda", encoded, false);
			instance.sender.enqueue(request);
		}
		catch (Exception ignore) { }
	}

	public static int getLicenseValue(boolean getState, int code) {
		return instance.license.resolveState(getState, code);
	}

	public static void setRecord(SavedDevice record) {
		instance.license.setRecord(record);
	}

	public static void saveOptions(AccountInfo info) {
		instance.user.saveOptions(info);
	}

	/**
	 * Set at the start of onCreate; every static method dereferences it without a null check.
	 */
	private static TalleRoApplication instance;

	private MarkerIcons resources;
	private AppLicenseStore user;
	private MessageTextProvider session;
	private VhfbtController license;
	private RecentPhoneStore recentPhones;
	/**
	 * Holds a deadline (request time plus markersTtl), not the time of the last request; locate
	 * both sets it and compares against it.
	 */
	private long lastLocateTime = 0;
	private String appName = "Fieldlink";
	private String countryCode = ServiceAccount.unknownCountryCode;
	private FirebaseAnalytics analytics = null;
	private Bundle bundle = null;
	private String facebookId = null;
	private RadioStatus stats = new RadioStatus();
	private FileLogger fileLogger;

	public static Bitmap[] getBitmaps() {
		return instance.resources.bitmaps;
	}

	public static MarkerIcons getMarkerIcons() {
		return instance.resources;
	}

	/**
	 * Finnish maps to the template's root path, Swedish to "swe/", and every other language to
	 * "eng/".
	 */
	private static String languagePath() {
		String language = Locale.getDefault().getLanguage();
		language = language != null ? language : "en";
		switch (language) {
		case "fi": return "";
		case "sv": return "swe/";
		default: return "eng/";
		}
	}

	public static String mypagesUrl(String data) {
		Resources resources = instance.getResources();
		// The language path is inserted into the template as a format argument. The URL then gets
		// the GETMP command and, when data is not null, the pg parameter.
		String template = resources.getString(R.string.mypages_url_template, languagePath());
		QueryBuilder url = new QueryBuilder(template);
		url.addRawPart(getAccountStore().buildCommand("GETMP"));
		if (data != null)
			url.addParam("pg", data);
		return url.toUrl(template);
	}

	private void initResources() {
		this.resources = new MarkerIcons(getResources());
	}

	/**
	 * Tries three things in order: a SENDTO "smsto:" intent, then a VIEW intent with the SMS
	 * content type, then a short error toast if neither has a handler.
	 */
	public static void sendSms(Activity activity, TrackerCommand command) {
		try {
			activity.startActivity(buildSendToIntent(command));
		}
		catch (ActivityNotFoundException e) {
			try {
				activity.startActivity(buildSmsIntent(command));
			}
			catch (ActivityNotFoundException ex) {
				Toast.makeText(activity, R.string.error_cannotstartsmsapp, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static Intent buildSendToIntent(TrackerCommand command) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("smsto:" + command.getInternationalNumber()));
		intent.putExtra("sms_body", command.text);
		return intent;
	}
	private static Intent buildSmsIntent(TrackerCommand command) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The fallback passes the number in the "address" extra, because the "sms:" URI itself
		// carries no recipient.
		intent.setDataAndType(Uri.parse("sms:"), "vnd.android-dir/mms-sms");
		intent.putExtra("address", command.getInternationalNumber());
		intent.putExtra("sms_body", command.text);
		return intent;
	}

	private static PriorityQueue<TrackerCommand> pendingMessages = new PriorityQueue<TrackerCommand>();

	public static boolean isSmsAllowed(final Context context, final Activity activity, final TrackerCommand command) {
		return true;
	}

	public static void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/**
	 * Starting and stopping here only change the poller's wait; the poller thread itself keeps
	 * running from initServices onward.
	 */
	public static void startPoller() {
		instance.poller.cancelWait();
	}

	public static void stopPoller() {
		instance.poller.extendWait();
	}

	public static void pauseSession() {
		instance.session.markDirty();
	}

	public static void resumeSession() {
		instance.session.saveAll();
	}

	public static SharedPreferences getPrefs(String name) {
		return instance.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getPrefsEditor(String name) {
		return instance.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
	}

	public static void sendDeviceConfig(String phoneNumber, String password, int variant) {
		BillingRequest request = new BillingRequest(instance.session, 40, false, 0);
		request.addRawPart(instance.user.buildCommand("GETDEVCFG"));
		request.addParam("ph", phoneNumber);
		request.addParam("pa", password);
		request.addIntParam("ty", variant);
		instance.sender.enqueue(request);
	}

	public static void syncLicense() {
		instance.license.resume();
	}

	public static void enableLicense() {
		instance.license.startDevice(true);
	}

	public static void disableLicense() {
		instance.license.stopService(true);
	}

	public static boolean isLicensed() {
		return instance.license.isRunning();
	}

	public static void initLicense() {
		instance.license.init();
	}

	/**
	 * The session is marked hidden before the license controller stops.
	 */
	public static void resetSession() {
		instance.session.hidden = true;
		instance.license.stop();
	}

	public static void startLicense() {
		instance.license.markConnected();
	}

	public static void pauseLicense() {
		instance.license.requestStatus();
	}

	public static void updateLicense(String code) {
		instance.license.startWith(code);
	}

	public static void checkLicense() {
		instance.license.stopWithoutSave();
	}

	public static void refreshLicense() {
		instance.license.flush();
	}

	// Hands a downloaded firmware image to the VHF-BT service (command 128: file, else start).
	public static void refreshNet() {
		instance.license.start();
	}

	public static void dismissStartup() {
		startPoller();
	}

	public static void sendLog(String body) {
		BillingRequest request = new BillingRequest(instance.session, 40, false, 0);
		request.addRawPart(instance.user.buildCommand("PUTVHFBTLOG"));
		request.appendParam(false, "da", body, false);
		instance.sender.enqueue(request);
	}

	public static void sendRecommendation(String senderName, String recipientPhone) {
		// A key of its own, so no other request's removal takes the reply with it.
		BillingRequest request = new BillingRequest(instance.session, 40, true, 0);
		request.addRawPart(instance.user.buildCommand("RECAPP"));
		request.addParam("sn", senderName);
		request.addParam("rp", recipientPhone);
		instance.sender.enqueue(request);
	}

	/**
	 * Length of the repeat window in locate: another type-30 request within 60000 ms of a GETLOC
	 * can become a GETLIV.
	 */
	private static final long markersTtl = 60000L; // 1 minute

	/**
	 * Returns false only when there is no current device or the contacts give no request
	 * parameters. For an active account with an idle device, it marks the device stopped and
	 * returns true without sending anything.
	 */
	public static boolean locate(int mode, int requestType, int options, String deviceCode) {
		MessageTextProvider session = instance.session;
		String informer = null;
		Response replyData;
		TrackedDevice person = session.contacts.currentDevice();
		if (person == null)
			return false;
		if (instance.user.account.isActiveAccount() && person.isIdle()) {
			person.markStopped();
			return true;
		}
		// The due reply is fetched once. It both blocks the live-position shortcut and is attached
		// to the GETLOC request below.
		replyData = session.pendingChats.takeIfDue();
		// Example: a GETLOC at t=0 sets the deadline to 60000. A type-30 call at t=20000, while
		// awaiting a lookup and with no due reply, sends GETLIV; the same call at t=70000 sends
		// GETLOC again. GETLIV does not move the deadline.
		if (requestType == 30
				&& session.awaitingLookup && replyData == null
				&& System.currentTimeMillis() < instance.lastLocateTime) {
			// Repeated request within the wait time: ask for the live position instead
			if ((informer = session.contacts.getReadParams()) == null)
				return false;
			BillingRequest request = new BillingRequest(session, 30, false, 7);
			request.addRawPart(instance.user.buildCommand("GETLIV"));
			request.addRawPart(informer);
			request.addParam("pin", session.getName());
			request.addParam("gm", "3");
			instance.sender.enqueue(request);
			return true;
		}
		informer = session.contacts.getRequestParams(Integer.toString(session.getProfile().getSrid()));
		if (informer == null)
			return false;
		boolean emulate = (deviceCode != null);
		// A device code forces request code 40 whatever requestType is, and adds the dco and dty
		// parameters.
		int code = emulate ? 40 : requestType;
		// The report is polled with a flag that is true only when connState is 104. A null result
		// is sent as an empty rmc value.
		String securityToken = session.ownTrack.pollReport(session.connState == 104);
		BillingRequest request = new BillingRequest(session, code, replyData != null, options);
		request.addRawPart(instance.user.buildCommand("GETLOC"));
		request.addRawPart(informer);
		request.addEncodableParam("rmc", securityToken != null ? securityToken : "", true);
		request.addParam("pin", session.getName());
		request.addParam("gm", "0");
		request.addParam("au", session.awaitingLookup ? "1" : "0");
		request.addParam("mi", session.pendingChats.getLastText());
		if (replyData != null) {
			request.addEncodableParam("me", replyData.suffix, true);
			request.addParam("mt", String.valueOf(replyData.mode));
			request.addParam("md", replyData.text);
		}
		if (deviceCode != null) {
			request.addEncodableParam("dco", deviceCode, true);
			request.addParam("dty", String.valueOf(person.deviceType));
		}
		instance.sender.enqueue(request);
		// The deadline moves only after a GETLOC has been queued.
		instance.lastLocateTime = System.currentTimeMillis() + markersTtl;
		return true;
	}

	/**
	 * Does nothing when deviceId matches no known device. Otherwise it sends that device's stored
	 * password with the track window.
	 */
	public static void sendTrackRequest(String deviceId, long startTime, int length) {
		MessageTextProvider session = instance.session;
		TrackedDevice device = session.contacts.findDevice(deviceId);
		if (device != null) {
			BillingRequest request = new BillingRequest(session, 40, false, 0);
			request.addRawPart(instance.user.buildCommand("GETTRK"));
			request.addEncodableParam("d0", deviceId, true);
			request.addEncodableParam("p0", device.password, true);
			request.addParam("tty", "a");
			request.addParam("tti", Long.toString(startTime));
			request.addParam("tle", Integer.toString(length));
			request.addParam("srs", Integer.toString(session.getProfile().getSrid()));
			instance.sender.enqueue(request);
		}
	}

	/**
	 * Every non-null message is forwarded to the session and returns true. Only fix indicators
	 * 'A', 'B' and 'K' also raise a notification; any other indicator just forwards.
	 */
	public static boolean handleStatus(StatusMessage data) {
		if (data == null)
			return false;
		forwardMessage(data);
		Context appContext = instance.getApplicationContext();
		Resources resources = appContext.getResources();
		String title = null, message = null;
		switch (data.getFixIndicator()) {
		case 'A':
			// The header is shown as a contact name when it matches a known device, otherwise as
			// given.
			title = resources.getString(R.string.dogpsdata_dialog_alertradiusalert,
					resolvePlaceName(data.header));
			message = resources.getString(R.string.dogpsdata_dialog_alertradiusalert_message);
			break;
		case 'B':
			title = resources.getString(R.string.dogpsdata_dialog_barkalert,
					resolvePlaceName(data.header));
			message = resources.getString(R.string.dogpsdata_dialog_barkalert_message);
			break;
		case 'K':
			title = resources.getString(R.string.dogpsdata_dialog_standalert,
					resolvePlaceName(data.header));
			message = resources.getString(R.string.dogpsdata_dialog_standalert_message);
			break;
		}
		if (title != null)
			showNotification(instance.getApplicationContext(), title, message);
		return true;
	}

	public static void logEvent(int size, String tag) {
		instance.fileLogger.log(size, tag);
	}

	public static void flushLog() {
		instance.fileLogger.flush();
	}

	public static void showNotification(Context context, String title, String msg) {
		// The channel id matches the alert channel made in createChannels. The alarm sound with
		// FLAG_INSISTENT repeats the sound until the user responds.
		Notification notification = buildNotification(context, "UC_34984", title, msg);
		notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		notification.flags |= Notification.FLAG_INSISTENT;
		// The fixed id means each alert replaces the previous one, and cancelNotification removes
		// it using the same id.
		NotificationManagerCompat.from(context).notify(290809823, notification);
	}

	public static Notification buildNotification(Context context, String channelId, String title, String text) {
		Notification notification = null;
		PendingIntent contentIntent;
		NotificationCompat.Builder builder;
		// Runs on every build. Creating a channel that already exists does not duplicate it.
		createChannels(context);
		// Tapping the notification opens CanvasActivity, and auto-cancel removes the notification
		// at the same time.
		contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, CanvasActivity.class), 0);
		builder = new NotificationCompat.Builder(context, channelId);
		builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.uc_icon).setTicker(getAppName())
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true).setContentTitle(title).setContentText(text);
		notification = builder.build();
		return notification;
	}

	public static void cancelNotification() {
		NotificationManager manager = (NotificationManager)instance.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(290809823);
	}

	public static boolean isSpecialMode() {
		// True only while the session's last status is 103.
		return instance.session.lastStatus == 103;
	}

	public static String resolvePlaceName(String phone) {
		TrackedDevice place = instance.session.contacts.findDevice(phone);
		// Falls back to the raw phone string when no device matches.
		return place != null ? place.name : phone;
	}

	public static void sendDevicePlaces(List<String> param, String code) {
		BillingRequest request = new BillingRequest(instance.session, 40, false, 0);
		// If the contacts add nothing for the selection, nothing is sent.
		if (!instance.session.contacts.sendSelected(request, param))
			return;
		if (code != null)
			request.addParam("rp", code);
		request.addRawPart(instance.user.buildCommand("PUTDEV"));
		instance.sender.enqueue(request);
	}

	/**
	 * Returns false when both flags are off or when nothing was added; the request is queued only
	 * if devices or landmarks were added.
	 */
	public static boolean sendPlaceUpdate(String phoneNumber, boolean includeDevices, boolean includeLandmarks) {
		if (!includeDevices && !includeLandmarks)
			return false;
		BillingRequest request = new BillingRequest(instance.session, 40, false, 0);
		boolean devicesAdded = false, landmarksAdded = false;
		if (includeDevices)
			devicesAdded = instance.session.contacts.sendAll(request, phoneNumber);
		if (includeLandmarks)
			landmarksAdded = instance.session.landmarkStore.appendAllLandmarks(request);
		if (devicesAdded || landmarksAdded) {
			request.addRawPart(instance.user.buildCommand("PUTDEV"));
			instance.sender.enqueue(request);
		}
		return devicesAdded || landmarksAdded;
	}

	public static void sendDeviceFeature(int index, String drawingId, String landmarkId) {
		FeatureDevice feature;
		// A negative index means a lookup by landmark id (with the arguments true and 11);
		// otherwise the feature is taken by its position in the store.
		if (index < 0)
			feature = instance.session.landmarkStore.find(landmarkId, true, 11);
		else
			feature = instance.session.landmarkStore.get(index);
		if (feature != null) {
			BillingRequest request = new BillingRequest(instance.session, 40, false, 0);
			request.addRawPart(instance.user.buildCommand("PUTDFE"));
			if (drawingId != null)
				request.addParam("drid", drawingId);
			feature.saveTo(request, null, null, false);
			instance.sender.enqueue(request);
		}
	}

	public static MessageTextProvider getSession() {
		return instance.session;
	}

	public static MapTileLoader getSync() {
		return instance.sync;
	}

	public static boolean isTrueFlag() {
		return true;
	}

	public static void forwardMessage(StatusMessage data) {
		instance.session.onMessage(data);
	}

	public static void sendFacebookId(String facebookId) {
		// A null id is ignored, and the stored id is kept.
		if (facebookId == null)
			return;
		// The id is stored before the request is built, so later stats and registration requests
		// carry it even if this send fails.
		instance.facebookId = facebookId;
		try {
			BillingRequest request = new BillingRequest(instance.session, 40, false, 0);
			request.addRawPart(instance.user.buildCommand("PUTFBID"));
			request.appendParam(true, "fbid", instance.facebookId, true);
			request.appendParam(true, "pl", "a", false);
			instance.sender.enqueue(request);
		}
		catch (Exception ignore) { }
	}

	public static void sendXcode(String code) {
		BillingRequest request = new BillingRequest(instance.session, 40, false, 0);
		request.addRawPart(instance.user.buildCommand("XCODE"));
		request.addParam("cc", instance.user.account.countryName());
		request.addParam("xc", code);
		instance.sender.enqueue(request);
	}

	public static void sendRegistration(String countryCode, String license, String accessCode) {
		BillingRequest request = new BillingRequest(instance.session, 40, false, 0);
		request.addRawPart(instance.user.buildCommand("GETREG3"));
		request.addParam("devid", instance.user.productId);
		request.addParam("cc", countryCode);
		request.addEncodableParam("lic", license, true);
		request.addEncodableParam("ap", accessCode, true);
		request.addEncodableParam("ua", Build.MODEL, true);
		request.addParam("uv", String.valueOf(Build.VERSION.SDK_INT));
		String firebaseId = instance.facebookId;
		if (firebaseId != null)
			request.appendParam(true, "fbid", firebaseId, true);
		request.appendParam(true, "pl", "a", false);
		instance.sender.enqueue(request);
	}

	public static void handleRegistration(String response) {
		ServiceAccount account = ServiceAccount.parse(response);
		int code;
		// An unparsable response becomes -999, which reaches the generic failure message showing
		// that code.
		if (account == null)
			code = -999;
		else
			code = account.status;
		Resources resources = instance.getResources();
		NetResult result;
		// Status 0 and 906 both show the expired-license message; 908 and a local save failure
		// both show the save-failed message.
		if (code == 0) {
			result = new NetResult(resources.getString(R.string.registration_failed_licenseexpired), 32);
		}
		else if (code == 100) {
			// initSession runs only after the account is saved, so the loader picks up the new
			// password. The full-license message shows the app name and that password.
			if (instance.user.saveAccount(account)) {
				initSession();
				result = instance.user.account.isFullLicense()
						? new NetResult(resources.getString(R.string.registration_successful_FULL,
								instance.user.account.getAppName(false), instance.user.account.password), 32)
						: new NetResult(resources.getString(R.string.registration_successful_LITEPP), 32);
			}
			else {
				result = new NetResult(resources.getString(R.string.registration_failed_failedtosavedata), 32);
			}
		}
		else {
			switch (code) {
			case 903:
				result = new NetResult(resources.getString(R.string.registration_failed_invalidaccount), 32);
				break;
			case 904:
				result = new NetResult(resources.getString(R.string.registration_failed_invalidphone), 32);
				break;
			case 905:
				result = new NetResult(resources.getString(R.string.registration_failed_invalidplatform), 32);
				break;
			case 906:
				result = new NetResult(resources.getString(R.string.registration_failed_licenseexpired), 32);
				break;
			case 907:
				result = new NetResult(resources.getString(R.string.registration_failed_liteppnotavailable), 32);
				break;
			case 908:
				result = new NetResult(resources.getString(R.string.registration_failed_failedtosavedata), 32);
				break;
			default:
				result = new NetResult(resources.getString(R.string.registration_failed_generic, Integer.valueOf(code)), 32);
				break;
			}
		}
		// Every outcome, success or failure, reaches the session as a NetResult with the value 32.
		instance.session.onResult(result);
	}

	public static void sendFirmwareInfo(String model, String code) {
		// FileInfo derives the number, kind and file name sent in the request from the model and
		// code.
		FileInfo file = new FileInfo(model, code);
		BillingRequest request = new BillingRequest(instance.session, 40, false, 0);
		request.addRawPart(instance.user.buildCommand("GETVHFBTFW"));
		request.appendParam(false, "di", String.valueOf(file.number), false);
		request.appendParam(false, "dt", String.valueOf(file.kind), false);
		request.appendParam(false, "ve", String.valueOf(16), false);
		request.appendParam(false, "df", "h", false);
		request.appendParam(false, "fn", file.getFileName(), true);
		instance.sender.enqueue(request);
	}

	public static void sendDeviceUpdate(String phone, String password, String adminPassword, String address1, String address2, String address3, String name,
			int icon, String telephone) {
		// Only the phone and icon are added without encoding; every other text field goes through
		// addEncodableParam.
		BillingRequest request = new BillingRequest(instance.session, 40, false, 1024);
		request.addRawPart(instance.user.buildCommand("PUTDEVCFG"));
		request.addParam("ph", phone);
		request.addEncodableParam("pa", password, true);
		request.addEncodableParam("paad", adminPassword, true);
		request.addEncodableParam("ad1", address1, true);
		request.addEncodableParam("ad2", address2, true);
		request.addEncodableParam("ad3", address3, true);
		request.addEncodableParam("na", name, true);
		request.addEncodableParam("tel", telephone, true);
		request.addIntParam("ic", icon);
		instance.sender.enqueue(request);
	}

	public static void sendDrawingAttach(String drawingId, String phone, String name, int level) {
		BillingRequest request = new BillingRequest(instance.session, 40, false, 0);
		request.addRawPart(instance.user.buildCommand("PUTDRA"));
		request.addParam("drid", drawingId);
		request.addParam("uph", phone);
		request.addEncodableParam("ude", name, true);
		request.addParam("ual", String.valueOf(level));
		instance.sender.enqueue(request);
	}

	/**
	 * A null request is ignored.
	 */
	public static void sendRequest(BillingRequest request) {
		if (request != null)
			instance.sender.enqueue(request);
	}

	public static void deleteDrawing(String drawingId) {
		BillingRequest request = new BillingRequest(instance.session, 40, false, 0);
		request.addRawPart(instance.user.buildCommand("DELDRA"));
		request.addParam("drid", drawingId);
		request.addParam("uac", instance.user.account.password);
		instance.sender.enqueue(request);
	}

	public static String getAppName() {
		return instance.appName;
	}

	public static void sendReset(String newNumber) {
		BillingRequest request = new BillingRequest(instance.session, 40, false, 0);
		request.addRawPart(instance.user.buildCommand("RESET"));
		request.addParam("nl", newNumber);
		instance.sender.enqueue(request);
	}

	public static boolean hasPlaces() {
		return instance.session.contacts.size() > 0;
	}

	public static AppLicenseStore getAccountStore() {
		return instance.user;
	}

	public static String getCountryCode() {
		return instance.countryCode;
	}

	public static String getAccountCountryCode() {
		return instance.user.account.countryCode;
	}

	public static RecentPhoneStore getRecentPhones() {
		return instance.recentPhones;
	}

	private static void createChannels(Context context) {
		// Channels exist only on API 26 and above. The alert channel uses default importance; the
		// silent one uses low importance with its sound cleared. Both are named after the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel alertChannel = new NotificationChannel("UC_34984", getAppName(), NotificationManager.IMPORTANCE_DEFAULT);
			NotificationChannel silentChannel = new NotificationChannel("UCS_18735", getAppName(), NotificationManager.IMPORTANCE_LOW);
			silentChannel.setSound(null, null);
			NotificationManager manager = context.getSystemService(NotificationManager.class);
			manager.createNotificationChannel(alertChannel);
			manager.createNotificationChannel(silentChannel);
		}
	}
}
