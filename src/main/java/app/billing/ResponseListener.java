package app.billing;

/**
 * Receives the HttpResult of a request after success or after its final failure.
 */
public interface ResponseListener {
    void onResponse(HttpResult result);
}
