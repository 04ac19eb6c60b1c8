/*
 * Dialog click callback for the account info screen; its onClick takes no action, so a click
 * changes no activity state.
 */
package com.tallero.main;

import android.content.DialogInterface;

class AccountInfoCancelListener implements DialogInterface.OnClickListener {

    final AccountInfoActivity activity;

    AccountInfoCancelListener(AccountInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
