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
 * Stand-in for the ANT+ plug-in library's bike cadence connection, to a cadence sensor or to the
 * cadence half of a combined speed and cadence sensor: reports crank revolutions and the cadence
 * they give.
 */
public class AntPlusBikeCadencePcc extends AntPlusLegacyCommonPcc {

    public interface ICalculatedCadenceReceiver {
        void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal calculatedCadence);
    }

    public interface IRawCadenceDataReceiver {
        void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }

    private ICalculatedCadenceReceiver calculatedReceiver;
    private IRawCadenceDataReceiver rawReceiver;
    private final RevolutionCounter crank = new RevolutionCounter(0xFFFF);

    public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context context,
            int antDeviceNumber, int searchProximityThreshold, boolean isSpdCadCombinedSensor,
            IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        DeviceType type = isSpdCadCombinedSensor ? DeviceType.BIKE_SPDCAD : DeviceType.BIKE_CADENCE;
        return requestAccess(context, antDeviceNumber, type.getIntValue(), searchProximityThreshold,
                new AntPlusBikeCadencePcc(), resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
        calculatedReceiver = receiver;
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver) {
        rawReceiver = receiver;
    }

    public boolean isSpeedAndCadenceCombinedSensor() {
        return getConnectedDeviceType() == DeviceType.BIKE_SPDCAD.getIntValue();
    }

    /**
     * Unlike the real plug-in library, where the plug-in service decodes the sensor pages and
     * sends the values in a Bundle, this stub takes the raw page bytes from msg.obj and works out
     * the crank event time, revolution count and cadence itself.
     */
    @Override
    protected void handlePluginEvent(Message msg) {
        byte[] page = (byte[]) msg.obj;
        int offset = 4;
        if (isSpeedAndCadenceCombinedSensor()) {
            offset = 0;
        } else {
            super.handlePluginEvent(msg);
            if ((page[0] & 0x7F) > 5) return;
        }
        if (!crank.update((int) MessageUtils.numberFromBytes(page, offset, 2),
                (int) MessageUtils.numberFromBytes(page, offset + 2, 2))) return;
        long time = timestamp();
        if (rawReceiver != null) {
            rawReceiver.onNewRawCadenceData(time, flags(), crank.eventTime(), crank.revolutions);
        }
        if (calculatedReceiver != null) {
            calculatedReceiver.onNewCalculatedCadence(time, flags(), new BigDecimal(crank.rate * 60));
        }
    }
}
