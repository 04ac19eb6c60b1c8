/*
 * Retry step that re-queues message 101, so the manager loads product details again.
 */
package app.billing;

class ProductsLoadTask implements Runnable {
    final BillingManager manager;

    ProductsLoadTask(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.handler.sendEmptyMessage(101);
    }
}
