/*
 * Wraps the billing client and turns its asynchronous callbacks into messages on one Handler, so
 * listener calls run on the thread that built the engine. Each public request method wraps its
 * work in a task and passes it to checkConnection. That method posts the task only when connected;
 * otherwise it returns a status code for the caller to act on. Billing client callbacks go through
 * handleResult, which posts a success task, posts a failure task or, on some response codes, marks
 * the engine unusable and reports status 3. Raw acknowledge and consume replies are turned into
 * purchase status codes before they reach the EngineListener.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.util.AppLog;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public class BillingEngine implements Handler.Callback {
    private final SetupListener setupListener;
    final SkuDetailsListener skuDetailsListener;
    final BillingClient client;
    final PurchaseUpdateHandler purchaseUpdateListener;
    /**
     * Created on the constructing thread's looper with this engine as its callback; every task and
     * status message in the engine passes through it.
     */
    final Handler handler;
    /**
     * Purchases by product id. Tasks read the purchase token from it, and acknowledge and consume
     * replies mark or remove entries.
     */
    final PendingPurchases purchaseCache;

    /**
     * connected, connecting and unrecoverable are read by checkConnection. The setup tasks,
     * handleResult and connect change them so that at most one is true at a time.
     */
    boolean connected;
    boolean connecting;
    boolean unrecoverable;
    /**
     * Receives translated events. It is null after disconnect, and handleMessage then drops
     * listener events.
     */
    private EngineListener listener;

    public BillingEngine(Context context) {
        // An Activity context is refused outright; the application context must be passed instead.
        if (context instanceof Activity) {
            throw new IllegalArgumentException("Activity cannot be used as Context.");
        }

        skuDetailsListener = new SkuDetailsListener();
        setupListener = new SetupListener();
        purchaseUpdateListener = new PurchaseUpdateHandler();

        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(purchaseUpdateListener);
        builder.enablePendingPurchases();

        client = builder.build();
        handler = new Handler(this);

        purchaseCache = new PendingPurchases();
    }

    // 3: unusable, 2: connected (runnable posted), 1: connecting, 0: not connected
    private int checkConnection(Runnable runnable) {
        // Checked in this order: unusable first, then connected (the only case that posts the
        // task), then connecting. A caller that gets 0 must start the connection itself, as
        // connect does.
        if (unrecoverable) {
            return 3;
        }

        if (connected) {
            if (runnable != null) {
                handler.post(runnable);
            }
            return 2;
        }

        if (connecting) {
            return 1;
        }


        return 0;

    }

    /**
     * Turns the reply to an acknowledge request (message 112, sent by PurchaseAckListener) into a
     * purchase status and forwards it to the listener as message 113. Status 2 makes the manager
     * continue with consuming.
     */
    private void postConsumeStatus(String productId, int responseCode) {
        Handler handler;
        // Status 8 is the fallback. Response 0 gives 2 only if markConsumed returns true, and
        // response 8 drops the product from the cache and gives 7. Example: response 8 for "gold"
        // removes "gold" and sends 113 with arg1 7.
        int status = 8;
        if (responseCode == 0) {
            handler = this.handler;
            if (purchaseCache.markConsumed(productId)) {
                status = 2;
            }
        } else if (responseCode == 8) {
            purchaseCache.remove(productId);
            handler = this.handler;
            status = 7;
        } else {
            handler = this.handler;
        }

        handler.sendMessage(handler.obtainMessage(113, status, 0, productId));
    }

    /**
     * Shared outcome router for billing client callbacks. It logs the command and code, then posts
     * onSuccess for 0 and onFailure for most other codes. For -3, -2, 2, 3 and 6 it marks the
     * engine unusable and sends 108 with arg1 3, running neither task. Either runnable may be
     * null.
     */
    final void handleResult(String command, BillingResult result, Runnable onSuccess, Runnable onFailure) {
        AppLog.warning("BillingEngine", String.format(
                "command(%s) result(%d)",
                command, result.getResponseCode()));

        switch (result.getResponseCode()) {
            case -3:
            case -2:
                AppLog.info("BillingEngine",
                        "Unrecoverable error, cannot use billing service");
                connected = false;
                connecting = false;
                // Once set, checkConnection returns 3 for every request until the disconnect
                // callback clears it.
                unrecoverable = true;
                this.handler.sendMessage(this.handler.obtainMessage(108, 3, 0));
                return;

            case -1:
            case 1:
            case 4:
            case 5:
            case 7:
            case 8:
            // Codes that are not listed anywhere also land here and count as failures.
            default:
                if (onFailure != null) {
                    handler.post(onFailure);
                }
                return;

            case 0:
                if (onSuccess != null) {
                    handler.post(onSuccess);
                }
                return;

            case 2:
            case 3:
            case 6:
                AppLog.info("BillingEngine", "Unrecoverable error, cannot use billing service");
                connected = false;
                connecting = false;
                unrecoverable = true;
                this.handler.sendMessage(this.handler.obtainMessage(108, 3, 0));
        }
    }

    /**
     * Turns the reply to a consume request (message 111, sent by ConsumeListener) into a status.
     * Response 0 gives 3 only if the product was still cached and is now removed; response 8
     * removes it and gives 7; anything else gives 8. The result goes to the listener as message
     * 113.
     */
    private void postAcknowledgeStatus(String productId, int responseCode) {
        Handler handler;
        int status = 8;
        if (responseCode == 0) {
            if (purchaseCache.remove(productId)) {
                handler = this.handler;
                status = 3;
            } else {
                handler = this.handler;
            }
        } else if (responseCode == 8) {
            purchaseCache.remove(productId);
            handler = this.handler;
            status = 7;
        } else {
            handler = this.handler;
        }

        handler.sendMessage(handler.obtainMessage(113, status, 0, productId));
    }

    /**
     * Returns the checkConnection code; the purchase flow starts only when that code is 2.
     */
    public int launchPurchaseFlow(Activity activity, SkuDetails sku) {
        return checkConnection(new PurchaseFlowTask(this, sku, activity));
    }

    /**
     * Posts ConsumeTask, which sends an acknowledge request to the billing client; the reply comes
     * back as message 112.
     */
    public int consumePurchase(String productId) {
        return checkConnection(new ConsumeTask(this, productId));
    }

    public int querySkuDetails(List<String> skus) {
        return checkConnection(new ProductQueryTask(this, skus));
    }

    /**
     * Clears the listener first so nothing reaches the old listener, drops every queued task and
     * message, then ends the client connection.
     */
    public void disconnect() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
        client.endConnection();
    }

    public void setListener(EngineListener listener) {
        this.listener = listener;
    }

    /**
     * Posts AcknowledgeTask, which sends a consume request; the reply comes back as message 111.
     */
    public int acknowledgePurchase(String productId) {
        return checkConnection(new AcknowledgeTask(this, productId));
    }

    public PendingPurchases getPurchaseCache() {
        return purchaseCache;
    }

    public int queryInAppPurchases() {
        // Cleared so that an error from this query is not reported against the product of an
        // earlier purchase flow.
        purchaseUpdateListener.pendingSku = null;
        return checkConnection(new InAppQueryTask(this));
    }

    @Override
    public boolean handleMessage(Message message) {
        AppLog.warning("BillingEngine", String.format("handleMessage(%d)", message.what));
        // Status messages go to the listener when one is set and are dropped otherwise. Messages
        // 111 and 112 carry raw client codes and are first translated into 113.
        switch (message.what) {
            case 106:
                if (listener != null) {
                    listener.onSkuDetailsCount(message.arg1);
                }
                return true;

            case 107:
                if (listener != null) {
                    listener.onSkuDetailsLoaded((SkuDetails) message.obj);
                }
                return true;

            case 108:
                if (listener != null) {
                    listener.onSetupResult(message.arg1);
                }
                return true;

            case 111:
                postAcknowledgeStatus((String) message.obj, message.arg1);
                return true;

            case 112:
                postConsumeStatus((String) message.obj, message.arg1);
                return true;

            case 113:
                if (listener != null) {
                    listener.onPurchaseStatus((String) message.obj, message.arg1);
                }
                return true;

            case 114:
                if (listener != null) {
                    // arg1 1 means PurchaseUpdateTask found the purchase already acknowledged.
                    listener.onPurchaseOwned((String) message.obj, message.arg1 == 1);
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Starts the client connection only from state 0 and reports 1 in that case. Otherwise it
     * returns the current code unchanged, so repeated calls while connecting or connected start
     * nothing. The outcome arrives through SetupListener.
     */
    public int connect() {
        int status = checkConnection(null);
        if (status == 0) {
            status = 1;
            // Set before startConnection so that a second connect call made in between sees 1.
            connecting = true;
            client.startConnection(setupListener);
        }

        return status;
    }

    /**
     * Callbacks run on the engine handler's thread. onSetupResult receives 0, 2 or 3.
     * onPurchaseStatus receives the codes built in postConsumeStatus, postAcknowledgeStatus and
     * PurchaseErrorTask.
     */
    public interface EngineListener {
        void onSkuDetailsLoaded(SkuDetails sku);

        void onPurchaseOwned(String sku, boolean acknowledged);

        void onPurchaseStatus(String sku, int status);

        void onSkuDetailsCount(int count);

        void onSetupResult(int response);
    }

    /**
     * Forwards the consume reply as message 111, with the response code in arg1 and the product id
     * in obj, so the translation runs on the handler thread.
     */
    class ConsumeListener implements ConsumeResponseListener {
        private final String productId;

        ConsumeListener(String productId) {
            this.productId = productId;
        }

        @Override
        public void onConsumeResponse(BillingResult result, String token) {
            Message message = handler.obtainMessage(111, result.getResponseCode(), 0, productId);
            handler.sendMessage(message);
        }
    }

    /**
     * Forwards the acknowledge reply the same way, as message 112.
     */
    class PurchaseAckListener implements AcknowledgePurchaseResponseListener {
        private final String productId;

        PurchaseAckListener(String productId) {
            this.productId = productId;
        }

        @Override
        public void onAcknowledgePurchaseResponse(BillingResult result) {
            Message message = handler.obtainMessage(112, result.getResponseCode(), 0, productId);
            handler.sendMessage(message);
        }
    }

    /**
     * Receives purchase results from both the billing client and InAppQueryTask. It routes them
     * through handleResult to PurchaseUpdateTask or PurchaseErrorTask.
     */
    class PurchaseUpdateHandler implements PurchasesUpdatedListener {
        /**
         * Exposed so the separate task classes can reach the engine's cache and handler.
         */
        final BillingEngine engine = BillingEngine.this;
        /**
         * Product of the purchase flow in progress. PurchaseFlowTask sets it; PurchaseErrorTask or
         * a new in-app query clears it. When null, error reports carry no product.
         */
        String pendingSku;

        private PurchaseUpdateHandler() {

        }

        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            handleResult(
                    "purchases updated",
                    result,
                    new PurchaseUpdateTask(this, purchases),
                    new PurchaseErrorTask(this, result));
        }

        /**
         * Logging only; a null list is skipped.
         */
        void logPurchases(List<Purchase> purchases) {
            if (purchases == null) {
                return;
            }

            for (Purchase purchase : purchases) {
                AppLog.warning("BillingEngine", String.format(
                        "purchase\n%s\nstate(%d)",
                        purchase, purchase.getPurchaseState()));
            }
        }
    }

    /**
     * A successful setup runs SetupSuccessTask. A recoverable failure runs SetupFailureTask, which
     * reuses the disconnect handling below.
     */
    class SetupListener implements BillingClientStateListener {
        final BillingEngine engine = BillingEngine.this;

        private SetupListener() {

        }

        @Override
        public void onBillingServiceDisconnected() {
            // Resets all three flags, so the next checkConnection returns 0. The status 0 handling
            // in the manager then schedules a reconnect while retry delays remain.
            connected = false;
            connecting = false;
            unrecoverable = false;
            handler.sendMessage(handler.obtainMessage(108, 0, 0));
        }

        @Override
        public void onBillingSetupFinished(BillingResult result) {
            handleResult("setup", result, new SetupSuccessTask(this), new SetupFailureTask(this));
        }
    }

    /**
     * A successful details query runs SkuDetailsResultTask with the list; a failed one runs
     * SkuDetailsErrorTask.
     */
    class SkuDetailsListener implements SkuDetailsResponseListener {
        final BillingEngine engine = BillingEngine.this;

        private SkuDetailsListener() {
        }

        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skus) {
            handleResult("fetchSku", result, new SkuDetailsResultTask(this, skus), new SkuDetailsErrorTask(this));
        }
    }
}
