/*
 * Ends a DeviceEdit2Activity background job: it clears the worker reference, shows a dialog chosen
 * by the result code, and then reloads the screen from the session.
 */
package com.tallero.main;

import android.os.Handler;
import android.os.Message;

class DeviceEdit2Handler extends Handler {

    final DeviceEdit2Activity activity;

    DeviceEdit2Handler(DeviceEdit2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.worker = null;
        switch (msg.what) {
            case 0:
            case 1:
                activity.showDialog(R.string.deviceedit2_error_notadmin);
                break;
            case 2:
            // Codes 2 and 9 show nothing, 0 and 1 show not-admin, -9 and -8 show fetch failure,
            // and all others show not-found.
            case 9:
                break;
            case -9:
            case -8:
                activity.showDialog(R.string.devicesearch_error_failedtofetch);
                break;
            default:
                activity.showDialog(R.string.devicesearch_error_notfound);
                break;
        }
        // Runs after every code, including those that also open a dialog.
        activity.loadFromSession();

    }
}
