/*
 * Simulates a sensor by producing synthetic packets instead of reading hardware. connect registers
 * a battery helper plus a helper chosen by device type, sets running and starts a repeating
 * DelayedTask. Each run of the task sends a battery packet, then the product's own packet built
 * from sine waves, a decaying ramp or cadence event simulators. disconnect only clears running.
 * The next run of the task then stops the task and posts DISCONNECTED, and the state notifiers are
 * posted to the handler throughout. getState follows whether the task is running, and unsupported
 * device types throw AssertionError in connect and in the task.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import unnamed.Capability.CapabilityType;
import unnamed.Connector.ConnectionState;

public final class SimDevice extends DeviceBase
{
    /**
     * Every state notifier is posted here, so callback state changes arrive on this handler's
     * thread.
     */
    final LogHandler handler = LogHandler.create("SIMDevice");
    /**
     * These helpers stay null until connect creates the one or ones for the device type. The task
     * touches only the helper that matches the same type.
     */
    CpmmHelper powerSimulator = null;
    CpmmDevice cadenceSimulator = null;
    EnvironmentHelper rflktSimulator = null;
    HeartrateHelper heartRateSimulator = null;
    RunDataHandler footpodSimulator = null;
    GearSelectionHelper gearSimulator = null;

    /**
     * Each source is sampled with the milliseconds elapsed since startTime.
     */
    final DoubleFunction heartRateSource = new SineWave(100, 200, 60000);
    final DoubleFunction powerSource = new SineWave(100, 230, 60000);
    final DoubleFunction pedalBalanceSource = new SineWave(0, 100, 300000);
    final DoubleFunction pressureSource = new SineWave(101025, 101625, 30000);
    final DoubleFunction footpodCadenceSource = new SineWave(40, 100, 120000);
    final DoubleFunction footpodSpeedSource = new SineWave(0, 2.3, 60000);
    final DoubleFunction temperatureSource = new SineWave(20, 35, 600000);
    final DoubleFunction rearGearSource = new SineWave(0, 9.99, 30000);
    final DoubleFunction frontGearSource = new SineWave(0, 1.99, 20000);

    /**
     * Drives the simulated battery level for every device type.
     */
    final DoubleFunction rampSource = new DecayRamp();

    /**
     * Gives 100 minus 2 per elapsed second, floored at 2. For example, 10000 ms gives 80, and
     * 49000 ms or later gives 2. The slope is negative, so only the lower-bound branch ever
     * applies.
     */
    final static class DecayRamp implements DoubleFunction
    {
        final double startValue = 100;
        final double lowerBound = 2;
        final double slope = -2; // units per second

        @Override
        public final double apply(final double time)
        {
            double result = startValue + (slope * time / 1000);

            if (slope < 0) {
                if (result < lowerBound) result = lowerBound;
            } else {
                if (result > lowerBound) result = lowerBound;
            }

            return result;
        }
    }


    /**
     * Host handed to every helper. Connection status comes from the running flag, not from the
     * task state, and registered capabilities are forwarded to the device callback.
     */
    private final BaseHelper.Host callbacks = new BaseHelper.Host()
    {
        @Override
        public final boolean isConnected()
        {
            return running;
        }

        @Override
        public final ProductType getMode()
        {
            return connectionParams.getDeviceType();
        }

        @Override
        public final Capability getCapability(final CapabilityType capabilityType)
        {
            return SimDevice.this.getCapability(capabilityType);
        }

        @Override
        public final void onCapabilityRegistered(final CapabilityType capabilityType)
        {
            callback.onCapability(capabilityType);
        }
    };

    /**
     * Set by connect and cleared by disconnect; each run of the task compares it with the task's
     * own running state to finish starting or stopping.
     */
    boolean running;
    /**
     * Battery helper registered for every device type and fed one battery packet on each data run.
     */
    final BatteryHelper dataChannel;

    public SimDevice(final Context context, final ConnectionParams params, final DeviceCallback callback)
    {
        super(context, params, callback);
        // Must be set here because the final logger field is declared without an initializer.
        this.logger = new Logger("SIMDevice-" + params.getIdentifier());
        this.dataChannel = new BatteryHelper(callbacks);
    }

    /**
     * Set as the object is built, so sine time counts from construction, not from connect.
     */
    final long startTime = Duration.monotonicMillis();

    /**
     * Holds the current rate and direction; it starts at lower and rising.
     */
    final static class Oscillator
    {
        final double lower;
        final double upper;
        final double step;

        double current;
        boolean rising;

        public Oscillator(final double lower, final double upper, final double step)
        {
            this.lower = lower;
            this.upper = upper;
            this.step = step;
            this.current = lower;
            this.rising = true;
        }
    }

    /**
     * Produces cumulative events as (event count, event time) pairs, with the event time in 1/1024
     * units of the interval.
     */
    static final class EventSimulator
    {
        long eventCount = 0;
        long nextTime = -1L;
        double accumulated = 0.0;
        final Oscillator oscillator;
        Pair<Long, Long> lastEvent;

        EventSimulator(final double cadenceLower, final double cadenceUpper, final double step)
        {
            this.oscillator = new Oscillator(cadenceLower, cadenceUpper, step);
        }

        /**
         * Returns a pair only when time has reached nextTime, and null otherwise. The first call
         * anchors nextTime to time, so it always emits (0, 0). With 60..70 step 1, the rate
         * becomes 61, the interval about 983.6, nextTime moves to time + 983 and accumulated grows
         * by about 1007.2.
         */
        public final Pair<Long, Long> next(final long time)
        {
            Pair<Long , Long> result = null;

            if (this.nextTime == -1) {
                this.nextTime = time;
            }

            if (time >= this.nextTime) {
                // Bounce the rate between the oscillator's limits
                final Oscillator osc = this.oscillator;
                double rpm;
                if (osc.rising) {
                    // Stepping past a limit reverses instead. With 40..60 step 2 at 60 rising, 62
                    // exceeds 60, so the rate becomes 58 and starts falling.
                    rpm = osc.current + osc.step;
                    if (rpm > osc.upper) {
                        rpm = osc.current - osc.step;
                        osc.rising = false;
                    }
                } else {
                    rpm = osc.current - osc.step;
                    if (rpm < osc.lower) {
                        rpm = osc.current + osc.step;
                        osc.rising = true;
                    }
                }
                osc.current = rpm;

                // One event every 60000 / rate units of time, e.g. 1000 at a rate of 60.
                final double interval = 1/osc.current*60*1000;
                // Captured before the increments, so each pair reports the count and time of the
                // event just reached.
                result = new Pair<>(eventCount, Math.round(accumulated));
                eventCount += 1;
                // The cast truncates the fractional part of each interval, while accumulated keeps
                // it.
                nextTime = (long)(interval + nextTime);
                accumulated += 1024*interval/1000;
            }

            // lastEvent is overwritten on every call, so it is null after a call with no event.
            lastEvent = result;

            return result;
        }
    }

    /**
     * A and B fill the first and second halves of a CscmPacket. A runs at 40..60 in steps of 2,
     * B at 240..360 in steps of 5.
     */
    private final EventSimulator cadenceEventsA = new EventSimulator(40, 60, 2);
    private final EventSimulator cadenceEventsB = new EventSimulator(240, 360, 5);
    /**
     * Single event stream used for WAHOO_RPM, bouncing between 60 and 70 in steps of 1.
     */
    final EventSimulator cadenceEvents = new EventSimulator(60, 70, 1);
    /**
     * Accumulates a running total from its sine samples; the footpod branch uses this total as
     * distance.
     */
    final Sampler footpodDistance = new Sampler(new SineWave(0, 12.5, 60000));

    /**
     * Each run first settles start or stop against running and returns if either applies;
     * otherwise it emits one battery packet and then the packet for the device type.
     */
    final DelayedTask dataTask = DelayedTask.create(100, "SIMDevice.Data", new Runnable()
    {
        @Override
        public final void run()
        {
            final long tickCount = dataTask.tickCount();
            // True only when tickCount is a multiple of 1000. Power, environment, heart rate,
            // footpod and gear data are sent only on those runs.
            final boolean oneSecond = tickCount % 1000 == 0;
            final long time = Duration.millisSince(startTime);

            // The first run after running is set but the task is stopped starts the task and
            // reports CONNECTED without sending data.
            if (SimDevice.this.running && !dataTask.isRunning()) {
                dataTask.start();
                handler.post(new ConnectedNotifier(SimDevice.this));
                return;
            }

            // This is how disconnect completes: the run that sees running cleared stops the task
            // and reports DISCONNECTED.
            if (!SimDevice.this.running && dataTask.isRunning()) {
                dataTask.stop();
                handler.post(new DisconnectedNotifier(SimDevice.this));
                return;
            }

            // Wall-clock time stamps the packets, while the separate elapsed time drives the
            // sources.
            final long now = System.currentTimeMillis();

            final ProductType productType = connectionParams.getDeviceType();

            // Cast to int below, so the fractional part is dropped, e.g. 79.9 becomes 79.
            final double level = rampSource.apply(time);

            // Gear products get a battery percent packet, and every other type gets a battery
            // level packet.
            switch (productType) {
                case GENERIC_GEAR_SELECTION:
                case SHIMANO_DI2:
                    final BatteryPercentPacket packet2 = new BatteryPercentPacket((int)level);
                    logger.verbose("SIMULATING", packet2);
                    dataChannel.processPacket(packet2);
                    break;
                default:
                    final BatteryLevelPacket packet1 = new BatteryLevelPacket((int)level);
                    logger.verbose("SIMULATING", packet1);
                    dataChannel.processPacket(packet1);
            }

            final int heartRate;
            final int power;
            final float pedalBalance;
            final int cadence;
            final int distance;
            final float speed;
            final double pressure;
            final float stride;
            final double temperature;

            switch (productType) {
                case GENERIC_BIKE_POWER:
                    if (oneSecond) {
                        power = (int)powerSource.apply(time);
                        pedalBalance = (float)pedalBalanceSource.apply(time);
                        final PowerReport report = new PowerReport(now, power);
                        report.setPedalPowerBalance(true, pedalBalance);
                        logger.verbose("SIMULATING", report);
                        powerSimulator.processPacket(report);
                    }

                    // cadenceSimulator is set for power devices only when the name contains
                    // PWR-SPD-CAD, so other power devices send power alone.
                    if (cadenceSimulator != null) {
                        // Both streams advance with tickCount on every run; a packet is sent if
                        // either emits, with the silent half left null.
                        final Pair<Long, Long> first = cadenceEventsA.next(tickCount);
                        final Pair<Long, Long> second = cadenceEventsB.next(tickCount);

                        if (first != null || second != null) {
                            final Integer firstCount;
                            final Integer firstTime;

                            if (first != null) {
                                // The count and time are narrowed to int, while the second
                                // stream's count stays Long.
                                firstCount = first.first.intValue();
                                firstTime = first.second.intValue();
                            } else {
                                firstCount = null;
                                firstTime = null;
                            }

                            final Long secondCount;
                            final Integer secondTime;

                            if (second != null) {
                                secondCount = second.first;
                                secondTime = second.second.intValue();
                            } else {
                                secondCount = null;
                                secondTime = null;
                            }

                            final CscmPacket packet = new CscmPacket(now, firstCount, firstTime, secondCount, secondTime);
                            logger.verbose("SIMULATING", packet);
                            cadenceSimulator.processPacket(packet);
                        }
                    }

                    break;

                case WAHOO_RPM:
                {
                    final Pair<Long, Long> event = cadenceEvents.next(tickCount);

                    if (event != null) {
                        final CscmPacket packet = new CscmPacket(now, event.first.intValue(), event.second.intValue(), null, null);
                        logger.verbose("SIMULATING", packet);
                        cadenceSimulator.processPacket(packet);
                    }

                    break;
                }

                // Only the battery packet is sent for this type, so the cadence helper that
                // connect registers for it receives nothing here.
                case WAHOO_RPM_SPEED:
                    break;

                case WAHOO_BLUESC:
                {
                    final Pair<Long, Long> first = cadenceEventsA.next(tickCount);
                    final Pair<Long, Long> second = cadenceEventsB.next(tickCount);

                    if (first != null || second != null) {
                        final Integer firstCount;
                        final Integer firstTime;

                        if (first != null) {
                            firstCount = first.first.intValue();
                            firstTime = first.second.intValue();
                        } else {
                            firstCount = null;
                            firstTime = null;
                        }

                        final Long secondCount;
                        final Integer secondTime;

                        if (second != null) {
                            secondCount = second.first;
                            secondTime = second.second.intValue();
                        } else {
                            secondCount = null;
                            secondTime = null;
                        }

                        final CscmPacket packet = new CscmPacket(now, firstCount, firstTime, secondCount, secondTime);
                        logger.verbose("SIMULATING", packet);
                        cadenceSimulator.processPacket(packet);
                    }

                    break;
                }

                case WAHOO_RFLKT_PLUS:
                    // Returning skips only this run's environment packet; the battery packet has
                    // already gone out.
                    if (!oneSecond) return;
                    pressure = pressureSource.apply(time);
                    temperature = temperatureSource.apply(time);
                    final EnvironmentPacket packet = new EnvironmentPacket(temperature, pressure, Timestamp2.fromEpochMillis(now));
                    logger.verbose("SIMULATING", packet);
                    rflktSimulator.processPacket(packet);
                    break;

                case GENERIC_HEARTRATE:
                    if (!oneSecond) return;
                    heartRate = (int)heartRateSource.apply(time);
                    final HrmPacket hrd = new HrmPacket(heartRate, now);
                    logger.verbose("SIMULATING", hrd);
                    heartRateSimulator.processPacket(hrd);
                    break;

                case GENERIC_FOOTPOD:
                    if (!oneSecond) return;
                    cadence = (int)footpodCadenceSource.apply(time);

                    // Accumulate the sampled value into a running total
                    final Sampler sampler = footpodDistance;
                    final double elapsed = time;
                    final double value = sampler.generator.apply(elapsed);
                    if (sampler.maximum != -Float.MAX_VALUE) {
                        // Passes the new sample, the previous sample and the time since the
                        // previous sample; the sentinel marks that no previous sample exists yet.
                        sampler.value = FlowRate.integrateStep(value, sampler.maximum, elapsed - sampler.count);
                    }
                    // value is added on every call. It still holds the last span when the guard
                    // above skipped integration.
                    sampler.sum += sampler.value;
                    // The stored sample and time become the previous ones for the next run.
                    sampler.maximum = value;
                    sampler.count = elapsed;

                    // Stride takes the sample just stored.
                    stride = (float)(footpodDistance.maximum != -Float.MAX_VALUE ? footpodDistance.maximum : 0.0);
                    // The running total is truncated to whole units for the packet.
                    distance = (int)footpodDistance.sum;
                    speed = (float)footpodSpeedSource.apply(time);

                    logger.verbose("SIMULATING", footpodSimulator);

                    footpodSimulator.processPacket(new RscmPacket(cadence, distance, stride, speed, true));
                    break;

                case GENERIC_GEAR_SELECTION:
                case SHIMANO_DI2:
                    if (!oneSecond) return;

                    // The sampled gear values are truncated to integer gear indexes.
                    final GearPosition front = new GearPosition(GearSide.FRONT, (int)frontGearSource.apply(time), 2);
                    final GearPosition rear = new GearPosition(GearSide.REAR, (int)rearGearSource.apply(time), 10);

                    gearSimulator.processPacket(new GearSelectionPacket(front, rear));
                    break;

                default:
                    // Reaching this means connect accepted a type that has no data case, so the
                    // task fails.
                    throw new AssertionError(productType + " not simulated yet");
            }

        }
    });

    /**
     * Posts CONNECTING first and then registers the battery helper, so it is present for every
     * type before the type-specific helper is added.
     */
    @Override
    public final void connect()
    {
        handler.post(new ConnectingNotifier(this));
        registerHelper(dataChannel);

        final ConnectionParams params = connectionParams;
        final ProductType type = params.getDeviceType();

        switch (type) {
            case WAHOO_RPM_SPEED:
                cadenceSimulator = new CpmmDevice(callbacks);
                registerHelper(cadenceSimulator);
                break;
            case WAHOO_RPM:
                cadenceSimulator = new CpmmDevice(callbacks);
                registerHelper(cadenceSimulator);
                break;
            case WAHOO_BLUESC:
                cadenceSimulator = new CpmmDevice(callbacks);
                registerHelper(cadenceSimulator);
                break;
            case GENERIC_BIKE_POWER:
                powerSimulator = new CpmmHelper(callbacks);
                registerHelper(powerSimulator);

                // Power devices whose name contains this marker also get cadence, which the task
                // then sends with every power run.
                if (params.getName().contains("PWR-SPD-CAD")) {
                    cadenceSimulator = new CpmmDevice(callbacks);
                    registerHelper(cadenceSimulator);
                }
                break;
            case GENERIC_HEARTRATE:
                heartRateSimulator = new HeartrateHelper(callbacks);
                registerHelper(heartRateSimulator);
                break;
            case GENERIC_FOOTPOD:
                footpodSimulator = new RunDataHandler(callbacks);
                registerHelper(footpodSimulator);
                break;
            case WAHOO_RFLKT_PLUS:
                rflktSimulator = new EnvironmentHelper(context, callbacks);
                registerHelper(rflktSimulator);
                break;
            case GENERIC_GEAR_SELECTION:
            case SHIMANO_DI2:
                gearSimulator = new GearSelectionHelper(callbacks);
                registerHelper(gearSimulator);
                break;
            default:
                // Unsupported types fail here, before running is set or the task is started.
                throw new AssertionError(type + " not simulated yet");
        }
        // running must be set before the task starts; otherwise the first run would see the task
        // running with running cleared and stop it again.
        this.running = true;
        if (!dataTask.isRunning()) dataTask.start();
        handler.post(new ConnectedNotifier(this));
    }

    @Override
    public final void disconnect()
    {
        // Only the flag is cleared here; the task stops on its next run and posts DISCONNECTED
        // then.
        this.running = false;
        handler.post(new DisconnectingNotifier(this));
    }


    @Override
    public final ConnectionState getState()
    {
        // Follows the task rather than running, so it still reads CONNECTED after disconnect until
        // the task's next run stops it.
        return dataTask.isRunning() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public final String getName()
    {
        return connectionParams.getName();
    }


    @Override
    public final Logger getLogger()
    {
        return logger;
    }

    final Logger logger;
}
