/*
 * Runnable that posts an application notification from the service through
 * TalleRoApplication.showNotification, its title formatted with placeName and its text fixed;
 * placeName is captured when the runnable is built.
 */
package com.tallero.main.vhfbt;

import com.tallero.main.R;
import com.tallero.main.TalleRoApplication;

/**
 * Raises the stand alert notification for the watched collar, the same one a 'K' status gives.
 */
class StandAlertNotifier implements Runnable {
    final VHFBTService service;
    final String placeName;

    StandAlertNotifier(VHFBTService service, String placeName) {
        this.service = service;
        this.placeName = placeName;
    }

    public void run() {
        TalleRoApplication.showNotification(service,
                service.getString(R.string.dogpsdata_dialog_standalert, placeName),
                service.getString(R.string.dogpsdata_dialog_standalert_message));
    }
}
