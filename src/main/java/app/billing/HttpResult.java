package app.billing;

public class HttpResult {
    public final int status;
    public final Object payload;
    public final String info;
    public final byte[] body;

    /**
     * status is copied from the request's options, not from the HTTP status code.
     */
    public HttpResult(BillingRequest req, String info, byte[] body) {
        status = req.options;
        payload = req.payload;
        this.info = info;
        this.body = body;
    }
}
