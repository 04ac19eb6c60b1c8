/*
 * Scan timeout posted by BleScanner.start(); it ends the scan with code 2.
 */
package app.ble.scan;

class StopScanTask implements Runnable {
    StopScanTask(BleScanner scanner) {
        owner = scanner;
    }

    @Override
    public void run() {
        owner.finishScan(2);
    }

    final BleScanner owner;
}
