/*
 * Engine task that asks the billing client to consume the purchase, passing the value
 * PendingPurchases holds for the product as the purchase token. ConsumeListener forwards the reply
 * to the engine as message 111.
 */
package app.billing;

import com.android.billingclient.api.ConsumeParams;

class AcknowledgeTask implements Runnable {
    final String productId;
    final BillingEngine engine;

    AcknowledgeTask(BillingEngine engine, String productId) {
        this.engine = engine;
        this.productId = productId;
    }

    @Override
    public void run() {
        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        builder.setPurchaseToken(engine.purchaseCache.getData(productId));
        engine.client.consumeAsync(builder.build(), engine.new ConsumeListener(productId));
    }
}
