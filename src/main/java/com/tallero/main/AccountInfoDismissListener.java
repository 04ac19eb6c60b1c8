/*
 * Dialog click callback for the account info screen; clicking runs no code here and leaves the
 * activity's state unchanged.
 */
package com.tallero.main;

import android.content.DialogInterface;

class AccountInfoDismissListener implements DialogInterface.OnClickListener {

    final AccountInfoActivity activity;

    AccountInfoDismissListener(AccountInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
