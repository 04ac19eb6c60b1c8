/*
 * Starts a new account info fetch by calling the activity's refresh when the dialog button it
 * serves is clicked.
 */
package com.tallero.main;

import android.content.DialogInterface;

class AccountInfoRefreshListener implements DialogInterface.OnClickListener {

    final AccountInfoActivity activity;

    AccountInfoRefreshListener(AccountInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.refresh();
    }
}
