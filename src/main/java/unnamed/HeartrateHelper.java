/*
 * Tracks heart rate from dedicated heart rate packets and from measurement packets with a
 * HEARTRATE_BPM value, which are rewrapped as heart rate packets so both follow one path. Each
 * plausible reading feeds an Integrator created on the first one, and its last rate, average rate,
 * accumulated beats and elapsed time form a new latest record under the state lock. Listeners
 * receive only a no-argument notification; the record itself is read through getLatest, which
 * takes the same lock.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

public class HeartrateHelper extends BaseHelper implements HeartRateCapability {
    private static final Logger log = new Logger("HRM_Helper");
    /**
     * copy-on-write, so the posted notification loop iterates a snapshot while listeners are added
     * or cleared concurrently
     */
    final CopyOnWriteArraySet<HeartRateCapability.HeartRateListener> listeners = new CopyOnWriteArraySet<>();
    private final HeartrateState state;

    /**
     * immutable record; avgBpm, accumBeats and accumPeriod cover the span since the first accepted
     * reading, bpm only the newest one
     */
    static final class HeartrateData extends BaseEventData implements HeartRateCapability.HeartRateData {
        private final FlowRate avgBpm;
        private final double accumBeats;
        private final Duration accumPeriod;
        private final FlowRate bpm;

        public HeartrateData(Timestamp2 timestamp, FlowRate bpm, FlowRate avgBpm, double accumBeats, Duration accumPeriod) {
            super(timestamp);
            this.bpm = bpm;
            this.avgBpm = avgBpm;
            this.accumBeats = accumBeats;
            this.accumPeriod = accumPeriod;
        }

        @Override
        public final FlowRate getBpm() {
            return this.bpm;
        }

        @Override
        public final String toString() {
            return "Heartrate.Data [bpm=" + this.bpm.getPerMinute() + " avg=" + this.avgBpm.getPerMinute() + " accumBeats=" + this.accumBeats + " accumPeriodMs=" + this.accumPeriod.millis + " " + this.timestamp.millis + "]";
        }
    }

    /**
     * integrator stays null until the first accepted reading; latest stays null until then too, so
     * getLatest returns null before any valid reading
     */
    static final class HeartrateState {
        HeartRateCapability.HeartRateData latest;
        Integrator integrator;

        private HeartrateState() {
        }

        HeartrateState(byte b) {
            this();
        }
    }

    public HeartrateHelper(Host host) {
        super(host);
        this.state = new HeartrateState((byte) 0);
    }

    @Override
    public final void addListener(HeartRateCapability.HeartRateListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public final HeartRateCapability.HeartRateData getLatest() {
        HeartRateCapability.HeartRateData heartRateData;
        // locking pairs this read with the write in processHeartrate, so a caller on another
        // thread sees a completely built record
        synchronized (this.state) {
            heartRateData = this.state.latest;
        }
        return heartRateData;
    }

    @Override
    protected final void clearListeners() {
        this.listeners.clear();
    }

    @Override
    public final void processPacket(Packet packet) {
        if (packet.isType(Packet.PacketType.HRM_Packet)) {
            processHeartrate((HrmPacket) packet);
        } else if (packet.isType(Packet.PacketType.GCMeasurementPacket)) {
            GcMeasurementPacket gcPacket = (GcMeasurementPacket) packet;
            Integer bpm = (Integer) gcPacket.getMeasurement(MetricCapability.Metric.HEARTRATE_BPM);
            if (bpm != null) {
               // the measurement packet's timestamp carries over, so integration uses measurement
               // time rather than arrival time
               processHeartrate(new HrmPacket(bpm.intValue(), gcPacket.timestampMillis));
            }
        }
    }

    private void processHeartrate(final HrmPacket p) {
        synchronized (this.state) {
            int beatsPerMinute = p.bpm;
            // drop implausible readings
            if (beatsPerMinute > 0 && beatsPerMinute < 230) {
                long ts = p.timestampMillis;
                Timestamp2 timestamp = Timestamp2.fromEpochMillis(ts);
                if (this.state.integrator == null) {
                    // the first reading seeds the integrator with zero elapsed time, so the first
                    // record has zero accumulated beats and an average equal to the reading; the
                    // capability is registered only here, once per helper
                    this.state.integrator = new Integrator(Integrator.RateType.PER_MINUTE, beatsPerMinute, ts);
                    registerCapability(Capability.CapabilityType.Heartrate);
                } else {
                    this.state.integrator.addSample(beatsPerMinute, ts);
                }
                FlowRate bpm = FlowRate.fromPerMinute(this.state.integrator.lastRate);
                FlowRate avgBpm = FlowRate.fromPerMinute(this.state.integrator.getAvgRate());
                double accumBeats = this.state.integrator.accumulatedEvents;
                Duration duration = Duration.fromMillis(this.state.integrator.getElapsedMs());
                this.state.latest = new HeartrateData(timestamp, bpm, avgBpm, accumBeats, duration);
                HeartRateCapability.HeartRateData latest = this.state.latest;
                log.verbose("notifyHeartrateData", latest);
                if (!this.listeners.isEmpty()) {
                    // the notification is posted, so listeners run outside this lock
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // listeners get no data; a getLatest call from within
                            // onHeartrateUpdated returns whatever record is current then, which
                            // may be newer than the one that triggered this post
                            for (HeartRateCapability.HeartRateListener onHeartrateUpdated : listeners) {
                                onHeartrateUpdated.onHeartrateUpdated();
                            }
                        }
                    });
                    return;
                }
                return;
            }
            log.info("process_HRM_Packet ignoring heartrate", Integer.valueOf(beatsPerMinute));
        }
    }
}
