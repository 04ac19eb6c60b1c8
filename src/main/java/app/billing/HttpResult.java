package app.billing;

public class HttpResult {
    public final int options;
    public final Object payload;
    public final String info;
    public final byte[] body;

    /**
     * options and payload are copied from the request.
     */
    public HttpResult(BillingRequest req, String info, byte[] body) {
        options = req.options;
        payload = req.payload;
        this.info = info;
        this.body = body;
    }
}
