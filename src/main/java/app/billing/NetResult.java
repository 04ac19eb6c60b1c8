/*
 * Holds an immutable network result (type, flags, category, error code, message and a payload
 * string) and answers yes/no questions about it. Convenience constructors fill in error code 200
 * and sticky true where they are not given.
 */
package app.billing;

public class NetResult {
    public final int category;
    public final int errorCode;
    public final int type;
    public final int flags;
    public final String message;
    public final String payload;
    public final boolean sticky;

    public NetResult(int type, int flags, int category, int errorCode, String message, String data, boolean sticky) {
        this.type = type;
        this.flags = flags;
        this.category = category;
        this.errorCode = errorCode;
        this.message = message;
        this.payload = data;
        this.sticky = sticky;
    }

    public NetResult(int category, int errorCode, String tag, boolean sticky) {
        // tag is stored as payload; type and flags are 0.
        this(0, 0, category, errorCode, null, tag, sticky);
    }

    /**
     * Sets errorCode to 200 and sticky to true, and stores the tag as payload.
     */
    public NetResult(int category, String message, String tag) {
        this(0, 0, category, 200, message, tag, true);
    }

    /**
     * Sets category to 1, errorCode to 200 and sticky to true, and leaves message null.
     */
    public NetResult(String tag) {
        this(0, 0, 1, 200, null, tag, true);
    }

    /**
     * The same defaults as the single-tag constructor, with the given flags.
     */
    public NetResult(String tag, int flags) {
        this(0, flags, 1, 200, null, tag, true);
    }

    public NetResult(String tag, int category, int flags) {
        // errorCode is always 200.
        this(0, flags, category, 200, null, tag, true);
    }

    public boolean isPending() {
        return this.category == 3;
    }

    public boolean isDeclined() {
        return this.category == 5;
    }

    public boolean isNotFound() {
        return this.errorCode == 981 || this.errorCode == 996;
    }

    /**
     * True when either test holds, so category 4 counts even with an errorCode of 200.
     */
    public boolean isLimited() {
        return this.category == 4 || this.errorCode == 995;
    }

    public boolean isServerBusy() {
        return this.errorCode == 962 || this.errorCode == 970 || this.errorCode == 978;
    }

    /**
     * Tests bit 5 (value 32) and ignores every other bit.
     */
    public boolean hasFlagBit5() {
        return (this.flags & 32) == 32;
    }

    /**
     * Bit 1024 counts even when other flag bits are set as well.
     */
    public boolean isAuthFailure() {
        return this.errorCode == 976 || (this.flags & 1024) == 1024;
    }

    /**
     * This is an exact comparison, so flags 256 | 32 gives false.
     */
    public boolean isHighPriority() {
        return this.flags == 256;
    }

    public boolean isMediumPriority() {
        return this.flags == 128;
    }

    /**
     * A result without payload text has nothing to show; the session drops it instead of queuing
     * it (its queue compares payloads).
     */
    public boolean isSilent() {
        return this.payload == null;
    }

    /**
     * A NetResult carries no time or deadline, so none is ever out of date here.
     */
    public boolean isExpired() {
        return false;
    }

    public boolean isCriticalPriority() {
        return this.flags == 512;
    }

    /**
     * Both values are exact matches; 384 (128 | 256) matches neither.
     */
    public boolean isNormalOrHigh() {
        return this.flags == 128 || this.flags == 256;
    }
}
