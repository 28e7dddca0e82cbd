package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Message;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Stand-in for the ANT+ plug-in library's bike power connection. Decodes the standard power page
 * 0x10 (power, accumulated power, pedal balance, cadence), the calibration response (0x01) and
 * the crank parameters (0x02); sends calibration and crank parameter requests. The torque pages
 * of torque-based meters are subscribed to but the simulated meter is power-only.
 */
public class AntPlusBikePowerPcc extends AntPlusCommonPcc {

    /** Which page a value came from; INITIAL_VALUE_ marks the first value after access. */
    public enum DataSource {
        POWER_ONLY_DATA, INITIAL_VALUE_POWER_ONLY_DATA, WHEEL_TORQUE_DATA,
        INITIAL_VALUE_WHEEL_TORQUE_DATA, CRANK_TORQUE_DATA, INITIAL_VALUE_CRANK_TORQUE_DATA,
        CTF_DATA, INITIAL_VALUE_CTF_DATA, INVALID_CTF_CAL_REQ, COAST_OR_STOP_DETECTED
    }

    public enum CalibrationId {
        GENERAL_CALIBRATION_SUCCESS, GENERAL_CALIBRATION_FAIL, CTF_ZERO_OFFSET, UNRECOGNIZED
    }

    public enum CrankLengthSetting {
        MANUAL_CRANK_LENGTH, AUTO_CRANK_LENGTH
    }

    public enum CrankLengthStatus {
        INVALID_CRANK_LENGTH, DEFAULT_USED, SET_MANUALLY, SET_AUTOMATICALLY
    }

    public static class CalibrationMessage {
        public final CalibrationId calibrationId;
        public final Integer calibrationData;
        public final Integer ctfOffset;

        CalibrationMessage(CalibrationId calibrationId, Integer calibrationData, Integer ctfOffset) {
            this.calibrationId = calibrationId;
            this.calibrationData = calibrationData;
            this.ctfOffset = ctfOffset;
        }
    }

    public static class CrankParameters {
        private final BigDecimal fullCrankLength;
        private final CrankLengthStatus crankLengthStatus;
        private final boolean autoCrankLengthSupported;

        CrankParameters(BigDecimal fullCrankLength, CrankLengthStatus crankLengthStatus,
                boolean autoCrankLengthSupported) {
            this.fullCrankLength = fullCrankLength;
            this.crankLengthStatus = crankLengthStatus;
            this.autoCrankLengthSupported = autoCrankLengthSupported;
        }

        /** In mm. */
        public BigDecimal getFullCrankLength() {
            return fullCrankLength;
        }

        public CrankLengthStatus getCrankLengthStatus() {
            return crankLengthStatus;
        }

        public boolean isAutoCrankLengthSupported() {
            return autoCrankLengthSupported;
        }
    }

    public interface IRawPowerOnlyDataReceiver {
        void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                long powerOnlyUpdateEventCount, int instantaneousPower, long accumulatedPower);
    }

    public interface IPedalPowerBalanceReceiver {
        void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags,
                boolean rightPedalIndicator, int pedalPowerPercentage);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags,
                DataSource dataSource, int instantaneousCadence);
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags,
                DataSource dataSource, BigDecimal calculatedPower);
    }

    public interface ICalculatedTorqueReceiver {
        void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags,
                DataSource dataSource, BigDecimal calculatedTorque);
    }

    public interface IRawCrankTorqueDataReceiver {
        void onNewRawCrankTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                long crankTorqueUpdateEventCount, long accumulatedCrankTicks,
                BigDecimal accumulatedCrankPeriod, BigDecimal accumulatedCrankTorque);
    }

    public interface IRawWheelTorqueDataReceiver {
        void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                long wheelTorqueUpdateEventCount, long accumulatedWheelTicks,
                BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedWheelTorque);
    }

    public interface IRawCtfDataReceiver {
        void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                long ctfUpdateEventCount, BigDecimal instantaneousSlope,
                BigDecimal accumulatedTimeStamp, long accumulatedTorqueTicksStamp);
    }

    public interface IPedalSmoothnessReceiver {
        void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags,
                long powerOnlyUpdateEventCount, boolean separatePedalSmoothnessSupport,
                BigDecimal leftOrCombinedPedalSmoothness, BigDecimal rightPedalSmoothness);
    }

    public interface ITorqueEffectivenessReceiver {
        void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags,
                long powerOnlyUpdateEventCount, BigDecimal leftTorqueEffectiveness,
                BigDecimal rightTorqueEffectiveness);
    }

    public interface ICrankParametersReceiver {
        void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags,
                CrankParameters crankParameters);
    }

    public interface ICalibrationMessageReceiver {
        void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags,
                CalibrationMessage calibrationMessage);
    }

    public interface IMeasurementOutputDataReceiver {
        void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                int numOfDataTypes, int dataType, BigDecimal timeStamp, BigDecimal measurementValue);
    }

    private IRawPowerOnlyDataReceiver powerOnlyReceiver;
    private IPedalPowerBalanceReceiver balanceReceiver;
    private IInstantaneousCadenceReceiver cadenceReceiver;
    private ICalculatedPowerReceiver calculatedPowerReceiver;
    private ICalculatedTorqueReceiver calculatedTorqueReceiver;
    private IRawCrankTorqueDataReceiver crankTorqueReceiver;
    private IRawWheelTorqueDataReceiver wheelTorqueReceiver;
    private IRawCtfDataReceiver ctfReceiver;
    private IPedalSmoothnessReceiver smoothnessReceiver;
    private ITorqueEffectivenessReceiver effectivenessReceiver;
    private ICrankParametersReceiver crankParametersReceiver;
    private ICalibrationMessageReceiver calibrationReceiver;

    private int lastEventCount = -1;
    private int lastAccumulated;
    private long eventCount;
    private long accumulatedPower;

    public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context context,
            int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return requestAccess(context, antDeviceNumber, DeviceType.BIKE_POWER.getIntValue(),
                searchProximityThreshold, new AntPlusBikePowerPcc(), resultReceiver, stateReceiver);
    }

    public void subscribeRawPowerOnlyDataEvent(IRawPowerOnlyDataReceiver receiver) {
        powerOnlyReceiver = receiver;
    }

    public void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver receiver) {
        balanceReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        cadenceReceiver = receiver;
    }

    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {
        calculatedPowerReceiver = receiver;
    }

    public void subscribeCalculatedTorqueEvent(ICalculatedTorqueReceiver receiver) {
        calculatedTorqueReceiver = receiver;
    }

    public void subscribeRawCrankTorqueDataEvent(IRawCrankTorqueDataReceiver receiver) {
        crankTorqueReceiver = receiver;
    }

    public void subscribeRawWheelTorqueDataEvent(IRawWheelTorqueDataReceiver receiver) {
        wheelTorqueReceiver = receiver;
    }

    public void subscribeRawCtfDataEvent(IRawCtfDataReceiver receiver) {
        ctfReceiver = receiver;
    }

    public void subscribePedalSmoothnessEvent(IPedalSmoothnessReceiver receiver) {
        smoothnessReceiver = receiver;
    }

    public void subscribeTorqueEffectivenessEvent(ITorqueEffectivenessReceiver receiver) {
        effectivenessReceiver = receiver;
    }

    /** Asks the meter for its crank parameters (request page 0x46 for page 0x02). */
    public boolean requestCrankParameters(IRequestFinishedReceiver finishedReceiver,
            ICrankParametersReceiver receiver) {
        crankParametersReceiver = receiver;
        return finishRequest(finishedReceiver, sendToDevice(new byte[]{0x46, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1, 0x02, 0x01}));
    }

    /** Sets the crank length in mm (page 0x02; 0xFE asks the meter to find it itself). */
    public boolean requestSetCrankParameters(CrankLengthSetting setting, BigDecimal fullCrankLength,
            IRequestFinishedReceiver finishedReceiver) {
        int length = setting == CrankLengthSetting.AUTO_CRANK_LENGTH ? 0xFE
                : (int) Math.round((fullCrankLength.doubleValue() - 110) * 2);
        return finishRequest(finishedReceiver, sendToDevice(new byte[]{0x02, 0x01, (byte) 0xFF,
                (byte) 0xFF, (byte) length, 0, 0, (byte) 0xFF}));
    }

    /** Starts a manual calibration (page 0x01, 0xAA). */
    public boolean requestManualCalibration(IRequestFinishedReceiver finishedReceiver,
            ICalibrationMessageReceiver receiver, IMeasurementOutputDataReceiver measurementReceiver) {
        // The measurement receiver is ignored here, so it never gets data, whereas the plug-in
        // library passes it the measurement output pages the meter sends during calibration.
        calibrationReceiver = receiver;
        return finishRequest(finishedReceiver, sendToDevice(new byte[]{0x01, (byte) 0xAA,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
    }

    @Override
    protected void handlePluginEvent(Message msg) {
        super.handlePluginEvent(msg);
        byte[] page = (byte[]) msg.obj;
        long time = timestamp();
        // Pages other than 0x10, 0x01 and 0x02 are dropped here, so the pedal smoothness and
        // torque effectiveness receivers never fire, unlike the plug-in library, which fills them
        // from page 0x13.
        switch (page[0] & 0xFF) {
            case 0x10:
                onPowerPage(page, time);
                break;
            case 0x01:
                if (calibrationReceiver != null) {
                    int response = page[1] & 0xFF;
                    // Here ctfOffset is always null and CTF_ZERO_OFFSET never arises, unlike the
                    // plug-in library when it talks to a CTF meter.
                    int data = (short) MessageUtils.numberFromBytes(page, 6, 2);
                    calibrationReceiver.onNewCalibrationMessage(time, flags(), new CalibrationMessage(
                            response == 0xAC ? CalibrationId.GENERAL_CALIBRATION_SUCCESS
                                    : response == 0xAF ? CalibrationId.GENERAL_CALIBRATION_FAIL
                                    : CalibrationId.UNRECOGNIZED, data, null));
                }
                break;
            case 0x02:
                if (crankParametersReceiver != null) {
                    int length = page[4] & 0xFF;
                    crankParametersReceiver.onNewCrankParameters(time, flags(), new CrankParameters(
                            new BigDecimal(110 + length * 0.5),
                            CrankLengthStatus.values()[page[5] & 0x03],
                            MessageUtils.isFlagSet(0x01, page[6])));
                }
                break;
            default:
                break;
        }
    }

    private void onPowerPage(byte[] page, long time) {
        int count = MessageUtils.numberFromByte(page, 1);
        int accumulated = (int) MessageUtils.numberFromBytes(page, 4, 2);
        int power = (int) MessageUtils.numberFromBytes(page, 6, 2);
        int cadence = MessageUtils.numberFromByte(page, 3);
        int balance = MessageUtils.numberFromByte(page, 2);
        if (lastEventCount >= 0 && count == lastEventCount) return;
        DataSource source = lastEventCount < 0 ? DataSource.INITIAL_VALUE_POWER_ONLY_DATA
                : DataSource.POWER_ONLY_DATA;
        long events = lastEventCount < 0 ? 0 : (count - lastEventCount) & 0xFF;
        long energy = lastEventCount < 0 ? 0 : (accumulated - lastAccumulated) & 0xFFFF;
        lastEventCount = count;
        lastAccumulated = accumulated;
        eventCount += events;
        accumulatedPower += energy;
        if (powerOnlyReceiver != null) {
            powerOnlyReceiver.onNewRawPowerOnlyData(time, flags(), eventCount, power, accumulatedPower);
        }
        if (balanceReceiver != null && balance != 0xFF) {
            balanceReceiver.onNewPedalPowerBalance(time, flags(), MessageUtils.isFlagSet(0x80, balance),
                    balance & 0x7F);
        }
        if (cadenceReceiver != null && cadence != 0xFF) {
            cadenceReceiver.onNewInstantaneousCadence(time, flags(), source, cadence);
        }
        if (calculatedPowerReceiver != null && events > 0) {
            calculatedPowerReceiver.onNewCalculatedPower(time, flags(), source,
                    new BigDecimal(energy / (double) events));
        }
    }
}
