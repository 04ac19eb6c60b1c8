package app.billing;

class BillingRetryTask implements Runnable {

    final PurchaseFlowTask service;
    final com.android.billingclient.api.BillingResult result;

    BillingRetryTask(PurchaseFlowTask service, com.android.billingclient.api.BillingResult result) {
        this.service = service;
        this.result = result;
    }

    @Override
    public void run() {
        // Only result code 7 posts message 113, with arg1 4 and sku.getSku() as obj. Any other code
        // does nothing.
        if (this.result.getResponseCode() == 7) {
            service.engine.handler.sendMessage(service.engine.handler.obtainMessage(113, 4, 0, service.sku.getSku()));
        }
    }
}
