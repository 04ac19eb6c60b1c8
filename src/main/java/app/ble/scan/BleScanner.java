package app.ble.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import app.bluetooth.discovery.DiscoveryListener;
import app.bluetooth.discovery.DiscoveryStrategy;

import java.util.ArrayList;

@TargetApi(21)
public class BleScanner extends DiscoveryStrategy {
    private final ScanCallback callback = new ScanResultCallback(this);
    private final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
    private final Runnable stopTask = new StopScanTask(this);

    public BleScanner(Context context, Handler handler, DiscoveryListener listener, boolean includeBonded) {
        super(2, ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(), handler, listener, includeBonded);
    }

    /**
     * Only the first call after start() stops the scan and reports resultCode. The timeout task and stop()
     * may both arrive, and the second finds scanning false and returns.
     */
    final void finishScan(int resultCode) {
        if(!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(stopTask);
        scanner.stopScan(callback);
        listener.onScanStatus(scanType, resultCode);
    }

    @Override
    public void start() {
        if(scanning) {
            return;
        }
        scanning = true;
        // Posted before scanning starts; finishScan takes it back, so it only ends this scan.
        handler.postDelayed(stopTask, 10000);
        // Report delay 0 delivers each result at once.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0L).build();
        // An empty filter list reports every advertising device.
        ArrayList<ScanFilter> filters = new ArrayList<>();
        scanner.startScan(filters, settings, callback);
        // Code 0 on this channel marks the scan start; stop() reports 1 and the timeout reports 2.
        listener.onScanStatus(scanType, 0);
    }

    @Override
    public void stop() {
        finishScan(1);
    }
}
