/*
 * Declares two methods: nextDelay, returning an int delay, and reset.
 */
package app.billing;

public interface Backoff {
    int nextDelay();

    void reset();
}
