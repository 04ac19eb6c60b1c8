/*
 * Background service that owns one Bluetooth link to a receiver and turns its callbacks into app
 * state. onStartCommand reads an integer command from the intent and acts on it: 16 connects, 32
 * stops, 64 toggles between them, 128 pushes stored firmware or else connects, 256 forwards a
 * parsed receiver command and 512 sends the selected device id. Link callbacks update the shared
 * session fetched in onCreate and keep the last packet and report per device id. They also batch
 * report sentences for upload and post toasts, tones and notices on the handler built in onCreate.
 */
package com.tallero.main.vhfbt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import app.license.BaseConnection;
import app.license.ChannelInfo;
import app.license.FileInfo;
import app.license.FirmwareImage;
import app.license.LinkListener;
import app.license.ReceiverCommand;
import app.license.Packet;
import app.license.SavedDevice;
import app.track.ParsedReport;
import app.track.StatusMessage;
import app.track.StopDetector;
import app.track.TrackedDevice;
import app.util.DataUtils;

import com.tallero.main.TalleRoApplication;
import com.tallero.main.MessageTextProvider;
import com.tallero.main.R;

import java.util.Hashtable;

public class VHFBTService extends Service implements LinkListener {
    private static final String TAG = "VHFBTService";
    /**
     * Shared by the foreground call, the plain notify before Android O, and the cancel in
     * onDestroy.
     */
    private int notificationId = 55555555;
    private NotificationManager notificationManager;

    /**
     * Last accepted packet and report for one device id, plus a stop tracker created only for the
     * standing alert device.
     */
    class DeviceState {
        Packet packet;
        ParsedReport report;
        StopDetector tracker;

        DeviceState() {
        }
    }

    /**
     * Returned by onBind; it adds nothing to Binder.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }
    }

    public static Intent createConnectIntent(Context context) {
        Intent intent = new Intent(context, VHFBTService.class);
        intent.putExtra("vhfbt_cmd", 128);
        return intent;
    }

    /**
     * For command 256, params is the text later given to ReceiverCommand.parse.
     */
    public static Intent createCommandIntent(Context context, int command, String params) {
        Intent intent = new Intent(context, VHFBTService.class);
        intent.putExtra("vhfbt_cmd", command);
        intent.putExtra("vhfbt_cmd_params", params);
        return intent;
    }

    /**
     * Returns null when no device is given, so callers must check before starting the service.
     */
    public static Intent createStartIntent(Context context, SavedDevice selectedDevice) {
        if (selectedDevice == null) {
            return null;
        }

        Intent intent = new Intent(context, VHFBTService.class);
        intent.putExtra("vhfbt_cmd", 16);
        selectedDevice.addToIntent(intent);
        return intent;
    }

    public static Intent createStopIntent(Context context) {
        Intent intent = new Intent(context, VHFBTService.class);
        intent.putExtra("vhfbt_cmd", 32);
        return intent;
    }

    private MessageTextProvider appState;
    private BaseConnection connection;
    private Hashtable<Integer, DeviceState> deviceStates;
    Handler handler;
    private long lastUploadTime;
    private boolean useBle;
    private Hashtable<Integer, String> pendingLogs;
    private long nextRefreshTime;
    private long nextNotifyTime;
    private int selectedDeviceId;
    private final IBinder binder;
    private long nextPollTime;

    final ToneGenerator toneGenerator;

    /**
     * The first refresh is allowed only one minute after construction; onPacket spaces later ones
     * 30 minutes apart.
     */
    public VHFBTService() {
        deviceStates = new Hashtable<>(20);
        pendingLogs = null;
        lastUploadTime = 0;
        nextNotifyTime = 0;
        useBle = false;
        nextRefreshTime = System.currentTimeMillis() + 60000;
        selectedDeviceId = 0;
        binder = new LocalBinder();
        nextPollTime = 0;
        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    }

    // Posts feedback at most once every two seconds
    private void postStatusThrottled(int tone, int time, String text) {
        if (System.currentTimeMillis() > nextNotifyTime) {
            handler.post(new ToneVibrateToast(this, tone, time, text));
            nextNotifyTime = System.currentTimeMillis() + 2000;
        }
    }

    /**
     * Keeps only the newest sentence per serial, so repeats between uploads overwrite. Uploads
     * happen only in repeater mode and more than 27 s after the last one. Three serials yield text
     * like first_second_third_ with a trailing underscore, in Hashtable order. A null report only
     * tries the flush.
     */
    private void recordPacket(ParsedReport parsedReport) {
        if (parsedReport != null) {
            if (pendingLogs == null) {
                pendingLogs = new Hashtable<>(20);
            }
            pendingLogs.put(parsedReport.serial, parsedReport.sentence);
        }
        if (pendingLogs != null && appState.repeaterMode > 0 && System.currentTimeMillis() - lastUploadTime > 27000) {
            StringBuffer stringBuffer = new StringBuffer(pendingLogs.size() * 50);
            for (String entry : pendingLogs.values()) {
                stringBuffer.append(entry).append("_");
            }
            TalleRoApplication.sendLog(stringBuffer.toString());
            pendingLogs = null;
            lastUploadTime = System.currentTimeMillis();
        }
    }

    /**
     * Refuses while a connection exists, so a second start does nothing until closeConnection
     * clears the field. useBle is set from the device before the connection is built, and
     * resolveSelectedDevice also refreshes selectedDeviceId as a side effect.
     */
    private boolean startConnection(Intent intent) {
        SavedDevice fromIntent = SavedDevice.fromIntent(intent);
        if (fromIntent == null || connection != null) {
            return false;
        }
        useBle = fromIntent.isActive();
        connection = BaseConnection.create(this, fromIntent, this, resolveSelectedDevice());
        if (connection != null) {
            connection.connect();
            return true;
        }
        return false;
    }

    private int getCommand(Intent intent) {
        return intent.getExtras().getInt("vhfbt_cmd", -1);
    }

    private String getCommandParams(Intent intent) {
        return intent.getExtras().getString("vhfbt_cmd_params");
    }

    /**
     * onReset is called before the reference is dropped, which lets startConnection accept a new
     * device later.
     */
    private void closeConnection() {
        if (connection != null) {
            connection.onReset();
            connection = null;
        }
    }

    /**
     * Only a selected contact with deviceType 6 yields an id, parsed in base 10 from phone with 0 as
     * fallback. Any other case gives 0.
     */
    private String resolveSelectedDevice() {
        // Reset first so a stale id never matches incoming packets once the selection changes; for
        // example, phone 42 gives 42.
        selectedDeviceId = 0;
        TrackedDevice trackedDevice = appState.contacts.currentDevice();
        if (trackedDevice != null && trackedDevice.deviceType == TrackedDevice.TYPE_VHFBT) {
            selectedDeviceId = DataUtils.parseIntOr(trackedDevice.phone, 10, 0);
        }
        return String.valueOf(selectedDeviceId);
    }

    /**
     * Only posts the task; callers in onPacket keep the 30-minute spacing.
     */
    private void scheduleRefresh() {
        handler.post(new BatteryAlertToaster(this));
    }

    private void showForegroundNotification() {
        Notification foregroundNotification = TalleRoApplication.buildNotification(this, "UCS_18735",
                getResources().getString(R.string.vhfbt_service_notificationtitle, TalleRoApplication.getAppName()),
                getResources().getString(R.string.vhfbt_service_notificationmessage));

        // From Android O the notification makes the service foreground; earlier versions just post
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(notificationId, foregroundNotification);
        else
            notificationManager.notify(notificationId, foregroundNotification);
    }

    private void stopForegroundService() {
        // Foreground and its notification are dropped before stopping; onDestroy then closes the
        // link.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);

        stopSelf();
    }

    @Override
    public FirmwareImage openFile(FileInfo fileInfo) {
        // Hands out the session's firmware only when it matches the requested file's kind;
        // otherwise null.
        if (fileInfo != null && appState.firmware != null && appState.firmware.isSameKind(fileInfo)) {
            return appState.firmware;
        }
        return null;
    }

    @Override
    public void onStopped() {
        // Reports the stop with second argument 0, as onDestroy does.
        appState.onProgress(7, 0, -1);
    }

    @Override
    public void onStateChanged(int i) {
        // The new state goes in the third argument with second argument 103, the same as
        // onConnected.
        appState.onProgress(7, 103, i);
    }

    @Override
    public void onProgress(int progress, int code) {
        appState.onProgress(7, 103, -1);
        // Only code 200 posts a success with the progress; 404 and 999 post a status message;
        // other codes only refresh progress.
        if (code != 200) {
            if (code == 404 || code == 999) {
                handler.post(new StatusMessagePoster(this));
            }
        } else {
            handler.post(new FirmwareUploadSuccess(this, progress));
        }
    }

    @Override
    public void onInfo(int level, String tag, String message) {
        StringBuilder builder = new StringBuilder();
        builder.append(tag);
        builder.append(" ");
        
        final String text;
        // A null message gives the tag plus a trailing space, as onDestroy's SVCSTOP line does.
        if (message == null) {
            text = "";
        } else {
            text = message;
        }
        
        String line = builder.append(text).toString();
        // Only when quiet is set does the line also go to the app event log and the session log;
        // logcat always gets it.
        if (appState.quiet) {
            TalleRoApplication.logEvent(level, line);
            appState.appendLog(line);
        }

        Log.println(level, TAG, line);
    }

    @Override
    public void onPacket(Packet packet) {
        long time = System.currentTimeMillis();
        // Every packet's raw text is logged first at level 3 with tag DA.
        onInfo(3, "DA", packet.raw);
        if (packet.type == 0 || packet.type == 1) {
            int id = packet.status;
            DeviceState deviceState = deviceStates.get(id);
            // A packet equal to the last stored one for the same status id is a repeat and ends
            // here without sound.
            if (deviceState == null || deviceState.packet.compareTo(packet) != 0) {
                // The prefixed packet is parsed with the current time; nothing is stored unless
                // the session accepts the resulting message.
                ParsedReport parsedReport = ParsedReport.parse(System.currentTimeMillis(), packet.prefixedWith("X6"), 1);
                boolean created = false;
                if (parsedReport != null) {
                    StatusMessage message = StatusMessage.create(parsedReport.timestamp, parsedReport.getSerialText(), parsedReport.sentence, parsedReport, 2);
                    if (message != null && appState.handleMessage(message)) {
                        if (deviceState == null) {
                            deviceState = new DeviceState();
                            deviceStates.put(id, deviceState);
                        }
                        boolean motionDetected = false;
                        // Stop detection runs only for the id equal to standingAlertDevice while
                        // standingAlertTime is positive; the tracker is created on first use.
                        if (appState.standingAlertTime > 0 && appState.standingAlertDevice == id) {
                            if (deviceState.tracker == null) {
                                deviceState.tracker = new StopDetector();
                            }
                            motionDetected = deviceState.tracker.update(parsedReport, appState.standingAlertTime);
                        }
                        // A valid revision triggers a refresh at most once every 30 minutes
                        // (1800000 ms), a timer shared with the type 250 branch.
                        if (time > nextRefreshTime && ChannelInfo.isValidChannel(parsedReport.getRevision())) {
                            nextRefreshTime = time + 1800000;
                            scheduleRefresh();
                        }
                        deviceState.packet = packet;
                        deviceState.report = parsedReport;
                        recordPacket(parsedReport);
                        if (id == selectedDeviceId) {
                            appState.dirty = true;
                        }
                        // A stand alert is posted only when stop detection fired, needsUpdate is
                        // false and a place name is found for the id.
                        if (motionDetected && !appState.needsUpdate) {
                            String placeName = TalleRoApplication.resolvePlaceName(String.valueOf(id));
                            if (placeName != null) {
                                handler.post(new StandAlertNotifier(this, placeName));
                            }
                        }
                        created = true;
                    }
                }
                // With needsUpdate false no tone plays; otherwise the selected device gets an ack
                // tone and any other falls through to the generic beep.
                if (!appState.needsUpdate) {
                    return;
                }
                if (id == selectedDeviceId && created) {
                    postStatusThrottled(ToneGenerator.TONE_PROP_ACK, 500, null);
                    return;
                }
            } else {
                return;
            }
        } else if (packet.type == 204) {
            // Type 204 only beeps, and only when needsUpdate is set.
            if (!appState.needsUpdate) {
                return;
            }
        } else if (packet.type == 250) {
            ChannelInfo fromPacket = ChannelInfo.fromPacket(packet);
            if (fromPacket == null) {
                return;
            }
            // The default-channel notice fires only for the first channel info on this connection,
            // since info is set just after.
            if (connection.info == null && fromPacket.isDefault()) {
                handler.post(new DefaultChannelNotifier(this));
            }
            if (fromPacket.isRegionValid() && time > nextRefreshTime) {
                nextRefreshTime = time + 1800000;
                scheduleRefresh();
            }
            appState.channelInfo = fromPacket;
            connection.info = fromPacket;
            return;
        } else {
            return;
        }
        // Reached with needsUpdate set by type 204 and by type 0 or 1 packets that are not an
        // accepted report for the selected device; throttled like all feedback.
        postStatusThrottled(ToneGenerator.TONE_PROP_BEEP, 500, null);
    }

    @Override
    public void onConnecting() {
        // Flushes pending logs while connecting, if the 27 s upload gap allows.
        recordPacket(null);
        appState.onProgress(7, 101, -1);
    }

    @Override
    public void onStatus(int status) {
        // Status 133 alone posts a Bluetooth enable request; other values are ignored.
        if (status == 133) {
            handler.post(new BluetoothEnableRequest(this));
        }
    }

    @Override
    public void onAdapterOff() {
        // The adapter-off notice repeats at most every two minutes, while progress is reported on
        // every call.
        if (nextPollTime < System.currentTimeMillis()) {
            nextPollTime = System.currentTimeMillis() + 120000;
            handler.post(new BluetoothDisabledNotifier(this));
        }
        appState.onProgress(7, -1, -1);
    }

    @Override
    public void onConnected() {
        // The license start runs only for non-BLE devices, as set in startConnection.
        if (!useBle) {
            TalleRoApplication.startLicense();
        }
        appState.onProgress(7, 103, -1);
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onCreate() {
        // These must exist before any command, since onStartCommand and the link callbacks use
        // appState and handler.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        appState = TalleRoApplication.getSession();
        handler = new Handler();
    }

    public void onDestroy() {
        // Teardown order: log, refresh license, close the link, report progress 0, then drop the
        // notification.
        onInfo(3, "SVCSTOP", null);
        TalleRoApplication.refreshLicense();
        closeConnection();
        appState.onProgress(7, 0, -1);
        notificationManager.cancel(notificationId);
        Toast.makeText(this, R.string.vhfbt_service_stopped, Toast.LENGTH_SHORT).show();
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        int command = getCommand(intent);
        // 64 toggles: with a connection it stops as 32, without one it starts as 16.
        if (command == 64) {
            command = connection != null ? 32 : 16;
        } else if (command == 128) {
            // 128 pushes the stored firmware over a live link and then does nothing more (command
            // 0); without a link or firmware it falls back to a start using this intent.
            FirmwareImage stream = appState.firmware;
            if (connection != null && stream != null) {
                connection.onFile(stream);
                command = 0;
            } else {
                command = 16;
            }
        }
        if (command == 16) {
            onInfo(3, "SVCSTART", null);
            if (startConnection(intent)) {
                Toast.makeText(this, connection.isSecure() ? R.string.vhfbt_service_started_ble : R.string.vhfbt_service_started,
                        Toast.LENGTH_SHORT).show();
                showForegroundNotification();
            }
        } else if (command == 32) {
            stopForegroundService();
        } else if (command == 256) {
            if (connection != null) {
                // Unparsable params are dropped, and commands are forwarded only while connected.
                ReceiverCommand message = ReceiverCommand.parse(getCommandParams(intent));
                if (message != null) {
                    connection.onMessage(message);
                }
            }
        } else if (command == 512 && connection != null) {
            // 512 resends the selected device id, recomputed from the current contact.
            connection.send(resolveSelectedDevice());
        }
        // Not sticky, so the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }
}
