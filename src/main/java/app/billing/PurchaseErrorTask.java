/*
 * Failure task for purchase updates. Response 4 is reported as status 5 and response 1 as status
 * 6, through message 113 on the engine handler. Both carry the product of the running purchase
 * flow.
 */
package app.billing;

import android.os.Handler;
import android.os.Message;

import com.android.billingclient.api.BillingResult;

class PurchaseErrorTask implements Runnable {
    final BillingEngine.PurchaseUpdateHandler listener;
    final BillingResult result;

    PurchaseErrorTask(BillingEngine.PurchaseUpdateHandler listener, BillingResult result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void run() {
        int responseCode = result.getResponseCode();
        if (responseCode == 4) {
            Handler handler = listener.engine.handler;
            Message message = handler.obtainMessage(113, 5, 0, listener.pendingSku);
            listener.engine.handler.sendMessage(message);
        } else if (responseCode == 1) {
            Handler handler = listener.engine.handler;
            Message message = handler.obtainMessage(113, 6, 0, listener.pendingSku);
            listener.engine.handler.sendMessage(message);
        }

        // Cleared for every failure code, including codes that send nothing, so a later error is
        // not tied to this product.
        listener.pendingSku = null;
    }
}
