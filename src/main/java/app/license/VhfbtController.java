/*
 * Tracks whether the background service should run and which device it serves, persisting both in
 * the "VHFBT" preferences. serviceState -1 blocks every start method until init sets it to 0;
 * start methods launch an intent and set it to 1, and stopService sets it back to 0. lastState
 * holds the last value written, so save(false) writes only when the state has changed and resume
 * can restart a service that was running when last saved.
 */
package app.license;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.tallero.main.vhfbt.VHFBTService;

public class VhfbtController {
    final public Context context;
    private SavedDevice record;
    private int serviceState;
    private int lastState;

    private VhfbtController(Context context,
                            SavedDevice record,
                            int serviceState)
    {
        this.context = context;
        this.record = record;
        this.serviceState = serviceState;
        this.lastState = serviceState;
    }

    public static VhfbtController load(Context context, boolean running) {
        int state;
        SavedDevice record = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("VHFBT", Context.MODE_PRIVATE);
            record = SavedDevice.fromPreferences(prefs);
            // With no stored state, a running caller gets 0 and others -1; any exception while
            // reading also gives -1.
            state = prefs.getInt("vhfbt_sv_st", running? 0: -1);
        } catch (Exception e) {
            state = -1;
        }
        return new VhfbtController(context, record, state);
    }

    private void launch(Intent intent) {
        // From Android O a background start must use startForegroundService, and the service must
        // then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void save(boolean force) {
        if (force || serviceState != lastState) {
            SharedPreferences prefs = context.getSharedPreferences("VHFBT", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            SavedDevice.save(editor, record);
            editor.putInt("vhfbt_sv_st", serviceState);
            // Updating lastState here is what lets later save(false) calls skip unchanged states.
            lastState = serviceState;
            editor.commit();
        }
    }

    private static boolean isBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private boolean hasNoRecord() {
        // A record of type 0 or state 0 counts as no record.
        return record == null || record.type == 0 || record.state == 0;
    }

    // Operating methods
    public int resolveState(boolean wasRegistered, int devState) {
        // Check is service started at all
        if (serviceState == -1) return serviceState;
        // Example: devState 8 with the service not started becomes 4; with Bluetooth on,
        // wasRegistered true and no usable record the result is 1, otherwise 4. A result of 2
        // returns before the Bluetooth check.
        int res = devState;
        // Check is device connected
        if (devState == 8) {
            res = isStarted()? 2: 4;
        }
        if (res == 2)
            return res;
        if (!isBluetoothOn()) return 0;
        return wasRegistered && hasNoRecord()? 1: 4;
    }

    public void stop() {
        // stopService saves only when it launches a stop intent; the forced save after clearing
        // the record is what removes the stored device.
        stopService(true);
        record = null;
        serviceState = 0;
        save(true);
    }

    public void setRecord(SavedDevice _record) {
        // The copy is not persisted until a later save.
        record = new SavedDevice(_record);
    }

    public void startWith(String deviceInfo) {
        if (serviceState == -1) return;
        Intent intent = VHFBTService.createCommandIntent(context, 256, deviceInfo);
        if (intent != null) {
            launch(intent); // start service without update
            serviceState = 1;
        }
    }

    public void startDevice(boolean save) {
        if (serviceState == -1) return;
        Intent intent = VHFBTService.createStartIntent(context, record);
        if (intent != null) {
            launch(intent);
            serviceState = 1;
            // save(false) writes only if 1 differs from the last stored state.
            if (save) save(false);
        }
    }

    public void start() {
        if (serviceState == -1) return;
        Intent intent = VHFBTService.createConnectIntent(context);
        if (intent != null) {
            launch(intent);
            serviceState = 1;
        }
    }

    public void stopService(boolean save) {
        if (serviceState == -1 || serviceState == 0) return;
        Intent intent = VHFBTService.createStopIntent(context);
        if (intent != null) {
            launch(intent);
            serviceState = 0;
            if (save) save(false);
        }
    }

    public int getServiceState() {
        return serviceState;
    }

    public boolean isRunning() {
        return serviceState != -1;
    }

    public boolean isStarted() {
        return serviceState == 1;
    }

    public void resume() {
        // lastState starts as the loaded state, so right after load this restarts the device only
        // if state 1 was stored.
        if (lastState == 1) {
            startDevice(false);
        }
    }

    public void stopWithoutSave() {
        stopService(false);
    }

    /**
     * Writes a state changed without saving (startWith, start, stopWithoutSave).
     */
    public void flush() {
        save(false);
    }

    public void init() {
        if (serviceState == -1) {
            serviceState = 0;
            save(true);
        }
    }

    public void markConnected() {
        // Requires a record; with none set this throws NullPointerException.
        record.state = 1;
        save(true);
    }

    public void requestStatus() {
        if (serviceState != 1) return;
        Intent intent = VHFBTService.createCommandIntent(context, 512, "");

        if (intent != null) launch(intent);
    }
}
