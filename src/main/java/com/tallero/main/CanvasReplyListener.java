package com.tallero.main;

import android.content.DialogInterface;
import android.content.Intent;

class CanvasReplyListener implements DialogInterface.OnClickListener {
    final CanvasActivity activity;

    CanvasReplyListener(CanvasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Drops the shown message from the session's queue first. ChatActivity then receives the
        // literal "reply" as its phone extra.
        TalleRoApplication.getSession().dispatchNext();
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("phone", "reply");
        activity.startActivity(intent);
        return;
    }
}
