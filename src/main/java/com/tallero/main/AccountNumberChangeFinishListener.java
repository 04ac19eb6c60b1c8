/*
 * Reports success to the caller and closes the account number change screen on click; RESULT_OK is
 * set before finish so the caller receives it.
 */
package com.tallero.main;

import android.app.Activity;
import android.content.DialogInterface;

class AccountNumberChangeFinishListener implements DialogInterface.OnClickListener {

    final AccountNumberChangeActivity activity;

    AccountNumberChangeFinishListener(AccountNumberChangeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
