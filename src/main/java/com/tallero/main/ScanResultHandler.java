/*
 * Turns device search results, delivered as message codes on the Handler's thread, into actions on
 * the search activity. Codes 0, 1, 2 and 9 return the device id and password to the caller and
 * close the activity. Code -2 first reveals the password section, then reports a wrong password on
 * later attempts. All other codes show an error text.
 */
package com.tallero.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class ScanResultHandler extends Handler {
    final DeviceSearchActivity activity;

    ScanResultHandler(DeviceSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        int errorText = 0;
        int text;
        DeviceSearchActivity target;
        switch(message.what) {
        // -9 and 23487 both show the fetch failure text.
        case -9:
            target = this.activity;
            text = R.string.devicesearch_error_failedtofetch;
            target.showError(text);
            return;
        case -2:
            if(!this.activity.isPasswordSectionVisible()) {
                this.activity.showStatus("");
                this.activity.setPasswordVisible(true);
            } else {
                target = this.activity;
                text = R.string.devicesearch_error_incorrectpassword;
                target.showError(text);
            }

            return;
        // -1 and any code not listed reach the not-found error shown after the switch.
        case -1:
        default:
            errorText = R.string.devicesearch_error_notfound;
            break;
        case 0:
        case 1:
        case 2:
        case 9:
            Intent intent = new Intent();
            intent.putExtra("deviceid", this.activity.deviceId);
            intent.putExtra("usedpassword", this.activity.password);
            this.activity.setResult(Activity.RESULT_OK, intent);
            this.activity.finish();
            return;
        case 23487:
            target = this.activity;
            text = R.string.devicesearch_error_failedtofetch;
            target.showError(text);
            return;
        }

        this.activity.showError(errorText);
    }
}
