/*
 * Retry step that re-queues message 106 on the manager's handler, so performConsume runs again for
 * this product.
 */
package app.billing;

class ConsumeRequestTask implements Runnable {
    final BillingManager manager;
    final String productId;

    ConsumeRequestTask(BillingManager manager, String productId) {
        this.manager = manager;
        this.productId = productId;
    }

    @Override
    public void run() {
        manager.handler.sendMessage(manager.handler.obtainMessage(106, productId));
    }
}
