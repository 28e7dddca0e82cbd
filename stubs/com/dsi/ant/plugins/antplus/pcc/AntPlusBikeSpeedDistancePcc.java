package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Message;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Stand-in for the ANT+ plug-in library's bike speed connection, to a speed sensor or to the
 * speed half of a combined speed and cadence sensor: reports wheel revolutions and the speed they
 * give for the receiver's wheel circumference.
 */
public class AntPlusBikeSpeedDistancePcc extends AntPlusLegacyCommonPcc {

    public abstract static class CalculatedSpeedReceiver {
        final BigDecimal wheelCircumference;

        public CalculatedSpeedReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal calculatedSpeed);
    }

    public interface IRawSpeedAndDistanceDataReceiver {
        void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }

    private CalculatedSpeedReceiver calculatedReceiver;
    private IRawSpeedAndDistanceDataReceiver rawReceiver;
    private final RevolutionCounter wheel = new RevolutionCounter(0xFFFF);

    public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Context context,
            int antDeviceNumber, int searchProximityThreshold, boolean isSpdCadCombinedSensor,
            IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        DeviceType type = isSpdCadCombinedSensor ? DeviceType.BIKE_SPDCAD : DeviceType.BIKE_SPD;
        return requestAccess(context, antDeviceNumber, type.getIntValue(), searchProximityThreshold,
                new AntPlusBikeSpeedDistancePcc(), resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedSpeedEvent(CalculatedSpeedReceiver receiver) {
        calculatedReceiver = receiver;
    }

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver) {
        rawReceiver = receiver;
    }

    public boolean isSpeedAndCadenceCombinedSensor() {
        return getConnectedDeviceType() == DeviceType.BIKE_SPDCAD.getIntValue();
    }

    /**
     * In this stub the connection decodes the raw 8-byte ANT page in msg.obj by itself, while the
     * ANT+ plug-in library's connection receives values that the separate plug-in service app has
     * already decoded.
     */
    @Override
    protected void handlePluginEvent(Message msg) {
        byte[] page = (byte[]) msg.obj;
        if (!isSpeedAndCadenceCombinedSensor()) {
            super.handlePluginEvent(msg);
            if ((page[0] & 0x7F) > 5) return;
        }
        if (!wheel.update((int) MessageUtils.numberFromBytes(page, 4, 2),
                (int) MessageUtils.numberFromBytes(page, 6, 2))) return;
        long time = timestamp();
        if (rawReceiver != null) {
            rawReceiver.onNewRawSpeedAndDistanceData(time, flags(), wheel.eventTime(),
                    wheel.revolutions);
        }
        if (calculatedReceiver != null) {
            calculatedReceiver.onNewCalculatedSpeed(time, flags(),
                    calculatedReceiver.wheelCircumference.multiply(new BigDecimal(wheel.rate)));
        }
    }
}
