/*
 * Retry step that re-queues message 104 with the same request, so dispatchPurchase launches the
 * purchase again.
 */
package app.billing;

class PurchaseLaunchTask implements Runnable {
    final BillingManager.PurchaseRequest request;
    final BillingManager manager;

    PurchaseLaunchTask(BillingManager manager, BillingManager.PurchaseRequest request) {
        this.manager = manager;
        this.request = request;
    }

    @Override
    public void run() {
        manager.handler.sendMessage(manager.handler.obtainMessage(104, request));
    }
}
