/*
 * Runnable that gives one-shot feedback from the service: a tone and a vibration that last the
 * same time, plus an optional short toast.
 */
package com.tallero.main.vhfbt;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;

/**
 * Feedback for a received report: the tone for time ms, a vibration of the same length and, when
 * text is given, a toast.
 */
class ToneVibrateToast implements Runnable {
    final VHFBTService service;
    final int tone;
    final int time;
    final String text;

    ToneVibrateToast(VHFBTService service, int tone, int time, String text) {
        this.service = service;
        this.tone = tone;
        this.time = time;
        this.text = text;
    }

    public void run() {
        service.toneGenerator.startTone(tone, time);
        Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
        // getSystemService can return null where no vibrator service exists; then only the
        // vibration is skipped.
        if (vibrator != null) {
            vibrator.vibrate(time);
        }
        // A null text gives tone and vibration only.
        if (text != null) {
            Toast.makeText(service, text, Toast.LENGTH_SHORT).show();
        }
    }
}
