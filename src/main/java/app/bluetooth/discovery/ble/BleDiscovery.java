/*
 * Runs a legacy LE scan that lasts at most ten seconds. start posts StopScanTask to the handler,
 * starts the adapter scan and reports status 0. LeScanner forwards each result to the listener.
 * finishScan ends the scan either from stop, with code 1, or from the timer, with code 2.
 */
package app.bluetooth.discovery.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import app.bluetooth.discovery.DiscoveryListener;
import app.bluetooth.discovery.DiscoveryStrategy;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleDiscovery extends DiscoveryStrategy {

    private final BluetoothAdapter.LeScanCallback scanCallback = new LeScanner(this);
    private final Runnable stopTask = new StopScanTask(this);

    public BleDiscovery(Context ctx, Handler handler, DiscoveryListener listener, boolean showBonded) {
        super(1, ((BluetoothManager)ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(), handler, listener, showBonded);
    }

    final void finishScan(int resultCode) {
        // This guard makes finishScan act once per scan, so a timeout after a manual stop, or a
        // second stop, does nothing.
        if (!scanning)
            return;
        scanning = false;
        // Removing the pending timer stops a stale timeout from ending a later scan early.
        handler.removeCallbacks(stopTask);
        adapter.stopLeScan(scanCallback);
        listener.onScanStatus(scanType, resultCode);
    }

    @Override
    public void start() {
        if (scanning)
            return;
        scanning = true;
        long SCAN_PERIOD = 10000;
        handler.postDelayed(stopTask, SCAN_PERIOD);
        adapter.startLeScan(scanCallback);
        listener.onScanStatus(scanType, 0);
    }

    @Override
    public void stop() {
        finishScan(1);
    }
}
