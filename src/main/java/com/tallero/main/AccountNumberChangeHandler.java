/*
 * Turns message codes posted to the account number change screen into feedback: 1 clears the
 * status and shows the success dialog, 23487 shows the timeout status.
 */
package com.tallero.main;

import android.os.Handler;
import android.os.Message;

class AccountNumberChangeHandler extends Handler {

    final AccountNumberChangeActivity activity;

    AccountNumberChangeHandler(AccountNumberChangeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                activity.showStatus("");
                activity.showDialog(R.string.accountnumberchange_dialog_successful);
                break;
            case 23487:
                activity.showStatusResource(R.string.operation_failed_timeout);
                break;
            default:
                // Any other code is inserted into the generic failure text, so what 5 shows that
                // text with 5 filled in.
                activity.showStatus(activity.getResources().getString(R.string.operation_failed_generic, msg.what));
                break;
        }
    }
}
