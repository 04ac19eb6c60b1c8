/*
 * Handles the GATT events of one BleTransport and drives its link. A connect starts service
 * discovery. Discovery starts a GattWriter and turns on notifications. Each notification or
 * successful read goes to BleTransport.handleCharacteristic. A disconnect stops the writer and
 * then either retries through owner.connect() or reports status 133. Link state is kept in
 * BleTransport's static fields.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

class GattCallbackHandler extends BluetoothGattCallback {
    GattCallbackHandler(BleTransport owner) {
        this.owner = owner;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        owner.handleCharacteristic(characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Failed reads are dropped; a successful read takes the same framing path as a
        // notification.
        if(status == BluetoothGatt.GATT_SUCCESS) {
            owner.handleCharacteristic(characteristic);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if(newState == BluetoothProfile.STATE_CONNECTED) {
            owner.log("CONN", "BLE st=" + String.valueOf(status) + ", newst=" + String.valueOf(newState));
            BleTransport.connectionState = BluetoothProfile.STATE_CONNECTED;
            owner.listener.onConnected();
            // The writer and notifications are only set up once discovery completes, in
            // onServicesDiscovered.
            gatt.discoverServices();
        } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            owner.log("DCONN", "st=" + String.valueOf(status) + ", newst=" + String.valueOf(newState));
            BleTransport.connectionState = BluetoothProfile.STATE_DISCONNECTED;

            if(owner.writer != null) {
                owner.writer.stop();
            }
            // Cleared so send() and sendToWriter do nothing until a new discovery builds a new
            // writer.
            owner.writer = null;

            // With the adapter off, the listener gets onAdapterOff and no reconnect is tried.
            if(owner.isAdapterEnabled()) {
                owner.listener.onConnecting();
                // When autoConnect is false, this makes one retry: with a GATT already open,
                // connect() calls connectedGatt.connect() and sets autoConnect true. A second drop
                // therefore gets no retry and only reports status 133 when allowReconnect holds.
                if(!BleTransport.autoConnect) {
                    owner.connect();
                } else if((status == 133) && BleTransport.autoConnect && owner.allowReconnect) {
                    owner.listener.onStatus(133);
                }
            } else {
                owner.listener.onAdapterOff();
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        boolean writeFound = false;
        boolean notifyFound = false;

        if(status == BluetoothGatt.GATT_SUCCESS) {
            for(BluetoothGattService service : gatt.getServices()) {
                for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // The write characteristic gets a GattWriter thread that cuts payloads into
                    // owner.chunkSize slices (20 by default).
                    if(characteristic.getUuid().compareTo(BleTransport.WRITE_UUID) == 0) {
                        // settings.address is the peer address, and owner.address is passed as the
                        // keep-alive's device id.
                        owner.writer = new GattWriter(owner.listener, owner.settings.address, gatt, characteristic, owner.chunkSize, owner.address);
                        owner.writer.start();
                        writeFound = true;
                    } else if(characteristic.getUuid().compareTo(BleTransport.NOTIFY_UUID) == 0) {
                        // Notifications need both the local flag and a write of the CCCD on the
                        // peer; the descriptor is taken as the characteristic's first one.
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        notifyFound = true;
                    }
                }
            }
        }
        // Logged whether or not discovery succeeded; on a failed status both flags stay false.
        owner.log("DISC", String.format("st=%s,WC=%s,NC=%s,CP=%s", status, writeFound, notifyFound, false));
    }

    final BleTransport owner;
}
