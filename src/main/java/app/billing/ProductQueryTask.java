/*
 * Asks the session's Google Play Billing client for in-app SKU details of the given SKUs and sends
 * the reply to the session's skuDetailsListener.
 */
package app.billing;

import com.android.billingclient.api.SkuDetailsParams;

import java.util.List;

class ProductQueryTask implements Runnable {

    final BillingEngine session;
    final List skus;

    ProductQueryTask(BillingEngine session, List skus) {
        this.session = session;
        this.skus = skus;
    }

    @Override
    public void run() {
        SkuDetailsParams.Builder params =  SkuDetailsParams.newBuilder();
        params.setType("inapp");
        params.setSkusList(skus);
        session.client.querySkuDetailsAsync(params.build(), session.skuDetailsListener);
    }
}
