/*
 * Builds speed data events from measurement packets that carry speed, horizontal distance and
 * elapsed workout time together; a packet missing any of the three is logged and dropped. Under
 * the state lock, distance and time readings become running totals that only grow: each rise
 * between consecutive readings is added, while a first reading or a drop adds nothing and just
 * resets the baseline. The current speed plus those totals become the latest record, which is
 * posted to every registered listener.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericSpeedHelper extends BaseHelper implements GenericSpeedCapability {
    private static final Logger log = new Logger("GenericSpeedHelper");
    /**
     * copy-on-write, so the posted dispatch loop iterates a snapshot while listeners are added or
     * cleared from another thread
     */
    final CopyOnWriteArraySet<SpeedDataListener> listeners;
    private final SpeedState state;

    public GenericSpeedHelper(Host host) {
        super(host);
        state = new SpeedState((byte) 0);
        listeners = new CopyOnWriteArraySet<>();
    }

    @Override
    public final void addListener(final SpeedDataListener listener) {
        this.listeners.add(listener);
    }

    @Override
    protected final void clearListeners() {
        this.listeners.clear();
    }

    @Override
    public final void processPacket(Packet packet) {
        switch (packet.type) {
            case GCMeasurementPacket:
                GcMeasurementPacket gcPacket = (GcMeasurementPacket) packet;
                Speed speed = (Speed) gcPacket.getMeasurement(MetricCapability.Metric.SPEED);
                Distance distance = (Distance) gcPacket.getMeasurement(MetricCapability.Metric.HORIZONTAL_DISTANCE);
                Duration duration = (Duration) gcPacket.getMeasurement(MetricCapability.Metric.ELAPSED_WORKOUT_TIME);
                // all three metrics are required; a partial packet changes no state, so totals
                // resume from the last complete packet
                if (speed == null || distance == null || duration == null) {
                    log.error("process_GCMeasurementPacket insufficient data", speed, distance, duration);
                    return;
                }
                synchronized (this.state) {
                    double meters = distance.meters;
                    // only count distance increases; a negative last value means no sample yet
                    if (!(this.state.lastDistance < 0.0d || meters < this.state.lastDistance)) {
                        this.state.accumDistance += meters - this.state.lastDistance;
                    }
                    this.state.lastDistance = meters;
                    long millis = duration.millis;
                    // time follows the same rule, so a clock that restarts adds nothing for that
                    // step and continues from its new value
                    if (this.state.lastTimeMs >= 0 && millis >= this.state.lastTimeMs) {
                        this.state.accumTimeMs += millis - this.state.lastTimeMs;
                    }
                    this.state.lastTimeMs = millis;
                    registerCapability(Capability.CapabilityType.GenericSpeed);
                    // speed is this packet's reading while distance and duration are the
                    // accumulated totals, not the raw readings
                    this.state.latest = new SpeedGenericData(gcPacket.timestamp, speed, Distance.ofMetreValue(this.state.accumDistance), Duration.fromMillisRaw(this.state.accumTimeMs), (byte) 0);
                    SpeedData speedData = this.state.latest;
                    log.verbose("notifySpeedData", speedData);
                    if (!this.listeners.isEmpty()) {
                        // the record is captured in a final local and posted, so listeners run
                        // outside the lock and receive this packet's record even if latest has
                        // changed since
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                for (SpeedDataListener listener : GenericSpeedHelper.this.listeners) {
                                    listener.onSpeedData(speedData);
                                }
                            }
                        });
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * immutable record of one speed reading with the distance and duration totals at that packet
     */
    static final class SpeedGenericData implements SpeedData {
        final Distance distance;
        final Duration duration;
        final Speed speed;
        final Timestamp2 timestamp;

        private SpeedGenericData(Timestamp2 timestamp, Speed speed, Distance distance, Duration duration) {
            this.timestamp = timestamp;
            this.speed = speed;
            this.distance = distance;
            this.duration = duration;
        }

        SpeedGenericData(Timestamp2 timestamp, Speed speed, Distance distance, Duration duration, byte marker) {
            this(timestamp, speed, distance, duration);
        }

        @Override
        public final Timestamp2 getTimestamp() {
            return this.timestamp;
        }

        @Override
        public final String toString() {
            return "SpeedGenericData [" + this.timestamp.millis + " " + this.speed + " " + this.distance + " " + this.duration.millis + "]";
        }
    }

    /**
     * lastDistance and lastTimeMs start at -1, the negative baseline processPacket reads as no
     * reading yet, so the first complete packet leaves both totals at zero
     */
    static final class SpeedState {
        long accumTimeMs;
        double accumDistance;
        SpeedData latest;
        double lastDistance;
        long lastTimeMs;

        private SpeedState() {
            this.lastDistance = -1.0d;
            this.accumDistance = 0.0d;
            this.lastTimeMs = -1;
            this.accumTimeMs = 0;
        }

        SpeedState(byte marker) {
            this();
        }
    }
}
