/*
 * Success task for the details query: sends the count as 106, then one 107 per SkuDetails, all on
 * the engine handler.
 */
package app.billing;

import android.os.Message;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

class SkuDetailsResultTask implements Runnable {
    final BillingEngine.SkuDetailsListener listener;
    final List skuDetails;

    SkuDetailsResultTask(BillingEngine.SkuDetailsListener listener, List skus) {
        this.listener = listener;
        this.skuDetails = skus;
    }

    @Override
    public void run() {
        Message message;
        // A null list is reported as -1, the same as a query failure.
        if (skuDetails == null) {
            message = listener.engine.handler.obtainMessage(106, -1, 0);
            listener.engine.handler.sendMessage(message);
        } else {
            int skuCount = skuDetails.size();
            // The count is queued before any detail so the manager knows the target size when the
            // details arrive. Handler messages keep their order, so with three details, the third
            // 107 completes the map.
            message = listener.engine.handler.obtainMessage(106, skuCount, 0);
            listener.engine.handler.sendMessage(message);

            for (SkuDetails skuDetails : (List<SkuDetails>)skuDetails) {
                message = listener.engine.handler.obtainMessage(107, skuDetails);
                listener.engine.handler.sendMessage(message);
            }
        }
    }
}
