/*
 * Runnable for the receiver service that shows the battery level as a long toast: the session's
 * ChannelInfo builds a row labelled with the battery title, and the toast shows the row's title
 * and description joined by a colon.
 */
package com.tallero.main.vhfbt;

import android.widget.Toast;

import app.license.ChannelInfo;
import app.util.ListItemInfo;

import com.tallero.main.R;
import com.tallero.main.TalleRoApplication;

/**
 * Shows the receiver battery level from the session's channel info, as the device info row does.
 * Nothing is shown before a channel packet has arrived.
 */
class BatteryAlertToaster implements Runnable {
    final VHFBTService service;

    BatteryAlertToaster(VHFBTService service) {
        this.service = service;
    }

    public void run() {
        ChannelInfo info = TalleRoApplication.getSession().channelInfo;
        if (info != null) {
            ListItemInfo row = info.buildTextMessage(service.getString(R.string.deviceinfo_list_vhfbtreceiverbattery_title));
            Toast.makeText(service, row.title + ": " + row.description, Toast.LENGTH_LONG).show();
        }
    }
}
