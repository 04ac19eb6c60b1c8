/*
 * Queries owned in-app purchases and feeds the result into the purchase update handler. Query
 * results therefore share handleResult and PurchaseUpdateTask with purchase updates.
 */
package app.billing;

import com.android.billingclient.api.Purchase;

class InAppQueryTask implements Runnable {
    final BillingEngine engine;

    InAppQueryTask(BillingEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        Purchase.PurchasesResult builder = engine.client.queryPurchases("inapp");
        engine.purchaseUpdateListener.onPurchasesUpdated(builder.getBillingResult(), builder.getPurchasesList());
    }
}
