/*
 * Abstract base for a capability's readings: it keeps the reading's fixed timestamp and a shared
 * two-decimal formatter for subclasses' text.
 */
package unnamed;

/**
 * Base of the data a capability reports: each reading carries the time it was taken.
 */
public abstract class BaseEventData {
    public final Timestamp2 timestamp;

    /** Formats the decimal values in a reading's text. */
    protected static final java.text.DecimalFormat formatter = new java.text.DecimalFormat("0.00");

    protected BaseEventData(Timestamp2 timestamp) {
        this.timestamp = timestamp;
    }

    public Timestamp2 getTimestamp() {
        return timestamp;
    }
}
