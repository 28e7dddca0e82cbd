/*
 * Builds power data events from measurement packets that carry power, energy and elapsed workout
 * time together; a packet missing any of the three is logged and dropped. Under the state lock,
 * energy and time readings become running totals that only grow: the difference between
 * consecutive readings is added, and a step where a reading goes down or no earlier reading exists
 * adds nothing. The current power plus those totals form the latest record, which is posted to
 * each registered listener.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericPowerHelper extends BaseHelper implements GenericPowerCapability {
    private static final Logger log = new Logger("GenericPowerHelper");
    /**
     * copy-on-write, so the posted dispatch loop iterates a snapshot while listeners are added or
     * cleared concurrently
     */
    final CopyOnWriteArraySet<PowerDataListener> listeners;
    private final PowerState state;

    public GenericPowerHelper(Host host) {
        super(host);
        state = new PowerState((byte) 0);
        listeners = new CopyOnWriteArraySet<>();
    }

    @Override
    public final void addListener(final PowerDataListener listener) {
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
                Power power = (Power) gcPacket.getMeasurement(MetricCapability.Metric.POWER);
                Energy energy = (Energy) gcPacket.getMeasurement(MetricCapability.Metric.ENERGY);
                Duration duration = (Duration) gcPacket.getMeasurement(MetricCapability.Metric.ELAPSED_WORKOUT_TIME);
                // all three metrics are required; a partial packet changes no state, so
                // accumulation resumes from the last complete packet
                if (power == null || energy == null || duration == null) {
                    log.error("process_GCMeasurementPacket insufficient data", power, energy, duration);
                    return;
                }
                synchronized (this.state) {
                    double joules = energy.joules;
                    // only count energy increases; a negative last value means no sample yet
                    if (!(this.state.lastPower < 0.0d || joules < this.state.lastPower)) {
                        this.state.accumPower += joules - this.state.lastPower;
                    }
                    this.state.lastPower = joules;
                    long millis = duration.millis;
                    // elapsed time uses the same rule: a first reading or a backward jump adds
                    // nothing and only moves the baseline
                    if (this.state.lastTimeMs >= 0 && millis >= this.state.lastTimeMs) {
                        this.state.accumTimeMs += millis - this.state.lastTimeMs;
                    }
                    this.state.lastTimeMs = millis;
                    registerCapability(Capability.CapabilityType.GenericPower);
                    // the record carries this packet's instantaneous power but energy and duration
                    // as totals since the first complete packet, not the raw readings
                    this.state.latest = new PowerGenericData(gcPacket.timestamp, power, Energy.fromJoules(this.state.accumPower), Duration.fromMillisRaw(this.state.accumTimeMs), (byte) 0);
                    PowerListener.PowerData powerData = this.state.latest;
                    log.verbose("notifyPowerData", powerData);
                    if (!this.listeners.isEmpty()) {
                        // the record is captured as a final local and delivered by a posted task,
                        // so listeners run outside the lock and get this packet's record even if
                        // latest changes first
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                for (PowerDataListener listener : GenericPowerHelper.this.listeners) {
                                    listener.onPowerData(powerData);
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
     * immutable record; the field named averagePower holds the accumulated energy total passed in,
     * and duration the accumulated elapsed time
     */
    static final class PowerGenericData implements PowerListener.PowerData {
        final Duration duration;
        final Energy averagePower;
        final Power power;
        final Timestamp2 timestamp;

        private PowerGenericData(Timestamp2 timestamp, Power power, Energy averagePower, Duration duration) {
            this.timestamp = timestamp;
            this.power = power;
            this.averagePower = averagePower;
            this.duration = duration;
        }

        PowerGenericData(Timestamp2 timestamp, Power power, Energy averagePower, Duration duration, byte marker) {
            this(timestamp, power, averagePower, duration);
        }

        @Override
        public final Timestamp2 getTimestamp() {
            return this.timestamp;
        }

        @Override
        public final Power getPower() {
            return this.power;
        }

        @Override
        public final String toString() {
            return "PowerGenericData [" + this.timestamp.millis + " " + this.power + " " + this.averagePower + " " + this.duration.millis + "]";
        }
    }

    /**
     * lastPower and lastTimeMs start at -1, the negative baseline that processPacket treats as no
     * reading yet, so the first complete packet only sets the baselines and leaves both totals at
     * zero
     */
    static final class PowerState {
        long accumTimeMs;
        double accumPower;
        PowerListener.PowerData latest;
        double lastPower;
        long lastTimeMs;

        private PowerState() {
            this.lastPower = -1.0d;
            this.accumPower = 0.0d;
            this.lastTimeMs = -1;
            this.accumTimeMs = 0;
        }

        PowerState(byte marker) {
            this();
        }
    }
}
