/*
 * Capability whose listeners, added with addListener, receive each cadence reading along with its
 * timestamp header.
 */
package unnamed;

/**
 * Cadence, revolutions and elapsed time from a fitness machine's measurements.
 */
public interface CadenceSource extends Capability {

    /** One cadence reading. */
    interface Data {
        Timestamp2 getHeader();

        FlowRate getCadence();
    }

    /** Told of each new cadence reading. */
    interface CadenceDataListener {
        void onCadenceData(Data data);
    }

    void addListener(CadenceDataListener listener);
}
