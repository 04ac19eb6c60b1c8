/*
 * Engine task that sends an acknowledge request for the product, using the token cached in
 * PendingPurchases. PurchaseAckListener forwards the reply as message 112, and postConsumeStatus
 * turns it into a status.
 */
package app.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;

class ConsumeTask implements Runnable {
    final String productId;
    final BillingEngine engine;

    ConsumeTask(BillingEngine engine, String productId) {
        this.engine = engine;
        this.productId = productId;
    }

    @Override
    public void run() {
        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        builder.setPurchaseToken(engine.purchaseCache.getData(productId));
        engine.client.acknowledgePurchase(builder.build(), engine.new PurchaseAckListener(productId));
    }
}
