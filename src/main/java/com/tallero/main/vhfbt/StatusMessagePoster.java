/*
 * Runnable that shows a long toast with the generic failure string, formatted with the number 999,
 * using the service as context.
 */
package com.tallero.main.vhfbt;

import android.widget.Toast;

import com.tallero.main.R;

/**
 * Reports a failed firmware transfer (no image or a rejected frame) with the generic failure text.
 */
class StatusMessagePoster implements Runnable {
    final VHFBTService service;

    StatusMessagePoster(VHFBTService service) {
        this.service = service;
    }

    public void run() {
        Toast.makeText(service, service.getString(R.string.operation_failed_generic, 999), Toast.LENGTH_LONG).show();
    }
}
