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
 * Stand-in for the ANT+ plug-in library's heart-rate connection: decodes the heart-rate pages
 * (last beat time, beat count, computed heart rate) of the device found on the simulated radio.
 */
public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc {

    public enum DataState {
        LIVE_DATA, INITIAL_VALUE, ZERO_DETECTED
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime,
                DataState dataState);
    }

    private IHeartRateDataReceiver heartRateReceiver;
    private final RevolutionCounter beats = new RevolutionCounter(0xFF);
    private int lastCount = -1;

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context,
            int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return requestAccess(context, antDeviceNumber, DeviceType.HEARTRATE.getIntValue(),
                searchProximityThreshold, new AntPlusHeartRatePcc(), resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        heartRateReceiver = receiver;
    }

    /**
     * In this stub the raw heart-rate page in msg.obj is decoded here, while the ANT+ plug-in
     * library's connection receives values that the separate plug-in service app has already
     * decoded.
     */
    @Override
    protected void handlePluginEvent(Message msg) {
        super.handlePluginEvent(msg);
        byte[] page = (byte[]) msg.obj;
        if ((page[0] & 0x7F) > 7) return;
        int count = MessageUtils.numberFromByte(page, 6);
        int heartRate = MessageUtils.numberFromByte(page, 7);
        boolean first = lastCount < 0;
        if (!first && count == lastCount && heartRate != 0) return;
        lastCount = count;
        beats.update((int) MessageUtils.numberFromBytes(page, 4, 2), count);
        DataState state = heartRate == 0 ? DataState.ZERO_DETECTED
                : first ? DataState.INITIAL_VALUE : DataState.LIVE_DATA;
        if (heartRateReceiver != null) {
            heartRateReceiver.onNewHeartRateData(timestamp(), flags(), heartRate, beats.revolutions,
                    beats.eventTime(), state);
        }
    }
}
