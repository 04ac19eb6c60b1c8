/*
 * Retry step that, when run, queues message 105 on the manager's handler, so the manager runs its
 * acknowledge step again for this product.
 */
package app.billing;

class AcknowledgeRequestTask implements Runnable {
    final BillingManager manager;
    final String productId;

    AcknowledgeRequestTask(BillingManager manager, String productId) {
        this.manager = manager;
        this.productId = productId;
    }

    @Override
    public void run() {
        manager.handler.sendMessage(manager.handler.obtainMessage(105, productId));
    }
}
