package com.tallero.main;

import android.os.Handler;
import android.os.Message;
import app.util.DataUtils;

class AccountInfoHandler extends Handler {

    final AccountInfoActivity activity;

    AccountInfoHandler(AccountInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // A positive what is the remaining wait in ms and only updates the dialog text. Zero or less
        // means the fetch ended.
        if (msg.what > 0) {
            activity.progressDialog.setMessage(DataUtils.formatDuration(msg.what, ""));
        } else {
            // Success is judged by the session holding an "ai" property, not by msg.what.
            if (TalleRoApplication.getSession().hasProperty("ai")) {
                IconListAdapter adapter = (IconListAdapter) activity.listView.getAdapter();
                adapter.setRowProvider(new AccountInfoRowProvider(activity.getResources(), activity.user));

                adapter.notifyDataSetChanged();
                activity.showDialog(R.string.accountinfo_dialog_ok);
            } else {
                activity.showDialog(R.string.accountinfo_dialog_errorgettingaccountinfo);
            }
        }
    }
}
