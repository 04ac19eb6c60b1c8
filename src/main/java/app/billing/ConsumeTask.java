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
        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.c();
        // Purchase data is read from the cache, so a purchase update must already have added this
        // product.
        builder.a(engine.purchaseCache.getData(productId));
        // The listener keeps the product id so the response can be matched to the cached purchase.
        engine.client.acknowledgePurchase(builder.a(), engine.new PurchaseAckListener(productId));
    }
}
