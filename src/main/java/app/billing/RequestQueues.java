/*
 * Holds pending billing requests in three places chosen by requestType: type 20 goes to the async
 * queue, type 30 to the single sticky slot, and every other type to the once queue. add and remove
 * route by the same switch, so a request must keep its requestType between the two calls, and a
 * request has to be removed before next() moves past it.
 */
package app.billing;

/**
 * next() checks the once queue, then the async queue, then the single sticky request. It only
 * peeks; requests leave through remove or clear.
 */
public class RequestQueues {
    private final RequestQueue onceQ = new RequestQueue(5);
    private final RequestQueue asyncQ = new RequestQueue(20);
    /**
     * extraFlags of the latest type-20 request added; -1 until the first one arrives.
     */
    private int lastSetId = -1;
    private BillingRequest stickyRequest = null;

    public RequestQueues() {
    }

    public BillingRequest next() {
        BillingRequest next = onceQ.peek();
        if (next == null) {
            next = asyncQ.peek();
        }
        if (next == null) {
            next = stickyRequest;
        }
        return next;
    }

    /**
     * The async queue is always emptied; with keepSticky true the once queue survives as well as
     * the sticky request.
     */
    public void clear(boolean keepSticky) {
        asyncQ.clear();
        if (!keepSticky) {
            onceQ.clear();
            stickyRequest = null;
        }
    }

    public boolean add(BillingRequest request) {
        switch (request.requestType) {
            case 20:
                // A type-20 request with different extraFlags drops the pending type-20 requests
                // first.
                if (lastSetId != request.extraFlags) {
                    asyncQ.clear();
                    lastSetId = request.extraFlags;
                }
                return asyncQ.add(request);
            case 30:
                // Only one sticky request is kept; a new one replaces the old.
                stickyRequest = request;
                return true;
            default:
                return onceQ.add(request);
        }
    }

    public void remove(BillingRequest request) {
        switch (request.requestType) {
            case 20:
                asyncQ.removeByKey(request);
                break;
            case 30:
                // The slot is emptied whatever type-30 request is passed, even one that has
                // already been replaced.
                stickyRequest = null;
                break;
            default:
                onceQ.removeByKey(request);
                break;
        }
    }
}
