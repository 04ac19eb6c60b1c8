/*
 * Runnable that shows a short toast with the session text for code 11500, filled in with value;
 * the service only supplies the toast's context.
 */
package com.tallero.main.vhfbt;

import android.widget.Toast;

import com.tallero.main.TalleRoApplication;

/**
 * Reports firmware progress code 200 with message 11500; value is the transfer progress.
 */
class FirmwareUploadSuccess implements Runnable {
    final VHFBTService service;
    final int value;

    FirmwareUploadSuccess(VHFBTService service, int value) {
        this.service = service;
        this.value = value;
    }

    public void run() {
        Toast.makeText(service, TalleRoApplication.getSession().getText(11500, value), Toast.LENGTH_SHORT).show();
    }
}
