/*
 * Each GCMeasurementPacket supplies cadence, a movement counter and an elapsed workout time. The
 * forward steps of the counter and of the time are summed in State, and a CadenceGenericData
 * carrying the totals is posted to listeners. A value of -1 in lastMovements or lastTime marks
 * that no earlier packet exists, so the first packet only sets the baselines. A packet missing any
 * of the three metrics changes nothing and is logged as an error.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Accumulates revolutions and elapsed time from generic cadence measurement packets.
 */
public class GenericCadenceHelper extends BaseHelper implements CadenceSource {
    private static final Logger LOG = new Logger("GenericCadenceHelper");
    private final State state;
    final CopyOnWriteArraySet<CadenceDataListener> listeners;

    public GenericCadenceHelper(final Host host) {
        super(host);
        this.state = new State();
        this.listeners = new CopyOnWriteArraySet<CadenceDataListener>();
    }

    @Override
    public final void processPacket(final Packet packet) {
        // Other packet types are ignored.
        switch (packet.type) {
            case GCMeasurementPacket: {
                this.process_GCMeasurementPacket((GcMeasurementPacket) packet);
                break;
            }
        }
    }

    private void process_GCMeasurementPacket(final GcMeasurementPacket packet) {
        // Each metric is cast to its expected type; an absent metric yields null and takes the
        // error path below.
        final FlowRate cadenceRPM = (FlowRate) packet.getMeasurement(MetricCapability.Metric.CADENCE);
        final Integer revolutions = (Integer) packet.getMeasurement(MetricCapability.Metric.MOVEMENTS);
        final Duration time = (Duration) packet.getMeasurement(MetricCapability.Metric.ELAPSED_WORKOUT_TIME);
        if (cadenceRPM != null && revolutions != null && time != null) {
            synchronized (this.state) {
                // Skipped on the first packet because of the -1 baseline. Otherwise only forward
                // steps count: 100 then 103 adds 3, while a drop to 5 adds nothing.
                if (!(this.state.lastMovements < 0.0)) {
                    if (revolutions >= this.state.lastMovements) {
                        final double rollovers = revolutions - this.state.lastMovements;
                        final State state = this.state;
                        state.cumulativeRevolutions += rollovers;
                    }
                }
                // The baseline moves even when the count went down, so after a drop to 5 a
                // following 8 adds 3.
                this.state.lastMovements = revolutions;
                final long ts = time.millis;
                // Time works the same way: 12000 then 13500 adds 1500 ms, and a backward jump adds
                // nothing but resets the baseline.
                if (this.state.lastTime >= 0L) {
                    if (ts >= this.state.lastTime) {
                        final long elapsedTime = ts - this.state.lastTime;
                        final State state = this.state;
                        state.cumulativeTime += elapsedTime;
                    }
                }
                this.state.lastTime = ts;
                // Registered on every complete packet.
                this.registerCapability(Capability.CapabilityType.GenericCadence);
                // The running revolution total is cast to int for the event.
                this.state.data = new CadenceGenericData(packet.timestamp, cadenceRPM, (int) this.state.cumulativeRevolutions, Duration.fromMillisRaw(this.state.cumulativeTime));
                final Data data = this.state.data;
                LOG.verbose("notifyCadenceData", data);
                if (!this.listeners.isEmpty()) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (CadenceDataListener listener : GenericCadenceHelper.this.listeners) {
                                listener.onCadenceData(data);
                            }
                        }
                    });
                }
                // Returning here skips the error log below, which is reached only when a metric
                // was null.
                return;
            }
        }
        LOG.error(new Object[]{"process_GCMeasurementPacket insufficient data", cadenceRPM, revolutions, time});
    }

    @Override
    public final void addListener(final CadenceDataListener listener) {
        this.listeners.add(listener);
    }

    @Override
    protected final void clearListeners() {
        this.listeners.clear();
    }

    final static class CadenceGenericData implements Data {
        final Timestamp2 header;
        final FlowRate cadence;
        final int revolutions;
        final Duration elapsedTime;

        private CadenceGenericData(final Timestamp2 header, final FlowRate cadence, final int revolutions, final Duration elapsedTime) {
            this.header = header;
            this.cadence = cadence;
            this.revolutions = revolutions;
            this.elapsedTime = elapsedTime;
        }

        @Override
        public Timestamp2 getHeader() {
            return this.header;
        }

        @Override
        public FlowRate getCadence() {
            return this.cadence;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("CadenceGenericData [");
            // Prints the header and elapsed time as raw milliseconds.
            builder.append(this.header.millis).append(" ");
            builder.append(this.cadence).append(" ");
            builder.append(this.revolutions).append(" ");
            builder.append(this.elapsedTime.millis).append("]");
            return builder.toString();
        }
    }

    /**
     * The -1 defaults act as no-previous-packet markers for the movement count and the time.
     */
    static final class State {
        double lastMovements;
        double cumulativeRevolutions;
        long lastTime;
        long cumulativeTime;
        CadenceSource.Data data;

        private State() {
            this.lastMovements = -1.0;
            this.cumulativeRevolutions = 0.0;
            this.lastTime = -1L;
            this.cumulativeTime = 0L;
        }
    }
}
