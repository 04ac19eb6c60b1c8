/*
 * Drives the drawing list's progress dialog. A positive what is shown as a duration text, while
 * zero or less closes the dialog, rebuilds the rows from the session's transfer items, refreshes
 * the list and shows dialog 101.
 */
package com.tallero.main;

import android.os.Handler;
import android.os.Message;
import app.util.DataUtils;

class DrawingListHandler extends Handler {

    final DrawingListActivity activity;

    DrawingListHandler(DrawingListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what > 0) {
            activity.progressDialog.setMessage(DataUtils.formatDuration(msg.what, ""));
        } else {
            activity.progressDialog.dismiss();
            IconListAdapter adapter = (IconListAdapter) activity.listView.getAdapter();
            adapter.setRowProvider(
new OptionRowAdapter(TalleRoApplication.getSession().transfers.items, activity.getResources().getStringArray(R.array.drawings_accessleveldescs), activity.getResources().getString(R.string.drawings_accessleveldesc)));
            // Needed so the list redraws with the new row provider; without it the old rows stay
            // on screen.
            adapter.notifyDataSetChanged();
            activity.showDialog(101);
        }
    }
}
