/*
 * Runs a "PLUS" thread that, while a wait is set, checks once a minute whether the plus-tracking
 * deadline has passed and, if so, calls for a location update and sets a new interval. extendWait
 * starts or keeps up the polling, and cancelWait stops it. Both take the same monitor that the
 * loop waits on.
 */
package app.billing;

import app.gps.NetworkChecker;
import app.track.TrackBase;
import com.tallero.main.TalleRoApplication;
import com.tallero.main.MessageTextProvider;

public class PlusPoller implements Runnable {
    /**
     * A value of 0 makes wait(0) block until the next notify, which stops polling.
     */
    private volatile int waitMillis = 0;
    private boolean stopped = false;
    private final MessageTextProvider settings;
    private final NetworkChecker network;

    public PlusPoller(MessageTextProvider settings, NetworkChecker network) {
        this.settings = settings;
        this.network = network;
    }

    private void checkPlus() {
        long now = System.currentTimeMillis();
        // The deadline is compared with the current time. With no current track, the next check is
        // set one day ahead (86400000 ms).
        if (this.settings.plusTracking > 0 && now > this.settings.deadline) {
            TrackBase track = this.settings.getCurrentList();
            if (track != null) {
                TalleRoApplication.locate(1, 10, 6, null);
                this.settings.setInterval(track.expiryTime(1));
            } else {
                this.settings.setInterval(now + 86400000L);
            }
        }
    }

    /**
     * Wakes the thread with a zero wait, so it goes back to waiting indefinitely without checking.
     */
    public void cancelWait() {
        synchronized (this) {
            this.waitMillis = 0;
            this.notify();
        }
    }

    /**
     * The notify wakes the thread at once, so a check runs right away rather than after the old
     * wait ends.
     */
    public void extendWait() {
        synchronized (this) {
            this.waitMillis = 60000 + 1000;
            this.notify();
        }
    }

    public void start() {
        new Thread(this, "PLUS").start();
    }

    @Override
    public void run() {
        while (!stopped) {
            synchronized (this) {
                // checkPlus runs while the monitor is held, so cancelWait and extendWait block
                // until it returns. When offline, the thread retries after 10 s instead of 61 s.
                if (this.waitMillis > 0) {

                    if (this.network.isOnline()) {
                        this.checkPlus();
                        this.waitMillis = 60000 + 1000;
                    } else {
                        this.waitMillis = 10000;
                    }
                }

                try {
                    this.wait(this.waitMillis);
                } catch (InterruptedException exc) {
                }
            }
        }
    }
}
