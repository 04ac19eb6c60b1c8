/*
 * Runnable for the scan screen that invalidates the options menu, which makes the activity prepare
 * the menu again.
 */
package com.tallero.main.vhfbt;

/**
 * A scan started (0), stopped (1) or ended (2): the menu is rebuilt so Scan and Stop follow it.
 */
class ScanStateTask implements Runnable {
    final VHFBTDeviceScanActivity activity;
    final int code;

    ScanStateTask(VHFBTDeviceScanActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    public void run() {
        activity.supportInvalidateOptionsMenu();
    }
}
