/*
 * Success task for purchase updates. It stores each purchase in the engine cache and reports it as
 * message 114. For an empty or null list, it reports every cached product again.
 */
package app.billing;

import android.os.Message;

import com.android.billingclient.api.Purchase;

import java.util.List;

class PurchaseUpdateTask implements Runnable {
    final BillingEngine.PurchaseUpdateHandler listener;
    final List purchases;

    PurchaseUpdateTask(BillingEngine.PurchaseUpdateHandler listener, List purchases) {
        this.listener = listener;
        this.purchases = purchases;
    }

    @Override
    public void run() {
        listener.logPurchases(purchases);
        if (purchases != null && purchases.size() != 0) {
            Message message;
            for (Purchase purchase : (List<Purchase>)purchases) {
                listener.engine.purchaseCache.add(purchase);
                // The state is sent as arg1 of 114, and the engine treats arg1 1 as acknowledged.
                // An acknowledged purchase is marked consumed and sent as 1, which the manager
                // follows with consuming. An unacknowledged one is sent as 2 and reported as owned
                // only.
                int state = 2;
                if (purchase.isAcknowledged()) {
                    // Only the first product id of a purchase is used for both the cache mark and
                    // the message.
                    listener.engine.purchaseCache.markConsumed(purchase.getSkus().get(0));
                    state = 1;
                }

                message = listener.engine.handler.obtainMessage(114, state, 0, purchase.getSkus().get(0));
                listener.engine.handler.sendMessage(message);
            }
        } else {
            // With nothing new to report, the cached state is replayed; isConsumed picks 1 or 2
            // the same way as above.
            for (String productId : listener.engine.purchaseCache.keys()) {
                int state = 2;
                if (listener.engine.purchaseCache.isConsumed(productId)) {
                    state = 1;
                }

                Message message =
                        listener.engine.handler.obtainMessage(114, state, 0, productId);
                listener.engine.handler.sendMessage(message);
            }
        }
    }
}
