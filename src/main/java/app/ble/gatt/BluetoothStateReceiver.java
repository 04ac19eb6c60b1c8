/*
 * Android broadcast receiver that turns Bluetooth adapter state changes into calls on its
 * BleTransport owner, reaching into the owner's fields and methods directly.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by BleTransport for BluetoothAdapter.ACTION_STATE_CHANGED. When the adapter goes off
 * the shared GATT state is cleared and the listener hears onAdapterOff. When
 * it comes back on the link is opened again, since no reconnect is tried while it is off.
 */
class BluetoothStateReceiver extends BroadcastReceiver {
    final BleTransport owner;

    BluetoothStateReceiver(BleTransport owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the state extra reads as ERROR and, like the turning-on and
        // turning-off states, matches no case and is ignored.
        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            case BluetoothAdapter.STATE_OFF:
                // State is reset before the listener is told, so the listener already sees the
                // cleared GATT state.
                owner.resetState();
                owner.listener.onAdapterOff();
                break;
            case BluetoothAdapter.STATE_ON:
                owner.connect();
                break;
        }
    }
}
