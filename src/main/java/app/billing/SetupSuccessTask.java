/*
 * Success task for setup. It marks the engine connected, clears the other two flags and reports
 * status 2 through message 108, which lets the manager run its waiting step.
 */
package app.billing;

class SetupSuccessTask implements Runnable {
    final BillingEngine.SetupListener setupListener;

    SetupSuccessTask(BillingEngine.SetupListener setupListener) {
        this.setupListener = setupListener;
    }

    @Override
    public void run() {
        setupListener.engine.connected = true;
        setupListener.engine.connecting = false;
        setupListener.engine.unrecoverable = false;
        setupListener.engine.handler.sendMessage(setupListener.engine.handler.obtainMessage(108, 2, 0));

    }
}
