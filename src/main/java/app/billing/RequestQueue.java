/*
 * Ordered list of BillingRequest objects backed by a Vector. Requests are appended at the end,
 * peek reads the oldest without removing it, and removal goes by cache key.
 */
package app.billing;

import java.util.Vector;

public class RequestQueue {
    private final Vector<BillingRequest> queue;

    public RequestQueue(int capacity) {
        queue = new Vector<>(capacity);
    }

    public void clear() {
        queue.clear();
    }

    public boolean add(BillingRequest request) {
        queue.addElement(request);
        return true;
    }

    public BillingRequest peek() {
        if (queue.isEmpty()) {
            return null;
        }

        return queue.elementAt(0);
    }

    /**
     * Removes every queued request whose cacheKey equals the given one; walking from the end keeps
     * the indices valid while elements shift. Example: keys ["20NA", "10NA", "20NA"] and a "20NA"
     * request leave ["10NA"].
     */
    public void removeByKey(BillingRequest request) {
        if (queue.isEmpty()) {
            return;
        }

        String cacheKey = request.cacheKey;
        int length = queue.size();
        for (int i = length - 1; i >= 0; i--) {
            BillingRequest candidate = queue.elementAt(i);
            if (candidate.cacheKey.compareTo(cacheKey) == 0) {
                queue.removeElementAt(i);
            }
        }
    }
}
