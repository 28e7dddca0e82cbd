/*
 * Turns measurement packets that carry a grade reading into grade data events. processPacket reads
 * the GRADE metric and, under the state lock, stores a new record as the latest value, registers
 * the generic grade capability and posts a task that hands the record to each registered listener.
 * Packets of any other type, and measurement packets without a grade, change nothing.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericGradeHelper extends BaseHelper implements GradeListener {
    private static final Logger log = new Logger("GenericGradeHelper");
    /**
     * copy-on-write set, so the posted dispatch loop iterates a snapshot while addListener or
     * clearListeners change it from another thread; adding the same listener twice keeps one entry
     */
    final CopyOnWriteArraySet<GradeDataListener> listeners;
    private final GradeState state;

    public GenericGradeHelper(Host host) {
        super(host);
        state = new GradeState((byte) 0);
        listeners = new CopyOnWriteArraySet<>();
    }

    @Override
    public final void addListener(final GradeDataListener listener) {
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
                Angle grade = (Angle) gcPacket.getMeasurement(MetricCapability.Metric.GRADE);
                if (grade != null) {
                    // state doubles as the lock that orders concurrent updates of latest
                    synchronized (this.state) {
                        registerCapability(Capability.CapabilityType.GenericGrade);
                        this.state.latest = new GradeGenericData(gcPacket.timestamp, grade, (byte) 0);
                        GradeListener.GradeData gradeData = this.state.latest;
                        log.verbose("notifyGradeData", gradeData);
                        if (!this.listeners.isEmpty()) {
                            // the record is captured in a final local and delivered by a posted
                            // task, so listeners run outside this lock and see the value from this
                            // packet even if a later packet has replaced latest by then
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    for (GradeDataListener listener : GenericGradeHelper.this.listeners) {
                                        listener.onGradeData(gradeData);
                                    }
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * immutable pairing of one grade reading with the timestamp of the packet it came from
     */
    static final class GradeGenericData implements GradeListener.GradeData {
        final Angle grade;
        final Timestamp2 timestamp;

        private GradeGenericData(Timestamp2 timestamp, Angle angle) {
            this.timestamp = timestamp;
            this.grade = angle;
        }

        GradeGenericData(Timestamp2 timestamp, Angle angle, byte marker) {
            this(timestamp, angle);
        }

        @Override
        public final Timestamp2 getTimestamp() {
            return this.timestamp;
        }

        @Override
        public final String toString() {
            return "GradeGenericData [" + this.timestamp.millis + " " + this.grade + "]";
        }
    }

    static final class GradeState {
        GradeListener.GradeData latest;

        private GradeState() {
        }

        GradeState(byte marker) {
            this();
        }
    }
}
