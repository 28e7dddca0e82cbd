/*
 * Turns incoming packets of the RSCM type into five kinds of running event data: step rate, speed,
 * stride length, total distance and step count. processPacket takes the whole shared RunState lock
 * for each packet and handles each present field in turn. A field feeds an Integrator or
 * CodedValueAccumulator, which is created on its first sample, and that first sample also
 * registers the matching capability. Each field then builds an immutable data object, stores it as
 * the latest value and posts one task per feature to the inherited handler. That task later hands
 * the object to every listener in the feature's set, and addListener and clearListeners change
 * those sets from any thread.
 */
package unnamed;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * handlers for Running features:
 * <ul>
 * <li>Running Speed
 * <li>Running Distance
 * <li>Stride Length
 * <li>Step Count
 * <li>Step Rate
 * </ul>
 */
public class RunDataHandler extends BaseHelper implements DistanceEvents, SpeedEvents, RateEvents, StepsEvents, StrideEvents {

    /**
     * Shared by every instance, and used only for verbose tracing of each data object before it is
     * dispatched.
     */
    private static final Logger eventHelper = new Logger("RSCM_Helper");
    /**
     * Holds the accumulators and latest data, and is also the monitor that processPacket locks, so
     * it must never be replaced.
     */
    private final RunState runState = new RunState();
    /**
     * Copy-on-write sets let listeners be added or cleared while a posted task is iterating: the
     * loop walks a snapshot and throws no ConcurrentModificationException. Adding the same
     * listener twice keeps one entry, so it is notified once.
     */
    final Set<DistanceEvents.RunDistanceListener> distanceListeners = new CopyOnWriteArraySet<DistanceEvents.RunDistanceListener>();
    final Set<SpeedEvents.RunSpeedListener> speedListeners = new CopyOnWriteArraySet<SpeedEvents.RunSpeedListener>();
    final Set<RateEvents.RunStepRateListener> rateListeners = new CopyOnWriteArraySet<RateEvents.RunStepRateListener>();
    final Set<StepsEvents.RunStepsListener> stepsListeners = new CopyOnWriteArraySet<StepsEvents.RunStepsListener>();
    final Set<StrideEvents.RunStrideListener> strideListeners = new CopyOnWriteArraySet<StrideEvents.RunStrideListener>();

    public RunDataHandler(BaseHelper.Host host) {
        super(host);
    }

    @Override
    public final void processPacket(Packet rawData) {
        // Packets of any other type are ignored, leaving state and listeners untouched.
        if (rawData.isType(Packet.PacketType.RSCM_Packet)) {
            // The cast relies on the isType check just above.
            final RscmPacket data = (RscmPacket) rawData;
            // Every accumulator and latest-data field in runState is read and replaced under this
            // one lock, so two packets processed concurrently cannot interleave their updates.
            synchronized (runState) {
                // The packet's millisecond time drives every accumulator, while the Timestamp2
                // object is only copied into the data objects.
                final long now = data.timestampMillis;
                final Timestamp2 timestamp = data.timestamp;

                if (data.hasCadence()) // cadence measured per minute
                {
                    int cycleRpm = data.getCadenceRpm();
                    // The null check marks the first cadence sample, which seeds the integrator
                    // with that rate and time. The capability is therefore registered once, and
                    // only later samples go through addSample.
                    if (runState.stepRateAccumulator == null) {
                        runState.stepRateAccumulator = new Integrator(Integrator.RateType.PER_MINUTE, cycleRpm, now);
                        registerCapability(Capability.CapabilityType.RunStepRate);
                    } else {
                        runState.stepRateAccumulator.addSample(cycleRpm, now);
                    }

                    // All four values are read back from the integrator after this sample is
                    // folded in, so the data object reflects the state including the current
                    // packet.
                    FlowRate stepRate = FlowRate.fromPerMinute(runState.stepRateAccumulator.lastRate);
                    FlowRate averageRate = FlowRate.fromPerMinute(runState.stepRateAccumulator.getAvgRate());
                    double accumSteps = runState.stepRateAccumulator.accumulatedEvents;
                    Duration period = Duration.fromMillis(runState.stepRateAccumulator.getElapsedMs());
                    runState.stepRateData = new StepRateData(timestamp, stepRate, averageRate, accumSteps, period);

                    // The posted task captures this local rather than reading runState.stepRateData
                    // later, because the next packet replaces that field with a new object.
                    final RateEvents.Data data2 = runState.stepRateData;
                    eventHelper.verbose("notifyRunStepRateData", data2);
                    // Skipping the post when nobody listens saves a task. The set is read again
                    // when the task runs, so a listener added in between still receives this data,
                    // and one cleared in between does not.
                    if (!rateListeners.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                for (RateEvents.RunStepRateListener listener : rateListeners) {
                                    listener.onRunStepRateData(data2);
                                }
                            }
                        });
                    }

                }

                if (data.hasSpeed()) // speed measured in meters/sec
                {
                    double speed = data.getSpeedMps();
                    if (runState.speedAccumulator == null) {
                        // With a per-second rate in meters per second, the integrator's
                        // accumulatedEvents is read below as meters covered.
                        runState.speedAccumulator = new Integrator(Integrator.RateType.PER_SECOND, speed, now);
                        registerCapability(Capability.CapabilityType.RunSpeed);
                    } else {
                        runState.speedAccumulator.addSample(speed, now);
                    }

                    Speed speed2 = Speed.fromMetersPerSecond(runState.speedAccumulator.lastRate);
                    Speed averageSpeed = Speed.fromMetersPerSecond(runState.speedAccumulator.getAvgRate());
                    Distance distance = Distance.ofMeters(runState.speedAccumulator.accumulatedEvents);
                    Duration period = Duration.fromMillis(runState.speedAccumulator.getElapsedMs());
                    runState.speedData = new SpeedData(timestamp, speed2, averageSpeed, distance, period);

                    final SpeedEvents.Data data2 = runState.speedData;
                    eventHelper.verbose("notifyRunSpeedData", data2);
                    if (!speedListeners.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                for (SpeedEvents.RunSpeedListener listener : speedListeners) {
                                    listener.onRunSpeedData(data2);
                                }
                            }
                        });
                    }
                }

                // Stride needs no history, so each packet's length is wrapped as it stands and
                // reported.
                if (data.hasStrideLength()) {
                    Distance stride = Distance.ofMeters(data.getStrideLengthMeters());
                    runState.strideData = new StrideData(timestamp, stride);

                    final StrideEvents.Data data2 = runState.strideData;
                    eventHelper.verbose("notifyRunStrideData", data2);
                    if (!strideListeners.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                for (StrideEvents.RunStrideListener listener : strideListeners) {
                                    listener.onRunStrideData(data2);
                                }
                            }
                        });
                    }

                    // Unlike the other features, this runs for every packet that carries stride
                    // length, because there is no accumulator whose creation marks the first
                    // sample.
                    registerCapability(Capability.CapabilityType.RunStride);
                }

                if (data.hasTotalDistance()) {
                    // The total arrives in tenths of a meter, and the accumulator works in those
                    // units until the conversion below.
                    long totalDecimeter = data.getTotalDistance1_10m();
                    if (runState.distanceAccumulator == null) {
                        // The first reading becomes the baseline, so later distance is measured
                        // from it, not from the device's absolute total.
                        runState.distanceAccumulator = new CodedValueAccumulator(totalDecimeter, now, 0xFFFFFFFFL);
                        registerCapability(Capability.CapabilityType.RunDistance);
                    } else {
                        runState.distanceAccumulator.update(totalDecimeter, now);
                    }

                    // Dividing by 10.0 rather than 10 keeps the fraction: a totalDelta of 1234
                    // tenths gives 123.4 meters.
                    Distance accumDistance = Distance.ofMeters(runState.distanceAccumulator.totalDelta / 10.0);
                    // Whatever getValue returns is passed to fromMillis, so it is treated as
                    // milliseconds.
                    Duration accumPeriod = Duration.fromMillis(runState.distanceAccumulator.getValue());

                    runState.distanceData = new DistanceData(timestamp, accumDistance, accumPeriod);
                    final DistanceEvents.Data data2 = runState.distanceData;
                    eventHelper.verbose("notifyRunDistanceData", data2);
                    if (!distanceListeners.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                for (DistanceEvents.RunDistanceListener listener : distanceListeners) {
                                    listener.onRunDistanceData(data2);
                                }
                            }
                        });
                    }
                }

                if (data.hasTime()) // this field carries the total number of steps
                {
                    long steps = data.getTime();
                    if (runState.stepsAccumulator == null) {
                        // As with distance, the first count is the baseline, so reported steps
                        // start from zero at the first packet.
                        runState.stepsAccumulator = new CodedValueAccumulator(steps, now, 0xFFFFFFFFL);
                        registerCapability(Capability.CapabilityType.RunSteps);
                    } else {
                        runState.stepsAccumulator.update(steps, now);
                    }

                    // totalDelta is taken as the step count without scaling, unlike distance,
                    // which divides by ten.
                    long accumSteps = runState.stepsAccumulator.totalDelta;
                    Duration accumPeriod = Duration.fromMillis(runState.stepsAccumulator.getValue());
                    runState.stepsData = new StepsData(timestamp, accumSteps, accumPeriod);
                    final StepsEvents.Data data2 = runState.stepsData;
                    eventHelper.verbose("notifyRunStepsData", data2);
                    if (!stepsListeners.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                for (StepsEvents.RunStepsListener listener : stepsListeners) {
                                    listener.onRunStepsData(data2);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public final void addListener(final DistanceEvents.RunDistanceListener listener) {
        distanceListeners.add(listener);
    }

    @Override
    public final void addListener(final SpeedEvents.RunSpeedListener listener) {
        speedListeners.add(listener);
    }

    @Override
    public final void addListener(final RateEvents.RunStepRateListener listener) {
        rateListeners.add(listener);
    }

    @Override
    public final void addListener(final StepsEvents.RunStepsListener listener) {
        stepsListeners.add(listener);
    }

    @Override
    public final void addListener(final StrideEvents.RunStrideListener listener) {
        strideListeners.add(listener);
    }

    @Override
    protected final void clearListeners() {
        distanceListeners.clear();
        speedListeners.clear();
        rateListeners.clear();
        stepsListeners.clear();
        strideListeners.clear();
    }

    /**
     * Every field is read and written only inside processPacket's synchronized block. Code
     * elsewhere that reads these fields must also lock this object to see consistent values.
     */
    final class RunState // latest data and accumulators, guarded by synchronizing on this object
    {
        private RunState() {
        } // only Outer can construct

        /**
         * The latest data per feature is replaced wholesale on each packet and never mutated. It
         * stays null until its field first appears.
         */
        DistanceEvents.Data distanceData;
        SpeedEvents.Data speedData;
        RateEvents.Data stepRateData;
        StepsEvents.Data stepsData;
        StrideEvents.Data strideData;

        // integrators used for calculating speed, distance, etc.
        CodedValueAccumulator distanceAccumulator;
        Integrator stepRateAccumulator; // per minute -> rate
        Integrator speedAccumulator; // mps  -> speed
        /**
         * Fed by the packet's time field, as noted in processPacket.
         */
        CodedValueAccumulator stepsAccumulator;
    }

    /**
     * An immutable snapshot of one step-rate update, whose final fields let it be handed to
     * listeners on another thread without further locking.
     */
    static final class StepRateData extends BaseEventData implements RateEvents.Data {
        private final FlowRate stepRate;
        private final FlowRate averageRate;
        private final double accumSteps;
        /**
         * Despite the name, this holds a Duration. It comes from the integrator's elapsed
         * milliseconds.
         */
        private final Duration periodMs;

        public StepRateData(Timestamp2 timestamp, FlowRate stepRate, FlowRate averageRate, double accumSteps, Duration period) {
            super(timestamp);
            this.stepRate = stepRate;
            this.averageRate = averageRate;
            this.accumSteps = accumSteps;
            this.periodMs = period;
        }

        @Override
        public final String toString() {
            // Prints the whole Duration for the period and formats accumulated steps with the
            // shared formatter, because they are a double.
            return "RunStepRate.Data [stepRate=" + stepRate + " accumSteps=" + formatter.format(accumSteps) + " accumPeriodMs=" + periodMs + " " + timestamp.millis + "]";
        }
    }

    /**
     * Carries distance since the first distance packet and the accumulator's period. It is
     * immutable.
     */
    static final class DistanceData extends BaseEventData implements DistanceEvents.Data {
        private final Distance distance;
        private final Duration periodMs;

        public DistanceData(Timestamp2 timestamp, Distance distance, Duration period) {
            super(timestamp);
            this.distance = distance;
            this.periodMs = period;
        }

        @Override
        public final String toString() {
            return "RunDistanceData [accumDist=" + distance + " accumPeriodMs=" + periodMs.millis + " " + timestamp.millis + "]";
        }
    }

    // RunSpeed
    static final class SpeedData extends BaseEventData implements SpeedEvents.Data {
        /**
         * Instantaneous speed, average speed and distance all come from the same speed integrator
         * at one moment.
         */
        private final Speed speed;
        private final Speed averageSpeed;
        private final Distance distance;
        private final Duration periodMs;

        public SpeedData(Timestamp2 timestamp, Speed speed, Speed averageSpeed, Distance distance, Duration period) {
            super(timestamp);
            this.speed = speed;
            this.averageSpeed = averageSpeed;
            this.distance = distance;
            this.periodMs = period;
        }

        @Override
        public final String toString() {
            return "Data [speed=" + speed + " avg=" + averageSpeed + ", accumDist=" + distance + ", accumPeriodMs=" + periodMs.millis + " " + timestamp.millis + "]";
        }
    }

    // StepsData
    static final class StepsData extends BaseEventData implements StepsEvents.Data {
        /**
         * A long count taken directly from the steps accumulator's totalDelta.
         */
        private final long steps;
        private final Duration periodMs;

        public StepsData(Timestamp2 timestamp, long steps, Duration period) {
            super(timestamp);
            this.steps = steps;
            this.periodMs = period;
        }

        @Override
        public final String toString() {
            return "RunStepsData [accumSteps=" + steps + " accumPeriodMs=" + periodMs.millis + " " + timestamp.millis + "]";
        }
    }

    //  StrideData
    static final class StrideData extends BaseEventData implements StrideEvents.Data {
        /**
         * Only the latest stride length is kept; no average or total is derived.
         */
        private final Distance stride;

        public StrideData(Timestamp2 timestamp, Distance stride) {
            super(timestamp);
            this.stride = stride;
        }

        @Override
        public final String toString() {
            return "RunStrideData [" + stride + " " + timestamp.millis + "]";
        }
    }
}
