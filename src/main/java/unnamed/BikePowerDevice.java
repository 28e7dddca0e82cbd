/*
 * Connects to an ANT+ bike power meter through the ANT+ plugin and turns its callbacks into
 * PowerReport and CrankSpeedPacket events. onContextReady requests plugin access; when the access
 * result arrives with a non-null handle, the handle goes to the calibration helper and each data
 * receiver below is subscribed to it. The receivers share one PowerState and write it only while
 * synchronized on it, while CTF torque pairing lives in a TorqueAccumulator with its own lock.
 * Most receivers only record values; reports are emitted by calculated power, by pedal balance
 * while no calculated power exists, and by the crank coasting path.
 */
package unnamed;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.EnumSet;

import unnamed.PowerData.Source;
import unnamed.DeviceBase.DeviceCallback;

class BikePowerDevice extends AntPluginSensor {
    private final Logger logger;
    /**
     * Built once per device; the access callback stores the plugin handle in its crankState, and
     * each crank torque event with non-null data asks it to schedule a crank length query.
     */
    private final CrankPowerMeterCalibrationHelper calibrationHelper;
    /**
     * Pairs raw CTF events with calculated-torque events by a shared key and turns each matched
     * pair into accumulated crank torque.
     */
    private final TorqueAccumulator torqueAccumulator = new TorqueAccumulator();
    /**
     * Latest values from all receivers; its monitor is also the lock every receiver takes before
     * writing.
     */
    private final PowerState powerState = new PowerState();

    /**
     * A null result code is only logged. Otherwise onRequestResult and the calibration helper both
     * receive the handle even when it is null, so the helper's copy is set to null on a failed
     * request, and subscriptions happen only for a non-null handle.
     */
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> pluginAccessReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
        @Override
        public final void onResultReceived(final AntPlusBikePowerPcc result, final RequestAccessResult resultCode, final DeviceState initialDeviceState) {
            BikePowerDevice.this.logger.debug("<< PCC onResultReceived", resultCode, initialDeviceState);
            if (resultCode == null) {
                BikePowerDevice.this.logger.error("onResultReceived requestAccessResult null");
            } else {
                BikePowerDevice.this.onRequestResult(result);
                final CrankPowerMeterCalibrationHelper calibrationHelper = BikePowerDevice.this.calibrationHelper;
                calibrationHelper.logger.debug("setAntPlusBikePowerPcc", result);
                synchronized (calibrationHelper.crankState) {
                    calibrationHelper.crankState.pcc = result;
                }
                if (result != null) {
                    BikePowerDevice.this.logger.info(">> PCC subscribeRawCrankTorqueDataEvent");
                    result.subscribeRawCrankTorqueDataEvent(BikePowerDevice.this.crankTorqueReceiver);
                    BikePowerDevice.this.logger.info(">> PCC subscribeRawWheelTorqueDataEvent");
                    result.subscribeRawWheelTorqueDataEvent(BikePowerDevice.this.wheelTorqueReceiver);
                    BikePowerDevice.this.logger.info(">> PCC subscribeRawCtfDataEvent");
                    result.subscribeRawCtfDataEvent(BikePowerDevice.this.ctfDataReceiver);
                    BikePowerDevice.this.logger.info(">> PCC subscribeRawPowerOnlyDataEvent");
                    result.subscribeRawPowerOnlyDataEvent(BikePowerDevice.this.powerOnlyReceiver);
                    BikePowerDevice.this.logger.info(">> PCC subscribePedalPowerBalanceEvent");
                    result.subscribePedalPowerBalanceEvent(BikePowerDevice.this.pedalBalanceReceiver);
                    BikePowerDevice.this.logger.info(">> PCC subscribePedalSmoothnessEvent");
                    result.subscribePedalSmoothnessEvent(BikePowerDevice.this.pedalSmoothnessReceiver);
                    BikePowerDevice.this.logger.info(">> PCC subscribeTorqueEffectivenessEvent");
                    result.subscribeTorqueEffectivenessEvent(BikePowerDevice.this.torqueEffectivenessReceiver);
                    BikePowerDevice.this.logger.info(">> PCC subscribeCalculatedPowerEvent");
                    result.subscribeCalculatedPowerEvent(BikePowerDevice.this.calculatedPowerReceiver);
                    BikePowerDevice.this.logger.info(">> PCC subscribeCalculatedTorqueEvent");
                    result.subscribeCalculatedTorqueEvent(BikePowerDevice.this.calculatedTorqueReceiver);
                    BikePowerDevice.this.logger.info(">> PCC subscribeInstantaneousCadenceEvent");
                    result.subscribeInstantaneousCadenceEvent(BikePowerDevice.this.cadenceReceiver);
                    BikePowerDevice.this.logger.info(">> PCC subscribeManufacturerSpecificDataEvent");
                    result.subscribeManufacturerSpecificDataEvent(BikePowerDevice.this.manufacturerDataReceiver);
                } else {
                    BikePowerDevice.this.logger.error("onResultReceived antPlusBikePowerPcc null");
                }
            }
        }
    };

    /**
     * Manufacturer-specific bytes are only logged at verbose level and never reach PowerState or
     * any report.
     */
    private final AntPlusCommonPcc.IManufacturerSpecificDataReceiver manufacturerDataReceiver = new AntPlusCommonPcc.IManufacturerSpecificDataReceiver() {
        @Override
        public final void onNewManufacturerSpecificData(final long timestamp, final EnumSet<EventFlag> eventFlags, final byte[] bytes) {
            BikePowerDevice.this.logger.verbose("IManufacturerSpecificDataReceiver", "timestamp", timestamp, "eventFlags", eventFlags, "bytes", bytes);
        }
    };
    /**
     * Handles cumulative crank torque and period. A repeated event count does nothing unless the
     * rider is coasting; a new count refreshes accumulated power and advances crankRevTicks by the
     * elapsed period, rescaled when ticks and events moved by different amounts.
     */
    private final AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver crankTorqueReceiver = new AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver() {
        @Override
        public final void onNewRawCrankTorqueData(final long timestamp, final EnumSet<EventFlag> eventFlags, final long eventCount, final long ticks, final BigDecimal period, final BigDecimal torque) {
            // A null torque or period is logged and returns at once, without touching state or
            // scheduling the crank length query.
            if (torque == null) {
                BikePowerDevice.this.logger.error("onNewRawCrankTorqueData accumulatedCrankTorque null");
            }
            else if (period == null) {
                BikePowerDevice.this.logger.error("onNewRawCrankTorqueData accumulatedCrankPeriod null");
            }
            else {
                BikePowerDevice.this.logger.verbose("IRawCrankTorqueDataReceiver", "timestamp", timestamp, "eventFlags", eventFlags, "eventCount", eventCount, "ticks", ticks, "period", period, "torque", torque);
                synchronized (BikePowerDevice.this.powerState) {
                    // An unchanged event count means the meter sent no new crank revolution.
                    if (eventCount == BikePowerDevice.this.powerState.crankEventCount) {
                        // Timestamps are treated as milliseconds, so 2500 ms since the last update
                        // gives 2.5 s; the division happens in float before widening to double.
                        final double elapsedSeconds = (timestamp - BikePowerDevice.this.powerState.timestampMs) / 1000.0f;
                        // Coasting is assumed only after a calculated power of exactly 0 has been
                        // stored (calculatedPower starts at -1) and at least one second has passed
                        // since timestampMs was last set.
                        if (BikePowerDevice.this.powerState.calculatedPower == 0 && elapsedSeconds >= 1.0) {
                            BikePowerDevice.this.logger.verbose("IRawCrankTorqueDataReceiver, Coasting, increment the crankRevTicks");
                            final PowerState powerState = BikePowerDevice.this.powerState;
                            // Resetting timestampMs right after means each advance covers only the
                            // time since the previous one, so over a stop the crank time grows by
                            // the stopped time in steps of at least one second.
                            powerState.crankRevTicks += FixedPointUnits.toFixedPoint10(new BigDecimal(elapsedSeconds));
                            BikePowerDevice.this.powerState.timestampMs = timestamp;
                            BikePowerDevice.this.reportPower();
                        }
                    }
                    else {
                        final long eventDelta = eventCount - BikePowerDevice.this.powerState.crankEventCount;
                        BikePowerDevice.this.powerState.crankEventCount = eventCount;
                        BikePowerDevice.this.powerState.timestampMs = timestamp;
                        // Accumulated power is refreshed on every new crank event, before any
                        // period bookkeeping.
                        BikePowerDevice.this.updateAccumulatedPower(torque, Source.CRANK);
                        // A null crankTicks means no crank baseline exists yet; this event only
                        // seeds ticks, the converted period and the raw period, and no power
                        // report is emitted.
                        if (BikePowerDevice.this.powerState.crankTicks == null) {
                            BikePowerDevice.this.powerState.crankTicks = (int)ticks;
                            BikePowerDevice.this.powerState.crankRevTicks = FixedPointUnits.toFixedPoint10(period);
                            BikePowerDevice.this.powerState.crankPeriod = period;
                        }
                        else {
                            final BigDecimal deltaPeriod = period.subtract(BikePowerDevice.this.powerState.crankPeriod);
                            assert deltaPeriod != null;
                            final long tickDelta = ticks - BikePowerDevice.this.powerState.crankTicks;
                            BigDecimal deltaPeriodFixed;
                            // If ticks advanced as much as events, the period delta is used as is;
                            // otherwise it is scaled by tickDelta/eventDelta in 16-digit
                            // precision, e.g. 2.0 s over eventDelta 4 with tickDelta 2 gives 2.0 /
                            // 4 × 2 = 1.0 s. eventDelta is never zero here because the counts
                            // differ.
                            if (tickDelta == eventDelta) {
                                deltaPeriodFixed = deltaPeriod;
                            }
                            else {
                                deltaPeriodFixed = deltaPeriod.divide(new BigDecimal(eventDelta), MathContext.DECIMAL64).multiply(new BigDecimal(tickDelta), MathContext.DECIMAL64);
                            }
                            assert deltaPeriodFixed != null;
                            BikePowerDevice.this.powerState.crankTicks = (int)ticks;
                            final PowerState powerState2 = BikePowerDevice.this.powerState;
                            // The running crank time grows by the converted delta, while
                            // crankPeriod keeps the raw cumulative value for the next subtraction.
                            powerState2.crankRevTicks += FixedPointUnits.toFixedPoint10(deltaPeriodFixed);
                            BikePowerDevice.this.powerState.crankPeriod = period;
                            BikePowerDevice.this.logger.verbose("onNewRawCrankTorqueData timeMs=" + Timestamp2.currentMillis(), "accumCrankPeriodSec=" + period, "crankRevsTicks_1_1024Sec=", BikePowerDevice.this.powerState.crankRevTicks, "deltaCrankPeriodSec=" + deltaPeriod, "deltaCrankPeriodFixedSec=" + deltaPeriodFixed);
                        }
                    }
                }
                // Runs after the lock is released, for every crank callback with non-null torque
                // and period, repeated event counts included.
                BikePowerDevice.this.calibrationHelper.scheduleGetCrankLength();
            }
        }
    };
    /**
     * Mirrors the crank path for wheel data, converting with toFixedPoint11; there is no coasting
     * case, no power report and no calibration scheduling, and repeated event counts are ignored.
     */
    private final AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver wheelTorqueReceiver = new AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver() {
        @Override
        public final void onNewRawWheelTorqueData(final long timestamp, final EnumSet<EventFlag> eventFlags, final long eventCount, final long ticks, final BigDecimal period, final BigDecimal torque) {
            if (torque == null) {
                BikePowerDevice.this.logger.error("onNewRawWheelTorqueData accumulatedWheelTorque null");
            }
            else if (period == null) {
                BikePowerDevice.this.logger.error("onNewRawWheelTorqueData accumulatedWheelPeriod null");
            }
            else {
                BikePowerDevice.this.logger.verbose("IRawWheelTorqueDataReceiver", "timestamp=", timestamp, "flags=", eventFlags, "count", eventCount, "ticks", ticks, "wheelPeriod", period, "wheelTorque", torque);
                synchronized (BikePowerDevice.this.powerState) {
                    if (eventCount != BikePowerDevice.this.powerState.wheelEventCount) {
                        final long eventDelta = eventCount - BikePowerDevice.this.powerState.wheelEventCount;
                        BikePowerDevice.this.powerState.wheelEventCount = eventCount;
                        // Wheel torque overwrites accumulatedPower and sets the source to WHEEL,
                        // replacing any crank value stored earlier.
                        BikePowerDevice.this.updateAccumulatedPower(torque, Source.WHEEL);
                        if (BikePowerDevice.this.powerState.wheelTicks == null) {
                            BikePowerDevice.this.powerState.wheelTicks = ticks;
                            BikePowerDevice.this.powerState.wheelPeriodAccumulator = FixedPointUnits.toFixedPoint11(period);
                            // wheelTorque is assigned the raw cumulative period, which the next
                            // wheel event subtracts from.
                            BikePowerDevice.this.powerState.wheelTorque = period;
                        }
                        else {
                            BigDecimal deltaPeriod = period.subtract(BikePowerDevice.this.powerState.wheelTorque);
                            assert deltaPeriod != null;
                            final long tickDelta = ticks - BikePowerDevice.this.powerState.wheelTicks;
                            // Same rescaling as the crank path: a 3.0 s delta over eventDelta 3
                            // with tickDelta 1 becomes 1.0 s.
                            if (tickDelta != eventDelta) {
                                deltaPeriod = deltaPeriod.divide(new BigDecimal(eventDelta), MathContext.DECIMAL64).multiply(new BigDecimal(tickDelta), MathContext.DECIMAL64);
                            }
                            assert deltaPeriod != null;
                            BikePowerDevice.this.powerState.wheelTicks = ticks;
                            final PowerState powerState = BikePowerDevice.this.powerState;
                            powerState.wheelPeriodAccumulator += FixedPointUnits.toFixedPoint11(deltaPeriod);
                            BikePowerDevice.this.powerState.wheelTorque = period;
                        }
                    }
                }
            }
        }
    };
    /**
     * Records the CTF event count and cumulative timestamp as the crank baseline and feeds the
     * torque accumulator. The first argument is the key matched against the timestamp given to the
     * calculated-torque receiver.
     */
    private final AntPlusBikePowerPcc.IRawCtfDataReceiver ctfDataReceiver = new AntPlusBikePowerPcc.IRawCtfDataReceiver() {
        @Override
        public final void onNewRawCtfData(final long ctfCount, final EnumSet<EventFlag> set, final long eventCount, final BigDecimal accumulatedTimeStamp, final BigDecimal accumulatedTimestamp, final long ticks) {
            // Only accumulatedTimestamp is checked and used; accumulatedTimeStamp and ticks are
            // ignored.
            if (accumulatedTimestamp == null) {
                BikePowerDevice.this.logger.error("onNewRawCtfData accumulatedTimeStamp null");
            }
            else {
                synchronized (BikePowerDevice.this.powerState) {
                    if (eventCount != BikePowerDevice.this.powerState.ctfEventCount) {
                        BikePowerDevice.this.powerState.ctfEventCount = eventCount;
                        // CTF data replaces rather than adds to the crank baseline: crankTicks
                        // becomes the event count and crankRevTicks the converted cumulative
                        // timestamp, discarding values built by raw crank torque events.
                        BikePowerDevice.this.powerState.crankTicks = (int)eventCount;
                        BikePowerDevice.this.powerState.crankRevTicks = FixedPointUnits.toFixedPoint10(accumulatedTimestamp);
                    }
                    // The accumulator lock is taken while powerState is still held.
                    synchronized (BikePowerDevice.this.torqueAccumulator.state) {
                        BikePowerDevice.this.logger.verbose(new StringBuilder().append("TorqueAccumulator.setRawCtfData: ").append(ctfCount).append(":").append(eventCount).toString());
                        BikePowerDevice.this.torqueAccumulator.state.lastAccumulatedPeriod = eventCount;
                        // Whichever of this callback and the calculated-torque callback arrives
                        // second with the same key triggers accumulation; the first only records
                        // the key. E.g. CTF arrives with key 7, lastCtfCount becomes 7, then
                        // calculated torque with timestamp 7 matches and accumulates.
                        if (ctfCount == BikePowerDevice.this.torqueAccumulator.state.lastCtfCount) {
                            BikePowerDevice.this.torqueAccumulator.updateAccumulatedTorque();
                        }
                        else {
                            BikePowerDevice.this.torqueAccumulator.state.lastCtfCount = ctfCount;
                        }
                    }
                }
            }
        }
    };
    /**
     * Only the two CTF sources feed the accumulator; a calibration-required source is logged, and
     * every other source is ignored.
     */
    private final AntPlusBikePowerPcc.ICalculatedTorqueReceiver calculatedTorqueReceiver = new AntPlusBikePowerPcc.ICalculatedTorqueReceiver() {
        @Override
        public final void onNewCalculatedTorque(final long timestamp, final EnumSet<EventFlag> eventFlags, final AntPlusBikePowerPcc.DataSource source, final BigDecimal calculatedTorque) {
            if (source == null) {
                BikePowerDevice.this.logger.error("onNewCalculatedTorque dataSource null");
            }
            else if (calculatedTorque == null) {
                BikePowerDevice.this.logger.error("onNewCalculatedTorque calculatedTorque null");
            }
            else {
                BikePowerDevice.this.logger.verbose("ICalculatedTorqueReceiver", "timestamp", timestamp, "flags", eventFlags, "source", source, "calculatedToque", calculatedTorque);
                switch (source) {
                case CTF_DATA:
                case INITIAL_VALUE_CTF_DATA: {
                    final TorqueAccumulator accumulator = BikePowerDevice.this.torqueAccumulator;
                    synchronized (accumulator.state) {
                        BikePowerDevice.this.logger.verbose(new StringBuilder().append("TorqueAccumulator.setCalculatedTorque: ").append(timestamp).append(":").append(calculatedTorque).toString());
                        // The torque is stored before the key check, so an unmatched callback
                        // still leaves its value for the next match to use.
                        accumulator.state.calculatedTorque = calculatedTorque;
                        if (timestamp == accumulator.state.lastCtfCount) {
                            accumulator.updateAccumulatedTorque();
                        }
                        else {
                            accumulator.state.lastCtfCount = timestamp;
                        }
                    }
                    break;
                }
                case INVALID_CTF_CAL_REQ: {
                    BikePowerDevice.this.logger.info("Calibration required before torque can be calculated");
                    break;
                }
                default: {
                    break;
                }
                }
            }
        }
    };
    /**
     * Stores instantaneous power once per new event count and advances powerEventCount, which
     * gates the pedal balance receiver; this receiver never emits a report itself.
     */
    private final AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver powerOnlyReceiver = new AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver() {
        @Override
        public final void onNewRawPowerOnlyData(final long timestamp, final EnumSet<EventFlag> eventFlags, final long eventCount, final int power, final long accumPower) {
            BikePowerDevice.this.logger.verbose("IRawPowerOnlyDataReceiver", "timestamp", timestamp, "flags", eventFlags, "eventCount", eventCount, "power", power, "accumPower", accumPower);
            synchronized (BikePowerDevice.this.powerState) {
                if (eventCount != BikePowerDevice.this.powerState.powerEventCount) {
                    BikePowerDevice.this.powerState.powerEventCount = eventCount;
                    BikePowerDevice.this.powerState.powerOnlyPower = power;
                }
            }
        }
    };
    private final AntPlusBikePowerPcc.IInstantaneousCadenceReceiver cadenceReceiver = new AntPlusBikePowerPcc.IInstantaneousCadenceReceiver() {
        @Override
        public final void onNewInstantaneousCadence(final long timestamp, final EnumSet<EventFlag> eventFlags, final AntPlusBikePowerPcc.DataSource source, final int cadence) {
            boolean reportCadence = true;
            if (source == null) {
                BikePowerDevice.this.logger.error("onNewInstantaneousCadence dataSource null");
            }
            else {
                BikePowerDevice.this.logger.verbose("IInstantaneousCadenceReceiver", "timestamp", timestamp, "flags", eventFlags, "dataSource", source, "cadence", cadence);
                // A cadence of -1 is dropped, and forwarded packets carry the wall-clock time
                // rather than the callback timestamp.
                if (cadence != -1) {
                    // Cadence is only forwarded for power-only, wheel torque and coasting sources.
                    switch (source) {
                    case CTF_DATA:
                    case INITIAL_VALUE_CTF_DATA:
                    case INVALID_CTF_CAL_REQ:
                        reportCadence = false;
                        break;
                    case COAST_OR_STOP_DETECTED:
                    case INITIAL_VALUE_POWER_ONLY_DATA:
                    case INITIAL_VALUE_WHEEL_TORQUE_DATA:
                    case POWER_ONLY_DATA:
                    case WHEEL_TORQUE_DATA:
                        break;
                    case INITIAL_VALUE_CRANK_TORQUE_DATA:
                    case CRANK_TORQUE_DATA:
                        reportCadence = false;
                        break;
                    default:
                        reportCadence = false;
                        break;
                    }
                    if (reportCadence) {
                        BikePowerDevice.this.onEvent(new CrankSpeedPacket(System.currentTimeMillis(), cadence));
                    }
                }
            }
        }
    };
    /**
     * Balance is taken at most once per power-only event, and it triggers a report only while no
     * calculated power exists.
     */
    private final AntPlusBikePowerPcc.IPedalPowerBalanceReceiver pedalBalanceReceiver = new AntPlusBikePowerPcc.IPedalPowerBalanceReceiver() {
        @Override
        public final void onNewPedalPowerBalance(final long timestamp, final EnumSet<EventFlag> eventFlags, final boolean rightPedalIndicator, final int pedalPercent) {
            BikePowerDevice.this.logger.verbose("IPedalPowerBalanceReceiver", "timestamp", timestamp, "flags", eventFlags, "rightPedalIndicator", rightPedalIndicator, "pedalPercent", pedalPercent);
            synchronized (BikePowerDevice.this.powerState) {
                // Both counts start at -1, so balance is ignored until a power-only event has
                // arrived, and further balance callbacks are ignored until the next one.
                if (BikePowerDevice.this.powerState.pedalEventCount != BikePowerDevice.this.powerState.powerEventCount) {
                    BikePowerDevice.this.powerState.pedalEventCount = BikePowerDevice.this.powerState.powerEventCount;
                    // A negative percent clears the stored balance and resets the indicator.
                    if (pedalPercent < 0) {
                        BikePowerDevice.this.powerState.rightPedalIndicator = false;
                        BikePowerDevice.this.powerState.pedalPowerPercent = null;
                    }
                    else {
                        BikePowerDevice.this.powerState.rightPedalIndicator = rightPedalIndicator;
                        // The stored value is 100 minus the reported percent, e.g. 48 becomes
                        // 52.0, kept with the indicator flag.
                        BikePowerDevice.this.powerState.pedalPowerPercent = 100.0f - pedalPercent;
                    }
                    // Once a calculated power has been stored, the calculated-power receiver
                    // drives reports instead.
                    if (!BikePowerDevice.this.powerState.hasCalculatedPower()) {
                        BikePowerDevice.this.reportPower();
                    }
                }
            }
        }
    };
    /**
     * Keeps either separate left/right values or one combined value, clearing the other form.
     */
    private final AntPlusBikePowerPcc.IPedalSmoothnessReceiver pedalSmoothnessReceiver = new AntPlusBikePowerPcc.IPedalSmoothnessReceiver() {
        @Override
        public final void onNewPedalSmoothness(final long timestamp, final EnumSet<EventFlag> eventFlags, final long eventCount, final boolean separateSupport, final BigDecimal leftOrCombined, final BigDecimal right) {
            BikePowerDevice.this.logger.verbose("IPedalSmoothnessReceiver", "timestamp", timestamp, "flags", eventFlags, "eventCount", eventCount, "separateSupport", separateSupport, "leftOrCombined", leftOrCombined, "right", right);
            synchronized (BikePowerDevice.this.powerState) {
                if (separateSupport) {
                    BikePowerDevice.this.powerState.leftSmoothness = leftOrCombined;
                    BikePowerDevice.this.powerState.rightSmoothness = right;
                    BikePowerDevice.this.powerState.leftRightSmoothness = null;
                }
                else {
                    BikePowerDevice.this.powerState.leftSmoothness = null;
                    BikePowerDevice.this.powerState.rightSmoothness = null;
                    BikePowerDevice.this.powerState.leftRightSmoothness = leftOrCombined;
                }
            }
        }
    };
    /**
     * Stored as given, possibly null; reportPower includes them only when both are non-null.
     */
    private final AntPlusBikePowerPcc.ITorqueEffectivenessReceiver torqueEffectivenessReceiver = new AntPlusBikePowerPcc.ITorqueEffectivenessReceiver() {
        @Override
        public final void onNewTorqueEffectiveness(final long timestamp, final EnumSet<EventFlag> eventFlags, final long eventCount, final BigDecimal left, final BigDecimal right) {
            BikePowerDevice.this.logger.verbose("ITorqueEffectivenessReceiver", "timestamp", timestamp, "flags", eventFlags, "eventCount", eventCount, "left", left, "right", right);
            synchronized (BikePowerDevice.this.powerState) {
                BikePowerDevice.this.powerState.leftTorqueEffectiveness = left;
                BikePowerDevice.this.powerState.rightTorqueEffectiveness = right;
            }
        }
    };
    /**
     * Only torque-based sources update calculatedPower; power-only and coast sources fall to
     * default and are ignored, leaving powerOnlyPower to the raw power-only receiver.
     */
    private final AntPlusBikePowerPcc.ICalculatedPowerReceiver calculatedPowerReceiver = new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {
        @Override
        public final void onNewCalculatedPower(final long timestamp, final EnumSet<EventFlag> eventFlags, final AntPlusBikePowerPcc.DataSource source, final BigDecimal power) {
            if (source == null) {
                BikePowerDevice.this.logger.error("onNewCalculatedPower dataSource null");
            }
            else if (power == null) {
                BikePowerDevice.this.logger.error("onNewCalculatedPower calculatedPower null");
            }
            else {
                BikePowerDevice.this.logger.verbose("ICalculatedPowerReceiver", "timestamp", timestamp, "flags", eventFlags, "dataSource", source, "power", power);
                switch (source) {
                case CTF_DATA:
                case INITIAL_VALUE_CTF_DATA:
                case INITIAL_VALUE_CRANK_TORQUE_DATA:
                case CRANK_TORQUE_DATA:
                case INITIAL_VALUE_WHEEL_TORQUE_DATA:
                case WHEEL_TORQUE_DATA: {
                    // intValue drops the fraction, so 245.7 becomes 245; a negative result is
                    // logged and not stored.
                    final int intValue = power.intValue();
                    if (intValue < 0) {
                        BikePowerDevice.this.logger.info("Invalid calculated power (" + power + ")");
                    }
                    else {
                        synchronized (BikePowerDevice.this.powerState) {
                            BikePowerDevice.this.powerState.calculatedPower = intValue;
                        }
                        // Called after the lock is released, since reportPower takes the lock
                        // itself.
                        BikePowerDevice.this.reportPower();
                    }
                    break;
                }
                case INVALID_CTF_CAL_REQ: {
                    BikePowerDevice.this.logger.info("Calibration required before power can be calculated");
                    break;
                }
                default: {
                    break;
                }
                }
            }
        }
    };

    /**
     * Multiplies cumulative torque by 32 and truncates to int, e.g. 12.34 gives 394.88 and then
     * 394, and records which path supplied it. The crank receiver, wheel receiver and CTF
     * accumulator all call this, so the latest caller's value is the one reported.
     */
    private void updateAccumulatedPower(final BigDecimal accumulatedTorque, final Source powerSource) {
        synchronized (this.powerState) {
            this.powerState.accumulatedPower = accumulatedTorque.multiply(new BigDecimal(32)).intValue();
            this.powerState.powerSource = powerSource;
        }
    }

    /**
     * Snapshots powerState into one PowerReport stamped with the wall clock and emits it through
     * onEvent while still holding the lock. Power is the calculated value once any exists, else
     * the power-only value, which is -1 if neither has arrived. Optional sections are attached
     * only when their inputs are present, and combined smoothness takes precedence over separate
     * values.
     */
    private void reportPower() {
        this.logger.verbose("reportPower");
        synchronized (this.powerState) {
            final int power = this.powerState.hasCalculatedPower() ? this.powerState.calculatedPower : this.powerState.powerOnlyPower;
            final long currentTimeMillis = System.currentTimeMillis();
            final PowerReport powerReport = new PowerReport(currentTimeMillis, power);
            if (this.powerState.pedalPowerPercent != null) {
                powerReport.setPedalPowerBalance(this.powerState.rightPedalIndicator, this.powerState.pedalPowerPercent.floatValue());
            }
            if (this.powerState.leftRightSmoothness != null) {
                powerReport.setCombinedPedalSmoothness(this.powerState.leftRightSmoothness.floatValue());
            }
            else if (this.powerState.rightSmoothness != null && this.powerState.leftSmoothness != null) {
                powerReport.setPedalSmoothness(this.powerState.leftSmoothness.floatValue(), this.powerState.rightSmoothness.floatValue());
            }
            if (this.powerState.leftTorqueEffectiveness != null && this.powerState.rightTorqueEffectiveness != null) {
                powerReport.setTorqueEffectiveness(this.powerState.leftTorqueEffectiveness.floatValue(), this.powerState.rightTorqueEffectiveness.floatValue());
            }
            if (this.powerState.accumulatedPower != null && this.powerState.powerSource != null) {
                powerReport.setAccumulatedTorque(this.powerState.accumulatedPower.intValue(), this.powerState.powerSource);
            }
            if (this.powerState.wheelTicks != null && this.powerState.wheelPeriodAccumulator != null) {
                powerReport.setWheelData(this.powerState.wheelTicks.longValue(), this.powerState.wheelPeriodAccumulator.intValue());
            }
            if (this.powerState.crankTicks != null && this.powerState.crankRevTicks != null) {
                powerReport.setCrankData(this.powerState.crankTicks.intValue(), this.powerState.crankRevTicks.intValue());
            }
            this.onEvent(powerReport);
        }
    }

    /**
     * The device number tags the logger and goes to the calibration helper, which is built only
     * here and so is reused across connects.
     */
    public BikePowerDevice(final Context context, final SensorConnectionParams powerDeviceParams, final DeviceCallback deviceCallback) {
        super(context, powerDeviceParams, deviceCallback);
        final int deviceNumber = powerDeviceParams.deviceNumber;
        this.logger = new Logger("ANTDevicePower:" + deviceNumber);
        this.calibrationHelper = new CrankPowerMeterCalibrationHelper(deviceNumber, sensorCallbacks);
    }

    @Override
    public final Logger getLogger() {
        return this.logger;
    }

    /**
     * Helpers are registered after super.connect() returns. The CPMM and crank speed helpers
     * are created anew on every call, while the calibration helper is the same instance each time.
     */
    @Override
    public final void connect() {
        super.connect();
        final CpmmHelper cpmmHelper = new CpmmHelper(sensorCallbacks);
        final CrankSpeedHelper crankSpeedHelper = new CrankSpeedHelper(sensorCallbacks);
        this.registerHelper(cpmmHelper);
        this.registerHelper(crankSpeedHelper);
        // The same helper instance that the access callback hands the plugin handle to.
        this.registerHelper(this.calibrationHelper);
    }

    @Override
    protected final void onContextReady(final Context context) {
        // The stored setting is passed as requestAccess's proximity threshold; the outcome arrives
        // in pluginAccessReceiver and state changes in the inherited deviceStateReceiver.
        final int setting = AntSettings.getSetting(context);
        this.logger.info(">> PCC requestAccess AntPlusBikePowerPcc");
        AntPlusBikePowerPcc.requestAccess(context, this.getDeviceNumber(), setting, this.pluginAccessReceiver, this.deviceStateReceiver);
    }

    /**
     * Event counts and both power values use -1 for nothing seen yet, and boxed or BigDecimal
     * fields use null for not yet received, which is how reportPower decides which sections to
     * include.
     */
    final class PowerState
    {
        /**
         * Last raw crank torque event count; a repeat of it selects the coasting check.
         */
        long crankEventCount;
        long wheelEventCount;
        long ctfEventCount;
        /**
         * Copy of powerEventCount at the last processed pedal balance, not a count of its own.
         */
        long pedalEventCount;
        long powerEventCount;
        int powerOnlyPower;
        /**
         * Set only by the calculated-power receiver; a value of 0 enables the coasting path in the
         * crank receiver.
         */
        int calculatedPower;
        BigDecimal leftRightSmoothness;
        BigDecimal leftSmoothness;
        BigDecimal rightSmoothness;
        BigDecimal leftTorqueEffectiveness;
        BigDecimal rightTorqueEffectiveness;
        boolean rightPedalIndicator;
        Float pedalPowerPercent;
        Integer accumulatedPower;
        Source powerSource;
        Long wheelTicks;
        /**
         * Holds the last raw cumulative wheel period, subtracted from the next wheel event's
         * period.
         */
        BigDecimal wheelTorque;
        Integer wheelPeriodAccumulator;
        Integer crankTicks;
        /**
         * Running crank time in toFixedPoint10 units, advanced by crank events and coasting and
         * overwritten by CTF events.
         */
        Integer crankRevTicks;
        BigDecimal crankPeriod;
        /**
         * Callback timestamp of the last new crank event or coasting advance.
         */
        long timestampMs;

        PowerState() {
            this.crankEventCount = -1L;
            this.wheelEventCount = -1L;
            this.ctfEventCount = -1L;
            this.pedalEventCount = -1L;
            this.powerEventCount = -1L;
            this.powerOnlyPower = -1;
            this.calculatedPower = -1;
            this.leftRightSmoothness = null;
            this.leftSmoothness = null;
            this.rightSmoothness = null;
            this.leftTorqueEffectiveness = null;
            this.rightTorqueEffectiveness = null;
            this.rightPedalIndicator = false;
            this.pedalPowerPercent = null;
            this.accumulatedPower = null;
            this.powerSource = Source.UNKNOWN;
            this.wheelTicks = null;
            this.wheelTorque = null;
            this.wheelPeriodAccumulator = null;
            this.crankTicks = null;
            this.crankRevTicks = null;
            this.crankPeriod = null;
            this.timestampMs = 0L;
        }

        final boolean hasCalculatedPower() {
            return this.calculatedPower != -1;
        }
    }

    /**
     * Integrates calculated CTF torque over event counts: each matched pair adds the torque times
     * the number of CTF events since the last accumulation, then publishes the total as
     * accumulated crank power.
     */
    final class TorqueAccumulator
    {
        final TorqueState state;

        TorqueAccumulator() {
            this.state = new TorqueState();
        }

        final void updateAccumulatedTorque() {
            synchronized (this.state) {
                // Nothing happens unless the CTF event count has moved since the last
                // accumulation.
                if (this.state.calculatedTorque != null && this.state.lastEventCount != this.state.lastAccumulatedPeriod) {
                    // The first accumulation seeds the total with the current torque instead of
                    // multiplying.
                    if (-1L == this.state.lastEventCount) {
                        this.state.lastEventCount = this.state.lastAccumulatedPeriod;
                        this.state.accumulatedTorque = this.state.calculatedTorque;
                    }
                    else {
                        // E.g. lastEventCount 10, new count 13 and torque 2.5 add 2.5 × 3 = 7.5.
                        final long eventDelta = this.state.lastAccumulatedPeriod - this.state.lastEventCount;
                        this.state.lastEventCount = this.state.lastAccumulatedPeriod;
                        this.state.accumulatedTorque = this.state.accumulatedTorque.add(this.state.calculatedTorque.multiply(new BigDecimal(eventDelta)));
                        BikePowerDevice.this.logger.verbose(new StringBuilder().append("TorqueAccumulator.updateAccumulatedTorque: Using ").append(this.state.calculatedTorque).append(" for ").append(eventDelta).append(" events.").toString());
                    }
                    // Called while holding state; updateAccumulatedPower then locks powerState and
                    // stores the total × 32, e.g. 7.5 becomes 240.
                    BikePowerDevice.this.updateAccumulatedPower(this.state.accumulatedTorque, Source.CRANK);
                }
            }
        }

        final class TorqueState
        {
            /**
             * Latest CTF event count from the CTF receiver; starts at 0 as it is not set in the
             * constructor.
             */
            long lastAccumulatedPeriod;
            BigDecimal accumulatedTorque;
            long lastEventCount;
            /**
             * Pairing key recorded by whichever of the two callbacks arrived first; -1 until one
             * arrives.
             */
            long lastCtfCount;
            BigDecimal calculatedTorque;

            TorqueState() {
                this.accumulatedTorque = BigDecimal.ZERO;
                this.lastEventCount = -1L;
                this.lastCtfCount = -1L;
                this.calculatedTorque = BigDecimal.ZERO;
            }
        }
    }
}
