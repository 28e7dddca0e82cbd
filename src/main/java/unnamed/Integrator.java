/*
 * Integrates a sampled event rate over time to estimate how many events occurred. The constructor
 * takes the first sample and each addSample call adds the trapezoid area between the previous and
 * the new sample, converted to events per millisecond. getElapsedMs and getAvgRate both measure
 * from the first sample to the last, and the average is returned in the same unit as the input
 * rates.
 */
package unnamed;

public final class Integrator {
    /**
     * estimated total events since the first sample, in events rather than a rate
     */
    double accumulatedEvents;
    private final RateType rateType;
    private long firstTimeMs;
    double lastRate;
    private double lastEventsPerMs;
    private long lastTimeMs;
    private long samples;

    public enum RateType {
        PER_MINUTE,
        PER_SECOND
    }

    public Integrator(RateType rateType, double rate, long timeMs) {
        this.rateType = rateType;
        this.lastRate = rate;
        this.lastEventsPerMs = toEventsPerMs(rateType, rate);
        this.lastTimeMs = timeMs;
        this.firstTimeMs = timeMs;
        this.samples++;
    }

    /**
     * converts to events per millisecond, for example 60 per minute becomes 0.001
     */
    private static double toEventsPerMs(RateType rateType, double rate) {
        switch (rateType) {
            case PER_MINUTE:
                return rate / 60000.0d;
            case PER_SECOND:
                return rate / 1000.0d;
            default:
                throw new AssertionError("Unexpected enum constant " + rateType);
        }
    }

    public final void addSample(double rate, long timeMs) {
        double elapsedMs = (double) (timeMs - this.lastTimeMs);
        double newEventsPerMs = toEventsPerMs(this.rateType, rate);
        // trapezoidal integration of the event rate over the elapsed interval
        this.accumulatedEvents = ((0.5d * ((newEventsPerMs - this.lastEventsPerMs) * elapsedMs)) + (this.lastEventsPerMs * elapsedMs)) + this.accumulatedEvents;
        this.lastEventsPerMs = newEventsPerMs;
        this.samples++;
        this.lastRate = rate;
        this.lastTimeMs = timeMs;
    }

    public final long getElapsedMs() {
        return this.lastTimeMs - this.firstTimeMs;
    }

    public final double getAvgRate() {
        double avgRate;
        // with nothing accumulated, as after a single sample, the last rate is returned and a zero
        // span is never divided by; otherwise, continuing the example, 1.5 events over 1000 ms
        // times 60000 gives 90 per minute
        if (this.accumulatedEvents == 0.0d) {
            avgRate = this.lastRate;
        } else {
            double avgEventsPerMs = this.accumulatedEvents / ((double) (this.lastTimeMs - this.firstTimeMs));
            switch (this.rateType) {
                case PER_MINUTE:
                    avgRate = avgEventsPerMs * 1000.0d * 60.0d;
                    break;
                case PER_SECOND:
                    avgRate = avgEventsPerMs * 1000.0d;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + this.rateType);
            }
        }
        return avgRate;
    }

    @Override
    public final String toString() {
        return "Integrator [rateType=" + this.rateType + ", lastEventsPerMs=" + this.lastEventsPerMs + ", accumulatedEvents=" + this.accumulatedEvents + ", samples=" + this.samples + ", lastTimeMs=" + this.lastTimeMs + ", firstTimeMs=" + this.firstTimeMs + ", lastRate=" + this.lastRate + ", getAvgRate()=" + getAvgRate() + "]";
    }
}
