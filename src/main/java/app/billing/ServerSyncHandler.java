package app.billing;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.QueryParser;
import com.tallero.main.TalleRoApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Fetches the product id list and receipt status from the app server and passes the results to a
 * SyncCallback on a Handler's looper. Server replies come in on response listeners, are turned
 * into messages 100–102 and are posted to the handler. handleMessage then invokes the callback.
 * The lock guards listener and handler, so clearListener drops pending messages and later replies
 * find no handler.
 */
public final class ServerSyncHandler implements Handler.Callback {
    private static final int MSG_CLEARED = 100;
    private static final int MSG_PRODUCTS = 101;
    private static final int MSG_RECEIPT = 102;
    private final Object lock = new Object();
    private SyncCallback listener;
    private Handler handler;
    private Collection<String> ids;
    private boolean requestPending;

    /**
     * Returns a parser only for a non-empty body that starts with '?' and has a first segment. For
     * anything else it returns null, which the response handlers treat as failure.
     */
    private QueryParser parseResponse(HttpResult result) {
        QueryParser parser;
        byte[] response = result.body;
        if ((response != null) && (response.length != 0)) {
            if (response[0] == '?') {
                parser = new QueryParser(response);
                if (!parser.nextSegment()) {
                    parser = null;
                }
            } else {
                parser = null;
            }
        } else {
            parser = null;
        }
        return parser;
    }

    public void clearListener() {
        synchronized (this.lock) {
            this.listener = null;
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
            }
            this.handler = null;
        }
    }

    /**
     * Any message still queued for the old handler is dropped. With a null listener or looper,
     * Handler(this) binds to the calling thread's looper.
     */
    public void setListener(SyncCallback listener, Looper looper) {
        synchronized (this.lock) {
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
            }
            this.listener = listener;
            if ((listener != null) && (looper != null)) {
                this.handler = new Handler(looper, this);
            } else {
                this.handler = new Handler(this);
            }
        }
    }

    public void requestReceipt(String receipt) {
        BillingRequest req;
        // The reply comes back to ReceiptResponseHandler, which turns it into MSG_RECEIPT or
        // MSG_CLEARED.
        req = new BillingRequest(new ReceiptResponseHandler(), 40, false, 0);
        req.addRawPart(TalleRoApplication.getAccountStore().buildCommand("GETASTRCPT"));
        req.appendParam(true, "token", receipt, true);
        TalleRoApplication.sendRequest(req);
    }

    /**
     * handler is used without the lock or a null check, so setListener must have been called
     * first. Once ids are cached, the server is not asked again. While a request is pending,
     * further calls do nothing.
     */
    public void requestProducts() {
        BillingRequest req;
        if (ids != null) {
            handler.sendEmptyMessage(101);
        } else if (!requestPending) {
            requestPending = true;
            req = new BillingRequest(new PrdsResponseHandler(), 40, false, 0);
            req.addRawPart(TalleRoApplication.getAccountStore().buildCommand("GETASTPRDS"));
            TalleRoApplication.sendRequest(req);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            default:
                // Returning false for an unknown what lets Handler fall back to its own handling.
                return false;
            case MSG_CLEARED:
                // Callbacks run while the lock is held, so setListener and clearListener on other
                // threads wait until the callback returns.
                synchronized (this.lock) {
                    if (this.listener != null) {
                        this.listener.onCleared();
                    }
                }
                break;
            case MSG_PRODUCTS:
                synchronized (this.lock) {
                    if (this.listener != null) {
                        this.listener.onProducts(this.ids);
                    }
                }
                break;
            case MSG_RECEIPT:
                synchronized (this.lock) {
                    if (this.listener != null) {
                        String data = (String) msg.obj;
                        // arg1 is 1 only when the server reported st=1.
                        boolean success = msg.arg1 == 1;
                        this.listener.onReceipt(data, success);
                    }
                }
                break;
        }
        return result;
    }

    public interface SyncCallback {
        void onCleared();

        void onReceipt(String id, boolean success);

        void onProducts(Collection<String> products);
    }

    private class ReceiptResponseHandler implements ResponseListener {
        @Override // app.billing.ResponseListener
        public void onResponse(HttpResult result) {
            QueryParser parser = ServerSyncHandler.this.parseResponse(result);
            boolean retval = false;
            boolean ready = false;
            String id = null;
            // A reply counts as a receipt only when its cmd is ASTRCPT. Anything else, including a
            // null parser, is reported as MSG_CLEARED.
            if ((parser != null) && ("ASTRCPT".equals(parser.getParam("cmd")))) {
                ready = "1".equals(parser.getParam("st"));
                retval = true;
                id = parser.getParam("id");
            }
            synchronized (ServerSyncHandler.this.lock) {
                if (ServerSyncHandler.this.handler != null) {
                    if (retval) {
                        Message msg = ServerSyncHandler.this.handler.obtainMessage(MSG_RECEIPT, ready ? 1 : 0, 0, id);
                        ServerSyncHandler.this.handler.sendMessage(msg);
                    } else {
                        ServerSyncHandler.this.handler.sendEmptyMessage(MSG_CLEARED);
                    }
                }
            }
        }
    }

    private class PrdsResponseHandler implements ResponseListener {
        @Override // app.billing.ResponseListener
        public void onResponse(HttpResult result) {
            String[] strArr;
            QueryParser parser = ServerSyncHandler.this.parseResponse(result);
            boolean ready = false;
            if (parser != null) {
                TalleRoApplication.getAccountStore().buildQuery();
                if ("ASTPRDS".equals(parser.getParam("cmd"))) {
                    // The comma-separated andids value becomes the id list, so "a,b" gives [a, b].
                    // These ids are then returned on later requestProducts calls.
                    strArr = parser.getParam("andids").split(",");
                    ServerSyncHandler.this.ids = new ArrayList<>(strArr.length);
                    Collections.addAll(ServerSyncHandler.this.ids, strArr);
                    ready = true;
                }
            }
            synchronized (ServerSyncHandler.this.lock) {
                // A null handler means the listener was cleared, so the result is not delivered.
                if (ServerSyncHandler.this.handler != null) {
                    if (ready) {
                        ServerSyncHandler.this.handler.sendEmptyMessage(ServerSyncHandler.MSG_PRODUCTS);
                    } else {
                        ServerSyncHandler.this.handler.sendEmptyMessage(MSG_CLEARED);
                    }
                }
            }
        }
    }
}
