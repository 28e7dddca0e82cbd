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
 * Stand-in for the ANT+ plug-in library's fitness equipment (FE-C) connection. Decodes general
 * FE data (page 0x10), trainer data (0x19) and capabilities (0x36); sends the user
 * configuration (0x37), target power (0x31), track resistance (0x33) and the capabilities
 * request (0x46) to the trainer.
 */
public class AntPlusFitnessEquipmentPcc extends AntPlusCommonPcc {

    public enum EquipmentType {
        GENERAL(16), TREADMILL(19), ELLIPTICAL(20), ROWER(22), CLIMBER(23), NORDICSKIER(24),
        TRAINER(25), UNRECOGNIZED(-1);

        private final int intValue;

        EquipmentType(int intValue) {
            this.intValue = intValue;
        }

        static EquipmentType fromInt(int value) {
            for (EquipmentType t : values()) {
                if (t.intValue == value) return t;
            }
            return UNRECOGNIZED;
        }
    }

    public enum EquipmentState {
        ASLEEP_OFF, READY, IN_USE, FINISHED_PAUSED, UNRECOGNIZED;

        static EquipmentState fromInt(int value) {
            return value >= 1 && value <= 4 ? values()[value - 1] : UNRECOGNIZED;
        }
    }

    public enum HeartRateDataSource {
        UNKNOWN, HAND_CONTACT_SENSOR, EM_5KHz, ANTPLUS_HRM
    }

    public static class Capabilities {
        public boolean basicResistanceModeSupport;
        public boolean targetPowerModeSupport;
        public boolean simulationModeSupport;
        /** In N. */
        public int maximumResistance;
    }

    public static class UserConfiguration {
        /** In kg. */
        public BigDecimal userWeight;
        /** In kg. */
        public BigDecimal bicycleWeight;
    }

    public interface IFitnessEquipmentStateReceiver {
        void onNewFitnessEquipmentState(long estTimestamp, EnumSet<EventFlag> eventFlags,
                EquipmentType equipmentType, EquipmentState equipmentState);
    }

    public interface IGeneralFitnessEquipmentDataReceiver {
        void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal elapsedTime, long cumulativeDistance, BigDecimal instantaneousSpeed,
                boolean virtualInstantaneousSpeed, int instantaneousHeartRate,
                HeartRateDataSource heartRateDataSource);
    }

    public interface IRawTrainerDataReceiver {
        void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                long updateEventCount, int instantaneousCadence, int instantaneousPower,
                long accumulatedPower);
    }

    public interface ICapabilitiesReceiver {
        void onNewCapabilities(long estTimestamp, EnumSet<EventFlag> eventFlags,
                Capabilities capabilities);
    }

    /** The trainer-specific part of the connection. */
    public class TrainerMethods {
        public void subscribeRawTrainerDataEvent(IRawTrainerDataReceiver receiver) {
            trainerReceiver = receiver;
        }

        /** Target power in W (page 0x31, 0.25 W). */
        public boolean requestSetTargetPower(BigDecimal targetPower,
                IRequestFinishedReceiver finishedReceiver) {
            byte[] page = controlPage(0x31);
            MessageUtils.placeInArray(Math.round(targetPower.doubleValue() * 4), page, 2, 6);
            return finishRequest(finishedReceiver, sendToDevice(page));
        }

        /** Grade in % and rolling resistance coefficient, null for the trainer's own (page 0x33). */
        public boolean requestSetTrackResistance(BigDecimal grade,
                BigDecimal rollingResistanceCoefficient, IRequestFinishedReceiver finishedReceiver) {
            byte[] page = controlPage(0x33);
            MessageUtils.placeInArray(Math.round((grade.doubleValue() + 200) * 100), page, 2, 5);
            if (rollingResistanceCoefficient != null) {
                page[7] = (byte) Math.round(rollingResistanceCoefficient.doubleValue() / 5e-5);
            }
            return finishRequest(finishedReceiver, sendToDevice(page));
        }
    }

    private final TrainerMethods trainerMethods = new TrainerMethods();
    private IFitnessEquipmentStateReceiver stateReceiver;
    private IGeneralFitnessEquipmentDataReceiver generalReceiver;
    private IRawTrainerDataReceiver trainerReceiver;
    private ICapabilitiesReceiver capabilitiesReceiver;
    private ICapabilitiesReceiver requestedCapabilitiesReceiver;
    private EquipmentType lastType;
    private EquipmentState lastState;
    private double elapsed;
    private int lastElapsed = -1;
    private long distance;
    private int lastDistance = -1;
    private long eventCount;
    private int lastEventCount = -1;
    private long accumulatedPower;
    private int lastAccumulated;

    /** Opens the first (or the numbered) FE-C device, without the plug-in's device picker. */
    public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewOpenAccess(
            Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver,
            IFitnessEquipmentStateReceiver fitnessEquipmentStateReceiver) {
        AntPlusFitnessEquipmentPcc pcc = new AntPlusFitnessEquipmentPcc();
        pcc.stateReceiver = fitnessEquipmentStateReceiver;
        return requestAccess(context, antDeviceNumber, DeviceType.FITNESS_EQUIPMENT.getIntValue(),
                searchProximityThreshold, pcc, resultReceiver, stateReceiver);
    }

    public TrainerMethods getTrainerMethods() {
        return trainerMethods;
    }

    public void subscribeGeneralFitnessEquipmentDataEvent(IGeneralFitnessEquipmentDataReceiver receiver) {
        generalReceiver = receiver;
    }

    public void subscribeCapabilitiesEvent(ICapabilitiesReceiver receiver) {
        capabilitiesReceiver = receiver;
    }

    /** Asks the trainer for page 0x36; the answer goes to both capabilities receivers. */
    public boolean requestCapabilities(IRequestFinishedReceiver finishedReceiver,
            ICapabilitiesReceiver receiver) {
        requestedCapabilitiesReceiver = receiver;
        return finishRequest(finishedReceiver, sendToDevice(new byte[]{0x46, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1, 0x36, 0x01}));
    }

    /** User and bicycle weight (page 0x37: 0.01 kg and 0.05 kg). */
    public boolean requestSetUserConfiguration(UserConfiguration configuration,
            IRequestFinishedReceiver finishedReceiver) {
        byte[] page = new byte[]{0x37, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x0F, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF};
        if (configuration.userWeight != null) {
            MessageUtils.placeInArray(Math.round(configuration.userWeight.doubleValue() * 100), page, 2, 1);
        }
        if (configuration.bicycleWeight != null) {
            long weight = Math.round(configuration.bicycleWeight.doubleValue() * 20);
            page[4] = (byte) (0x0F | ((weight & 0x0F) << 4));
            page[5] = (byte) (weight >> 4);
        }
        return finishRequest(finishedReceiver, sendToDevice(page));
    }

    private static byte[] controlPage(int number) {
        return new byte[]{(byte) number, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    }

    /**
     * In this stub the raw 8-byte FE-C page in msg.obj is decoded here, while the ANT+ plug-in
     * library's connection receives values that the separate plug-in service app has already
     * decoded.
     */
    @Override
    protected void handlePluginEvent(Message msg) {
        super.handlePluginEvent(msg);
        byte[] page = (byte[]) msg.obj;
        long time = timestamp();
        switch (page[0] & 0xFF) {
            case 0x10:
                onGeneralPage(page, time);
                break;
            case 0x19:
                onState(EquipmentType.TRAINER, page[7], time);
                int count = MessageUtils.numberFromByte(page, 1);
                int accumulated = (int) MessageUtils.numberFromBytes(page, 3, 2);
                if (lastEventCount >= 0) {
                    eventCount += (count - lastEventCount) & 0xFF;
                    accumulatedPower += (accumulated - lastAccumulated) & 0xFFFF;
                }
                lastEventCount = count;
                lastAccumulated = accumulated;
                if (trainerReceiver != null) {
                    trainerReceiver.onNewRawTrainerData(time, flags(), eventCount,
                            MessageUtils.numberFromByte(page, 2),
                            MessageUtils.numberFromByte(page, 5) | ((page[6] & 0x0F) << 8),
                            accumulatedPower);
                }
                break;
            case 0x36:
                Capabilities capabilities = new Capabilities();
                capabilities.maximumResistance = (int) MessageUtils.numberFromBytes(page, 5, 2);
                capabilities.basicResistanceModeSupport = MessageUtils.isFlagSet(0x01, page[7]);
                capabilities.targetPowerModeSupport = MessageUtils.isFlagSet(0x02, page[7]);
                capabilities.simulationModeSupport = MessageUtils.isFlagSet(0x04, page[7]);
                if (capabilitiesReceiver != null) {
                    capabilitiesReceiver.onNewCapabilities(time, flags(), capabilities);
                }
                if (requestedCapabilitiesReceiver != null) {
                    requestedCapabilitiesReceiver.onNewCapabilities(time, flags(), capabilities);
                    requestedCapabilitiesReceiver = null;
                }
                break;
            default:
                break;
        }
    }

    private void onGeneralPage(byte[] page, long time) {
        onState(EquipmentType.fromInt(page[1] & 0x1F), page[7], time);
        int elapsed4 = MessageUtils.numberFromByte(page, 2);
        int meters = MessageUtils.numberFromByte(page, 3);
        if (lastElapsed >= 0) {
            elapsed += ((elapsed4 - lastElapsed) & 0xFF) / 4.0;
            distance += (meters - lastDistance) & 0xFF;
        }
        lastElapsed = elapsed4;
        lastDistance = meters;
        int heartRate = MessageUtils.numberFromByte(page, 6);
        if (generalReceiver != null) {
            generalReceiver.onNewGeneralFitnessEquipmentData(time, flags(), new BigDecimal(elapsed),
                    distance, new BigDecimal(MessageUtils.numberFromBytes(page, 4, 2))
                            .divide(new BigDecimal(1000)),
                    MessageUtils.isFlagSet(0x08, page[7]), heartRate == 0xFF ? -1 : heartRate,
                    HeartRateDataSource.values()[page[7] & 0x03]);
        }
    }

    private void onState(EquipmentType type, byte flagsByte, long time) {
        EquipmentState state = EquipmentState.fromInt((flagsByte & 0x70) >> 4);
        if (type == lastType && state == lastState) return;
        lastType = type;
        lastState = state;
        if (stateReceiver != null) stateReceiver.onNewFitnessEquipmentState(time, flags(), type, state);
    }
}
