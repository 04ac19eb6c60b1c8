/*
 * Failure task for setup that reuses the disconnect callback: it resets all flags and reports
 * status 0, so the manager retries.
 */
package app.billing;

class SetupFailureTask implements Runnable {
    final BillingEngine.SetupListener setupListener;

    SetupFailureTask(BillingEngine.SetupListener setupListener) {
        this.setupListener = setupListener;
    }

    @Override
    public void run() {
        setupListener.onBillingServiceDisconnected();
    }
}
