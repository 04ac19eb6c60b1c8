/*
 * Drives the billing flow on its own Handler. Product ids come from ServerSyncHandler and their
 * details from BillingEngine. Each purchase goes through server verification, then an acknowledge
 * request, then a consume request. Every public call only queues a message; handleMessage runs the
 * matching step on the constructing thread and passes the engine's status code to
 * checkServiceStatus. That method keeps the manager state (the engine's codes 0 to 3) and, while
 * the engine is not connected, schedules a reconnect after a retryPolicy delay. It also holds the
 * step to run once a connection in progress succeeds.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.util.AppLog;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * billing manager implementation
 */
public class BillingManager implements Handler.Callback {
    /**
     * Package-visible so the retry tasks can queue messages. Created on the constructing thread's
     * looper.
     */
    final Handler handler;

    private final ServerSyncHandler backend;
    private final BillingEngine engine;
    private final EngineEventAdapter engineAdapter;
    private final BillingListener billingListener;
    /**
     * Delays in milliseconds between reconnect attempts. Once nextDelay returns 0 or less, the
     * state becomes 3 and retrying stops; status 2 resets the policy.
     */
    private final Backoff retryPolicy =
            new IntListCursor(Arrays.asList(100, 400, 1500));

    /**
     * Details by product id. Entries are added one by one in onSkuDetailsLoaded and never cleared,
     * so setListener can replay them.
     */
    private Map<String, SkuDetails> skuDetailsMap;
    private ManagerListener listener;
    /**
     * Product ids last received from the backend; onProducts sets this before queuing 101, which
     * reads it.
     */
    private Collection<String> productIds;
    /**
     * Last state reported to the listener, using the checkConnection codes. It starts at 1 while
     * the first connection is pending.
     */
    private int state;
    /**
     * Step to run once a connection in progress succeeds. Only status 1 sets it, and every other
     * status clears it.
     */
    private Runnable pendingOnSuccess;

    /**
     * create billing manager instance with application/ or any other Context
     *
     * @param context applicationContext or any other context except an Activity context
     */
    public BillingManager(Context context) {
        engine = new BillingEngine(context);
        backend = new ServerSyncHandler();
        engineAdapter = new EngineEventAdapter();
        billingListener = new BillingListener();

        engine.setListener(engineAdapter);
        backend.setListener(billingListener, null);

        handler = new Handler(this);
        skuDetailsMap = new HashMap<>(3);
        // State 1 and message 102 start the chain: 102 asks the backend for product ids,
        // onProducts queues 101, and the first details query triggers the first connect through
        // the retry path.
        state = 1;
        handler.sendEmptyMessage(102);
    }

    /**
     * Reacts to an engine status code. Example: loadSkuDetails gets 0, so ProductsLoadTask is sent
     * with message 100 after the next delay. Message 100 calls connect, the engine returns 1, and
     * the task waits in pendingOnSuccess. Setup success then arrives as 2 through onSetupResult,
     * the task is posted, and 101 runs again, now connected.
     */
    private void checkServiceStatus(int status, Runnable onSuccess, Runnable onRetry) {
        AppLog.warning("BillingManager", String.format(
                "check service status(%d), onSuccess(%s) onRetry(%s)",
                status, String.valueOf(onSuccess), String.valueOf(onRetry)));
        int newState = status;
        switch (status) {
            case 0:
                pendingOnSuccess = null;
                int interval = retryPolicy.nextDelay();
                if (interval > 0) {
                    handler.sendMessageDelayed(handler.obtainMessage(
                            100, onRetry), interval);
                } else {
                    // No delay is left, so the engine is treated as unusable.
                    newState = 3;
                }
                break;

            case 1:
                pendingOnSuccess = onSuccess;
                break;

            case 2:
                retryPolicy.reset();
                pendingOnSuccess = null;
                if (onSuccess != null) {
                    handler.post(onSuccess);
                }
                break;

            case 3:
                pendingOnSuccess = null;
                break;
        }

        // The listener hears only changes, so a repeated 1 while connecting sends nothing.
        if (state != newState) {
            state = newState;
            handler.sendMessage(handler.obtainMessage(202, state, 0));
        }
    }

    private void dispatchPurchase(PurchaseRequest request) {
        // When not connected, PurchaseLaunchTask goes to the retry path and re-queues 104 with the
        // same request once a connection is up.
        int status = engine.launchPurchaseFlow(request.activity, request.sku);
        checkServiceStatus(status, null,
                new PurchaseLaunchTask(this, request));
    }

    private void connect(Runnable onSuccess) {
        int status = engine.connect();
        // The same task serves as both success and retry action, so it still runs once a later
        // connection succeeds.
        checkServiceStatus(status, onSuccess, onSuccess);
    }

    /**
     * First step after the backend accepts a purchase. engine.consumePurchase sends an acknowledge
     * request; on success the engine reports status 2, and performConsume follows.
     */
    private void acknowledge(String productId) {
        AppLog.warning("BillingManager", String.format(
                "acknowledging purchase, productId(%s)", productId));
        int status = engine.consumePurchase(productId);
        checkServiceStatus(status, null,
                new AcknowledgeRequestTask(this, productId));
    }

    private void loadSkuDetails() {
        // Copies the ids into a new list for the engine query.
        List<String> products =
                Collections.list(Collections.enumeration(productIds));
        int status = engine.querySkuDetails(products);
        checkServiceStatus(status, null, new ProductsLoadTask(this));
    }

    /**
     * Second step: engine.acknowledgePurchase sends the consume request. Success ends in
     * onPurchaseChanged with state 2.
     */
    private void performConsume(String productId) {
        AppLog.warning("BillingManager", String.format(
                "consuming productId(%s)", productId));
        int status = engine.acknowledgePurchase(productId);
        checkServiceStatus(status, null,
                new ConsumeRequestTask(this, productId));
    }

    private void queryPurchases() {
        int status = engine.queryInAppPurchases();
        // No task is given, so a retry only reconnects; this path does not run the purchase query
        // again.
        checkServiceStatus(status, null, null);
    }

    private void sendToBackend(String purchaseJson) {
        AppLog.warning("BillingManager", String.format(
                "send to backend purchaseJson(%s)", purchaseJson));
        // The backend's answer comes back through BillingListener.onReceipt.
        backend.requestReceipt(purchaseJson);
    }

    /**
     * get owned sku list
     *
     * @return user's owned sku list
     */
    public Set<String> getOwnedSkus() {
        // Reads the engine cache directly instead of going through the handler.
        return engine.getPurchaseCache().keys();
    }

    /**
     * purchase product with given sku
     *
     * @param activity parent of in-app billing ui
     * @param sku      products to purchase
     */
    public void purchase(Activity activity, SkuDetails sku) {
        AppLog.warning("BillingManager", String.format(
                "purchase, product(%s)", sku.getSku()));

        PurchaseRequest request = new PurchaseRequest();
        request.activity = activity;
        request.sku = sku;
        // Queued rather than run here, so the purchase starts on the handler thread.
        handler.sendMessage(handler.obtainMessage(104, request));
    }

    /**
     * set a billing manager listener
     *
     * @param listener listener to set, null means disposing current listener
     */
    public void setListener(ManagerListener listener) {
        this.listener = listener;
        if (listener == null) {
            return;
        }

        // Replays what is already known to the new listener: cached details (200, which also
        // queries purchases again), cached purchases (203) and the current state.
        if (skuDetailsMap != null && skuDetailsMap.size() > 0) {
            handler.sendEmptyMessage(200);
        }

        if (engine.getPurchaseCache().size() > 0) {
            handler.sendEmptyMessage(203);
        }

        handler.sendMessage(handler.obtainMessage(202, state, 0));
    }


    /**
     * consume a consumable product programmatically
     *
     * @param productId target product id
     */
    public void consume(String productId) {
        // Stays null when the product is not cached, and that null is still sent to the backend.
        String data = null;
        Purchase purchase = engine.getPurchaseCache().get(productId);
        if (purchase != null) {
            data = purchase.getOriginalJson();
        }

        AppLog.warning("BillingManager", String.format(
                "consume, product(%s)", productId));
        handler.sendMessage(handler.obtainMessage(109, data));
    }

    /**
     * dispose all obtained services
     */
    public void dispose() {
        // Clears its own queue before the backend listener and the engine connection, so no queued
        // step calls the engine after disposal.
        handler.removeCallbacksAndMessages(null);
        backend.clearListener();
        engine.disconnect();
    }

    @Override
    public boolean handleMessage(Message message) {
        AppLog.warning("BillingManager", String.format("handleMessage(%d)", message.what));
        switch (message.what) {
            // Reconnect attempt scheduled by checkServiceStatus; obj is the step to run once
            // connected, or null.
            case 100:
                Runnable postRetry = (Runnable) message.obj;
                connect(postRetry);
                break;

            case 101:
                loadSkuDetails();
                break;

            case 102:
                backend.requestProducts();
                break;

            case 103:
                queryPurchases();
                break;

            case 104:
                PurchaseRequest params = (PurchaseRequest) message.obj;
                dispatchPurchase(params);
                break;

            case 105:
                String productId = (String) message.obj;
                acknowledge(productId);
                break;

            case 106:
                productId = (String) message.obj;
                performConsume(productId);
                break;

            case 109:
                String purchaseJson = (String) message.obj;
                sendToBackend(purchaseJson);
                break;

            // Hands the listener a fresh list of all details, then always queries purchases, even
            // when no listener is set.
            case 200:
                if (listener != null) {
                    listener.onSkuDetailsReceived(
                            Collections.list(Collections.enumeration(
                                    skuDetailsMap.values())));
                }
                handler.sendEmptyMessage(103);
                break;

            case 201:
                productId = (String) message.obj;
                if (listener != null) {
                    listener.onPurchaseChanged(productId, message.arg1);
                }
                break;

            case 202:
                if (listener != null) {
                    listener.onStateChanged(message.arg1);
                }
                break;

            case 203:
                if (listener != null) {
                    // Every cached product is reported with state 1, whatever its acknowledge
                    // state.
                    for (String productId2 : engine.getPurchaseCache().keys()) {
                        listener.onPurchaseChanged(productId2, 1);
                    }
                }
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * onStateChanged receives the checkServiceStatus codes. onPurchaseChanged receives 1 for a
     * purchase found unacknowledged or replayed from the cache, 2 after a successful consume
     * reply, 3 when the backend declines, and 5 or 6 for purchase flow errors.
     */
    public interface ManagerListener {
        void onStateChanged(int state);

        void onSkuDetailsReceived(List<SkuDetails> skuDetails);

        void onPurchaseChanged(String productId, int state);
    }

    class PurchaseRequest {
        Activity activity;
        SkuDetails sku;

        private PurchaseRequest() {
        }
    }

    private class EngineEventAdapter implements BillingEngine.EngineListener {
        /**
         * Number of details announced by the last query. It is -1 on failure, which no map size
         * can match, so 200 is never sent in that case.
         */
        private int skuCount;

        @Override
        public void onSetupResult(int responseCode) {
            // The code is the 108 status (0, 2 or 3); the held step serves as both success and
            // retry action.
            checkServiceStatus(responseCode, pendingOnSuccess, pendingOnSuccess);
        }

        @Override
        public void onSkuDetailsLoaded(SkuDetails skuDetails) {
            String productId = skuDetails.getSku();
            skuDetailsMap.put(productId, skuDetails);
            // Sends 200 once the map reaches the announced count; for example, a count of 3 fires
            // on the third distinct product. Repeated ids overwrite one entry, so they count once.
            if (skuDetailsMap.size() == skuCount) {
                handler.sendEmptyMessage(200);
            }
        }

        @Override
        public void onPurchaseStatus(String productId, int status) {
            Message message = null;
            // Maps engine statuses to manager messages. Status 2 continues with consuming.
            // Statuses 1, 3, 4, 5 and 6 become 201 with a listener state, where 3 becomes 2. Any
            // other status, such as 7 or 8, is dropped.
            switch (status) {
                case 1:
                    message = handler.obtainMessage(201, 1, 0, productId);
                    break;

                case 2:
                    message = handler.obtainMessage(106, productId);
                    break;

                case 3:
                    message = handler.obtainMessage(201, 2, 0, productId);
                    break;

                case 4:
                    message = handler.obtainMessage(201, 4, 0, productId);
                    break;

                case 5:
                    message = handler.obtainMessage(201, 5, 0, productId);
                    break;

                case 6:
                    message = handler.obtainMessage(201, 6, 0, productId);
                    break;
            }

            if (message != null) {
                handler.sendMessage(message);
            }
        }

        @Override
        public void onPurchaseOwned(String productId, boolean acknowledged) {
            // An acknowledged purchase (true) goes straight to the consume step through status 2.
            // An unacknowledged one is reported to the listener as state 1.
            onPurchaseStatus(productId, acknowledged ? 2 : 1);
        }

        @Override
        public void onSkuDetailsCount(int count) {
            AppLog.warning("BillingManager", String.format(
                    "sku details available, count(%d)", count));
            skuCount = count;
        }
    }

    private class BillingListener implements ServerSyncHandler.SyncCallback {
        @Override
        public void onCleared() {

        }

        @Override
        public void onReceipt(String productId, boolean accepted) {
            AppLog.warning("BillingManager", String.format(
                    "purchase processed, product(%s) accepted(%b)", productId, accepted));
            Message message;
            // Only an accepted receipt with a product id moves on to acknowledging. Otherwise the
            // listener gets state 3 for that id, which may be null or empty.
            if (accepted && !TextUtils.isEmpty(productId)) {
                message = handler.obtainMessage(105, productId);
            } else {
                message = handler.obtainMessage(201, 3, 0, productId);
            }

            handler.sendMessage(message);
        }

        @Override
        public void onProducts(Collection<String> productIds) {
            AppLog.warning("BillingManager", String.format(
                    "products received, count(%d)", productIds.size()));
            // Stored before 101 is queued, since loadSkuDetails reads it.
            BillingManager.this.productIds = productIds;
            handler.sendEmptyMessage(101);
        }
    }
}
