/*
 * Dialog click callback for the account number change screen; its onClick takes no action and
 * changes no activity state.
 */
package com.tallero.main;

import android.content.DialogInterface;

class AccountNumberChangeCancelListener implements DialogInterface.OnClickListener {

    final AccountNumberChangeActivity activity;

    AccountNumberChangeCancelListener(AccountNumberChangeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
