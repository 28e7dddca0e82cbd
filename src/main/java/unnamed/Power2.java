/*
 * Immutable wrapper for an accumulated power total, created only through its static factory.
 */
package unnamed;

/**
 * A total accumulated from power readings over time.
 */
public final class Power2 {
    public final double value;

    private Power2(double value) {
        this.value = value;
    }

    /**
     * Stores the given total unchanged, with no scaling.
     */
    public static Power2 fromIntegrator(double accumulatedEvents) {
        return new Power2(accumulatedEvents);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
