/*
 * Listeners get only a signal with no data and then read getLatest, which pairs beats per minute
 * with a timestamp.
 */
package unnamed;

/**
 * Heart rate reported by a device: the latest reading, and listeners told of each new one.
 */
public interface HeartRateCapability extends Capability {

    interface HeartRateListener {
        void onHeartrateUpdated();
    }

    interface HeartRateData {
        FlowRate getBpm();

        Timestamp2 getTimestamp();
    }

    void addListener(HeartRateListener listener);

    HeartRateData getLatest();
}
