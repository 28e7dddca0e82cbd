/*
 * Derives running motion and smoothness events from motion data, taking dedicated motion packets
 * directly and converting running-type MAM packets into the same motion packet form. processMotion
 * keeps the previous packet and a device time calculator in the shared state: the first packet
 * only seeds them, and each later one yields step rate, per-motion axis values, ground contact
 * time and vertical oscillation from wrapped counter differences. After posting the motion event,
 * it combines that event's axes with a speed sample from the state's speed source, when one is
 * present and close enough in time, to compute smoothness for smoothness listeners. Every state
 * access happens under the state lock.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArraySet;

public class MamHelper extends BaseHelper implements MotionListener, SmoothnessListener {
    private static final Logger log = new Logger("MAM_Helper");
    private final Context context;
    /**
     * one copy-on-write set per event kind, so dispatch loops iterate a snapshot while listeners
     * are added or cleared concurrently
     */
    final CopyOnWriteArraySet<RunMotionListener> motionListeners = new CopyOnWriteArraySet<>();
    private final MamState state = new MamState((byte) 0);
    final CopyOnWriteArraySet<RunSmoothnessListener> smoothnessListeners = new CopyOnWriteArraySet<>();

    static final class RunMotionData extends BaseEventData implements MotionListener.RunMotionEvent {
        private final Timestamp2 deviceTime;
        private final Duration groundContactTime;
        private final long motionCount;
        private final FlowRate stepRate;
        private final Distance verticalOscillation;
        private final double xAxis;
        private final double yAxis;
        private final double zAxis;

        public RunMotionData(Timestamp2 timestamp, Timestamp2 deviceTime, long motionCount, FlowRate stepRate, double xAxis, double yAxis, double zAxis, Duration groundContactTime, Distance verticalOscillation) {
            super(timestamp);
            this.deviceTime = deviceTime;
            this.motionCount = motionCount;
            this.stepRate = stepRate;
            this.xAxis = xAxis;
            this.yAxis = yAxis;
            this.zAxis = zAxis;
            this.groundContactTime = groundContactTime;
            this.verticalOscillation = verticalOscillation;
        }

        @Override
        public final double getXAxis() {
            return this.xAxis;
        }

        @Override
        public final double getYAxis() {
            return this.yAxis;
        }

        @Override
        public final double getZAxis() {
            return this.zAxis;
        }

        @Override
        public final String toString() {
            return "RunMotionData [gct=" + this.groundContactTime + " vertOcs=" + this.verticalOscillation + " devTime=" + this.deviceTime + " motionCount=" + this.motionCount + " x=" + this.xAxis + " y=" + this.yAxis + " z=" + this.zAxis + " stepRate=" + this.stepRate + "]";
        }
    }

    static final class RunSmoothnessData extends BaseEventData implements SmoothnessListener.SmoothnessEvent {
        private final int color;
        private final MotionListener.RunMotionEvent runMotion;
        private final double smoothness;

        public RunSmoothnessData(Timestamp2 timestamp, double smoothness, int color, MotionListener.RunMotionEvent runMotion) {
            super(timestamp);
            this.smoothness = smoothness;
            this.color = color;
            this.runMotion = runMotion;
        }

        @Override
        public final String toString() {
            return "RunSmoothnessData [smoothness=" + this.smoothness + ", color=" + this.color + "]";
        }
    }

    /**
     * lastPacket is the baseline for the next deltas, totalMotionCount the running sum of motion
     * deltas, and speedData the speed source smoothness depends on; active gates whether
     * clearListeners stops that source
     */
    final class MamState {
        boolean active;
        WFTimestamp3 calculator;
        MotionPacket lastPacket;
        MotionListener.RunMotionEvent runMotionData;
        SmoothnessListener.SmoothnessEvent smoothnessData;
        SpeedSource speedData;
        int totalMotionCount;

        private MamState() {
        }

        MamState(byte b) {
            this();
        }
    }

    public MamHelper(Context context, Host host) {
        super(host);
        this.context = context;
    }

    @Override
    public final void addListener(RunMotionListener listener) {
        this.motionListeners.add(listener);
    }

    @Override
    public final void addListener(RunSmoothnessListener listener) {
        this.smoothnessListeners.add(listener);
    }

    @Override
    protected final void clearListeners() {
        this.motionListeners.clear();
        this.smoothnessListeners.clear();
        synchronized (this.state) {
            // stop is called only when a speed source exists and active is set; the source is cast
            // to SmoothnessCounter, so in that case it has to be of that type
            if (!(this.state.speedData == null || !this.state.active)) {
                ((SmoothnessCounter) this.state.speedData).stop();
            }
        }
    }

    @Override
    public final void processPacket(Packet packet) {
        switch (packet.type) {
            case MAM_Packet:
                MamPacket mamPacket = (MamPacket) packet;
                // only running activity produces motion data; other activity types are ignored
                switch (mamPacket.activityType) {
                    case RUNNING:
                        // motion count and jerk are required; ground contact and vertical
                        // oscillation are optional and passed as null when their flags are off,
                        // which makes processMotion skip those values
                        if (!mamPacket.hasMotionCount) {
                            log.error("process_MAM_Packet_Running no motion count info");
                            return;
                        }
                        RunningInfo runningInfo = (RunningInfo) mamPacket.activityInfo;
                        if (!runningInfo.hasJerk) {
                            log.error("process_MAM_Packet_Running no jerk info");
                            return;
                        } else {
                            processMotion(new MotionPacket(mamPacket.timestampMillis, runningInfo.accumSquaredJerkX, runningInfo.accumSquaredJerkY, runningInfo.accumSquaredJerkZ, mamPacket.motionCount, mamPacket.lastMotionEventTime, runningInfo.hasGroundContact ? Integer.valueOf(runningInfo.accumGroundContactTimeMs) : null, runningInfo.hasVerticalOscillation ? Integer.valueOf(runningInfo.accumVerticalOscillationMm) : null));
                            return;
                        }
                    default:
                        return;
                }
            case TXMAC_Packet:
                // these packets already arrive in motion packet form
                processMotion((MotionPacket) packet);
                return;
            default:
                return;
        }
    }

    private void processMotion(MotionPacket p) {
        synchronized (this.state) {
            long ts = p.timestampMillis;
            // the first packet has no predecessor to subtract from, so it only seeds the device
            // time calculator and becomes lastPacket at the end; no event is produced for it
            if (this.state.calculator == null) {
                this.state.calculator = new WFTimestamp3("MAM_Helper");
                this.state.calculator.update(p.motionCountTime1024, ts);
            } else {
                this.state.calculator.update(p.motionCountTime1024, ts);
                Timestamp2 devTime = Timestamp2.fromMillis(this.state.calculator.currentDeviceTimeMs);
                // counters wrap around, so deltas are masked to their bit widths
                int deltaMotion = (p.motionCount - this.state.lastPacket.motionCount) & 0xff;
                int deltaX = (p.maX - this.state.lastPacket.maX) & 16777215;
                int deltaY = (p.maY - this.state.lastPacket.maY) & 16777215;
                int deltaZ = (p.maZ - this.state.lastPacket.maZ) & 16777215;
                this.state.totalMotionCount += deltaMotion;
                // example: 10 motions over a 4000 ms device interval gives 10 * 60000 / 4000 = 150
                // per minute; a zero or negative interval gives zero
                FlowRate stepRate = this.state.calculator.deltaMs > 0.0d ? FlowRate.fromPerMinute(((double) deltaMotion) * 60000.0d / this.state.calculator.deltaMs) : FlowRate.ZERO;
                // -1 marks the axes when no motion happened in the interval, avoiding a division
                // by zero
                double x = -1.0d;
                double y = -1.0d;
                double z = -1.0d;
                if (deltaMotion > 0) {
                    x = ((double) deltaX) / ((double) deltaMotion);
                    y = ((double) deltaY) / ((double) deltaMotion);
                    z = ((double) deltaZ) / ((double) deltaMotion);
                }
                Duration gct = null;
                // ground contact is a 16-bit accumulation, so its wrapped delta is divided per
                // motion, for example 2500 ms over 10 motions gives 250 ms; both packets must
                // carry the value
                if (deltaMotion > 0 && p.hasGctMs() && this.state.lastPacket.hasGctMs()) {
                    gct = Duration.fromMillis((long) ((double) ((p.getGctMs() - this.state.lastPacket.getGctMs()) & 65535) / ((double) deltaMotion)));
                }
                Distance verticalOscillation = null;
                if (deltaMotion > 0 && p.hasVerticalOsc() && this.state.lastPacket.hasVerticalOsc()) {
                    verticalOscillation = Distance.ofMillimeters(((double) ((p.getVerticalOsc() - this.state.lastPacket.getVerticalOsc()) & 65535)) / ((double) deltaMotion));
                }
                Timestamp2 now = Timestamp2.fromMillis(ts);
                // the event carries arrival time as its timestamp and the calculator's device time
                // separately
                this.state.runMotionData = new RunMotionData(now, devTime, this.state.totalMotionCount, stepRate, x, y, z, gct, verticalOscillation);
                // both capabilities are registered on every packet after the first
                registerCapability(Capability.CapabilityType.RunMotion);
                registerCapability(Capability.CapabilityType.RunSmoothness);
                MotionListener.RunMotionEvent runMotionEvent = this.state.runMotionData;
                if (!this.motionListeners.isEmpty()) {
                    // the event is captured as a final local and posted, so motion listeners run
                    // outside the lock
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            for (RunMotionListener motionListener : motionListeners) {
                                motionListener.onRunMotion(runMotionEvent);
                            }
                        }
                    });
                }
                // the monitor is already held by this thread, and Java monitors are reentrant, so
                // this does not block
                synchronized (state) {
                    if (state.runMotionData == null) {
                        log.warn("process_smoothness cannot calculate smoothness, no runMotionData");
                    } else if (state.speedData != null) {
                        SpeedSource.SpeedSample speedSample = state.speedData.getSpeedSample();
                        if (speedSample == null) {
                            log.warn("process_smoothness cannot calculate smoothness, no speedData");
                        } else {
                            Timestamp2 runTime = state.runMotionData.getTimestamp();
                            Timestamp2 speedTime = speedSample.timestamp;
                            Duration dt = Duration.between(runTime, speedTime);
                            // a difference above 10000 ms between the motion event and the speed
                            // sample skips smoothness with a warning
                            if (dt.millis > 10000) {
                                log.warn("process_smoothness cannot calculate smoothness, runMotionData & speedData are too far apart. run=", runTime.millis, "speedData=", speedTime.millis, "delta=", dt);
                            } else {
                                double smoothness = RunningSmoothnessCalculator.calculateSmoothness(state.runMotionData.getXAxis(), state.runMotionData.getYAxis(), state.runMotionData.getZAxis(), speedSample.speed.metersPerSecond);
                                // only a positive smoothness produces an event; its color comes
                                // from the same smoothness value
                                if (smoothness > 0.0d) {
                                    state.smoothnessData = new RunSmoothnessData(runTime, smoothness, RunningSmoothnessCalculator.speedToColor(smoothness), state.runMotionData);
                                    SmoothnessListener.SmoothnessEvent smoothnessEvent = state.smoothnessData;
                                    if (!smoothnessListeners.isEmpty()) {
                                        // posted like the motion event, so smoothness listeners
                                        // also run outside the lock
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                for (RunSmoothnessListener smoothnessListener : smoothnessListeners) {
                                                    smoothnessListener.onRunSmoothness(smoothnessEvent);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // set after both branches, so each later packet's deltas cover only the interval since
            // the preceding motion packet
            this.state.lastPacket = p;
        }
    }
}
