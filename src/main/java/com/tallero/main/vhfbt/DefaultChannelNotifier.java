/*
 * Runnable that hands the session a NetResult built from the not-localized text with the values 1
 * and 512, leaving it to the session's result handling to decide what the user sees.
 */
package com.tallero.main.vhfbt;

import app.billing.NetResult;

import com.tallero.main.R;
import com.tallero.main.TalleRoApplication;

/**
 * The receiver reports the default code, so it has not been localized. The session gets a
 * critical result (flags 512), which the map answers with its "not localized" dialog 155.
 */
class DefaultChannelNotifier implements Runnable {
    final VHFBTService service;

    DefaultChannelNotifier(VHFBTService service) {
        this.service = service;
    }

    public void run() {
        TalleRoApplication.getSession().onResult(
                new NetResult(service.getString(R.string.vhfbt_canvas_notlocalizedmessage), 1, 512));
    }
}
