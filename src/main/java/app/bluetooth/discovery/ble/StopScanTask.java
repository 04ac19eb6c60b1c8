/*
 * Timer task that ends the owner's BLE scan with status code 2.
 */
package app.bluetooth.discovery.ble;

class StopScanTask implements Runnable {
    final BleDiscovery owner;

    StopScanTask(BleDiscovery owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.finishScan(2);
    }
}
