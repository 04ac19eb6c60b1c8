/*
 * Base class for the device scanners, which share an adapter, a handler, a listener and a scanning
 * flag. The create method picks one scanner for the requested type and the Android version.
 * Subclasses set scanning in start and clear it when they finish. They report status through
 * onScanStatus: 0 on start, 1 when stop is called, and 2 when the BLE scan times out.
 */
package app.bluetooth.discovery;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import app.bluetooth.discovery.ble.BleDiscovery;
import app.bluetooth.discovery.classic.ClassicDiscovery;
import app.ble.scan.BleScanner;

abstract public class DiscoveryStrategy {
    protected final int scanType;
    protected final BluetoothAdapter adapter;
    protected final Handler handler;
    public boolean includeBonded = true;
    public final DiscoveryListener listener;
    /**
     * Set and cleared by the subclasses. It is volatile so that reads made from timer or callback
     * threads see the latest value.
     */
    public volatile boolean scanning;

    public DiscoveryStrategy(int type, BluetoothAdapter adapter, Handler handler, DiscoveryListener listener, boolean showBonded) {
        this.scanType = type;
        this.adapter = adapter;
        this.handler = handler;
        this.listener = listener;
        this.includeBonded = showBonded;
    }

    private static boolean supportsBle(Context ctx) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static DiscoveryStrategy create(Context ctx, Handler handler, DiscoveryListener listener, int type, boolean showBonded) {
        // A BLE request on a device without LE support falls back to classic discovery if classic
        // Bluetooth exists. Null means neither kind is available.
        if (isBleType(type) && supportsBle(ctx)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return new BleScanner(ctx, handler, listener, showBonded);
            else
                return new BleDiscovery(ctx, handler, listener, showBonded);
        } else if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
            return new ClassicDiscovery(ctx, handler, listener, showBonded);

        return null;
    }

    public static boolean isBleType(int type) {
        // Only type 2 selects BLE. The subclasses report their own scanType in onScanStatus, 1 for
        // BleDiscovery and 0 for ClassicDiscovery, not this value.
        return type == 2;
    }

    /**
     * The null check covers getDefaultAdapter returning null on hardware without Bluetooth.
     */
    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    abstract public void start();

    abstract public void stop();

}
