/*
 * Engine task that opens the billing screen for one product on the given activity. It records the
 * product as pendingSku first, because the purchase outcome arrives later through
 * PurchaseUpdateHandler and its error task needs that product. The immediate launch result goes
 * through handleResult with no success task. A failure posts a BillingRetryTask built from this
 * task and the result.
 */
package app.billing;

import android.app.Activity;

import app.util.AppLog;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

class PurchaseFlowTask implements Runnable {
    final SkuDetails sku;
    final Activity activity;
    final BillingEngine engine;

    PurchaseFlowTask(BillingEngine engine, SkuDetails sku, Activity activity) {
        this.engine = engine;
        this.sku = sku;
        this.activity = activity;
    }

    @Override
    public void run() {
        engine.purchaseUpdateListener.pendingSku = sku.getSku();

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(sku);
        BillingFlowParams params = builder.build();

        BillingResult result = engine.client.launchBillingFlow(activity, params);
        // An unusable-service code marks the engine unrecoverable here instead of posting the
        // retry task.
        engine.handleResult("purchase flow result", result, null, new BillingRetryTask(this, result));

        AppLog.warning("BillingEngine", String.format(
                "launch purchase flow for sku(%s), result(%d)",
                sku.getSku(), result.getResponseCode()));
    }
}
