/*
 * Turns motion packets of the X_COUNTING activity into cumulative XMotionData events. Each rolling
 * counter in the packet feeds its own CodedValueAccumulator: the motion count and three times in
 * 1/1024-second units. The last-motion device time feeds a WFTimestamp3 tracker. All of these live
 * in XMotionState and are used only under its lock. An event is built, the XMotion capability
 * registered and listeners notified only when an accumulator or the tracker is first created or
 * reports a change.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

public class XMotionHelper extends BaseHelper implements OrientationCapability {
    private static final Logger log = new Logger("XMotion_Helper");
    final CopyOnWriteArraySet<OrientationListener> listeners = new CopyOnWriteArraySet<>();
    private final XMotionState state = new XMotionState();

    /**
     * Each of the three durations is null when the packet it came from carried a negative value
     * for that counter.
     */
    static final class XMotionData extends BaseEventData implements XMotionDataCapability {
        private final long accumMotionCount;
        private final Timestamp2 lastMotionDeviceTime;
        private final Duration accumMovingTime;
        private final Duration accumCorrectPosTime;
        private final Duration accumIncorrectPosTime;
        private final Orientation deviceOrientation;

        public XMotionData(Timestamp2 timestamp, long accumCtfMotionCount, Timestamp2 lastTxMacTime, Duration accumMovingTime, Duration accumCorrectPosTime, Duration accumIncorrectPosTime, Orientation deviceOrientation) {
            super(timestamp);
            this.accumMotionCount = accumCtfMotionCount;
            this.lastMotionDeviceTime = lastTxMacTime;
            this.accumMovingTime = accumMovingTime;
            this.accumCorrectPosTime = accumCorrectPosTime;
            this.accumIncorrectPosTime = accumIncorrectPosTime;
            this.deviceOrientation = deviceOrientation;
        }

        @Override
        public final String toString() {
            return "XMotionData [accumCorrectPosTime=" + this.accumCorrectPosTime + " accumIncorrectPosTime=" + this.accumIncorrectPosTime + " accumMotionCount=" + this.accumMotionCount + " accumMovingTime=" + this.accumMovingTime + " deviceOrientation=" + this.deviceOrientation + " lastMotionDeviceTime=" + this.lastMotionDeviceTime + " " + this.timestamp.millis + "]";
        }
    }

    static final class XMotionState {
        /**
         * yAccumulator accumulates accumCorrectPosTime1024s and zAccumulator
         * accumIncorrectPosTime1024s. Each is created on the first non-negative value and then
         * kept.
         */
        CodedValueAccumulator yAccumulator;
        CodedValueAccumulator zAccumulator;
        /**
         * Accumulates the packet's motionCount, with the packet's motionMaxValue passed at
         * creation. Its totalDelta becomes the event's motion count.
         */
        CodedValueAccumulator timeAccumulator;
        /**
         * Accumulates accumMovingTime1024s; its totalDelta divided by 1024 gives the moving time
         * in seconds.
         */
        CodedValueAccumulator xAccumulator;
        XMotionDataCapability data;
        /**
         * Fed with each packet's lastMotionEventTime. Its currentDeviceTimeMs becomes the event's
         * last-motion time.
         */
        WFTimestamp3 txMacTracker;
        /**
         * Used only to tell the first packet from later ones; it is replaced on every X_COUNTING
         * packet.
         */
        MamPacket lastPacket;

        XMotionState() {
        }
    }

    public XMotionHelper(Host host) {
        super(host);
    }

    @Override
    public final void processPacket(Packet packet) {
        switch (packet.type) {
            case MAM_Packet:
                MamPacket mamPacket = (MamPacket) packet;
                // Packets of any other activity type, and all other packet types, are ignored.
                if (mamPacket.activityType == DataMode.X_COUNTING) {
                    Timestamp2 timestamp = mamPacket.timestamp;
                    long eventTime = timestamp.millis;
                    XCountInfo info = (XCountInfo) mamPacket.activityInfo;
                    synchronized (this.state) {
                        boolean dataChanged;
                        Duration accumIncorrectPosTime;
                        // The first packet creates the tracker and the count accumulator and
                        // forces dataChanged true, so it always yields an event.
                        if (this.state.lastPacket == null) {
                            dataChanged = true;
                            this.state.txMacTracker = new WFTimestamp3("TXMAC_Helper");
                            this.state.txMacTracker.update(mamPacket.lastMotionEventTime, eventTime);
                            this.state.timeAccumulator = new CodedValueAccumulator(mamPacket.motionCount, eventTime, mamPacket.motionMaxValue);
                        } else {
                            // The non-short-circuit | makes both update calls run even when the
                            // first one already reports a change.
                            dataChanged = false | this.state.txMacTracker.update(mamPacket.lastMotionEventTime, eventTime);
                            dataChanged = this.state.timeAccumulator.update(mamPacket.motionCount, eventTime) | dataChanged;
                        }
                        Duration accumMovingTime = null;
                        // A negative value means the counter is absent. Its duration stays null,
                        // and an existing accumulator is neither updated nor dropped.
                        if (info.accumMovingTime1024s >= 0) {
                            int delta = info.accumMovingTime1024s;
                            if (this.state.xAccumulator == null) {
                                dataChanged = true;
                                // 65535 is passed as the limit for these 16-bit time counters.
                                this.state.xAccumulator = new CodedValueAccumulator(delta, eventTime, 65535L);
                            } else {
                                dataChanged |= this.state.xAccumulator.update(delta, eventTime);
                            }
                            // Converts 1/1024-second units to seconds; a totalDelta of 2048 gives
                            // 2.0 seconds.
                            accumMovingTime = Duration.fromSeconds(((double) this.state.xAccumulator.totalDelta) / 1024.0d);
                        }
                        Duration accumCorrectPosTime = null;
                        if (info.accumCorrectPosTime1024s >= 0) {
                            int delta = info.accumCorrectPosTime1024s;
                            if (this.state.yAccumulator == null) {
                                dataChanged = true;
                                this.state.yAccumulator = new CodedValueAccumulator(delta, eventTime, 65535L);
                            } else {
                                dataChanged |= this.state.yAccumulator.update(delta, eventTime);
                            }
                            accumCorrectPosTime = Duration.fromSeconds(((double) this.state.yAccumulator.totalDelta) / 1024.0d);
                        }
                        if (info.accumIncorrectPosTime1024s >= 0) {
                            int delta = info.accumIncorrectPosTime1024s;
                            if (this.state.zAccumulator == null) {
                                dataChanged = true;
                                this.state.zAccumulator = new CodedValueAccumulator(delta, eventTime, 65535L);
                            } else {
                                dataChanged |= this.state.zAccumulator.update(delta, eventTime);
                            }
                            accumIncorrectPosTime = Duration.fromSeconds(((double) this.state.zAccumulator.totalDelta) / 1024.0d);
                        } else {
                            accumIncorrectPosTime = null;
                        }
                        // Stored before the change check, so every later packet takes the update
                        // path.
                        this.state.lastPacket = mamPacket;
                        if (dataChanged) {
                            long motionCount = this.state.timeAccumulator.totalDelta;
                            Timestamp2 lastTxMacTime = Timestamp2.fromMillis(this.state.txMacTracker.currentDeviceTimeMs);
                            Orientation deviceOrientation = info.deviceOrientation;
                            this.state.data = new XMotionData(timestamp, motionCount, lastTxMacTime, accumMovingTime, accumCorrectPosTime, accumIncorrectPosTime, deviceOrientation);
                            registerCapability(Capability.CapabilityType.XMotion);
                            // Captured in a local variable so the posted task delivers this event
                            // even if a later packet replaces state.data first.
                            XMotionDataCapability data = this.state.data;
                            log.verbose("notifyXMotionData", data);
                            if (!this.listeners.isEmpty()) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        for (OrientationListener listener : XMotionHelper.this.listeners) {
                                            listener.onXMotionData(data);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    return;
                }
                return;
            default:
                break;
        }
    }

    @Override
    public final void addListener(OrientationListener listener) {
        this.listeners.add(listener);
    }

    @Override
    protected final void clearListeners() {
        this.listeners.clear();
    }
}
