/*
 * Hands out a fixed list of integers one at a time as backoff delays, returning -1 once the list
 * runs out. reset starts again from the first value.
 */
package app.billing;

import java.util.Iterator;
import java.util.List;

public final class IntListCursor implements Backoff {
    private final List<Integer> values;
    private Iterator<Integer> iterator;

    public IntListCursor(List<Integer> values) {
        this.values = values;
        this.reset();
    }

    @Override
    public int nextDelay() {
        // For example, [1000, 2000] gives 1000, then 2000, then -1 on every later call until
        // reset.
        return this.iterator.hasNext() ? this.iterator.next() : -1;
    }

    @Override
    public void reset() {
        this.iterator = this.values.iterator();
    }
}
