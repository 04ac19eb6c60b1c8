/*
 * Failure task for the details query. It reports a count of -1 through message 106, so the
 * manager's expected count can never be met.
 */
package app.billing;

import android.os.Message;

class SkuDetailsErrorTask implements Runnable {
    final BillingEngine.SkuDetailsListener listener;

    SkuDetailsErrorTask(BillingEngine.SkuDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Message message = listener.engine.handler.obtainMessage(106, -1, 0);
        listener.engine.handler.sendMessage(message);
    }
}
